/*
 * Helpers for print images: getImageByUrl resolves an address to raw bytes, makeImage decodes
 * bytes through ImageIO, and calcImageSize fits a size into a box. Failures in getImageByUrl are
 * logged and reported as null instead of thrown.
 */
package kd.bos.print.core.ctrl.reportone.r1.print.common;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteService;
import kd.bos.url.UrlService;

/**
 * 打印图片工具：取图片数据、字节转图像、按可用区域缩放尺寸。
 */
public final class ImageUtil {

    private static final Log log = LogFactory.getLog(ImageUtil.class);

    /**
     * Milliseconds per download: 10 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private ImageUtil() {
    }

    /**
     * 字节转图像；不是可识别的图片格式或为空时返回 null。
     */
    public static Image makeImage(byte[] imageByte) {
        if (imageByte == null || imageByte.length == 0) {
            return null;
        }
        try {
            // ImageIO.read returns null, not an exception, for bytes in no registered format.
            return ImageIO.read(new ByteArrayInputStream(imageByte));
        } catch (IOException e) {
            log.error("图片数据无法识别：", e);
            return null;
        }
    }

    /**
     * 把 width x height 的图片放进 maxWidth x maxHeight 内，保持宽高比：
     * 放得下时原样，放不下时按较小的比例缩小。返回 {宽, 高}。
     * 可用宽或高不大于 0 时该方向不限制。
     */
    public static Number[] calcImageSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            // A non-positive source size is returned clamped to 0 without scaling.
            return new Number[] { Math.max(width, 0), Math.max(height, 0) };
        }
        double scale = 1.0;
        if (maxWidth > 0 && width > maxWidth) {
            scale = Math.min(scale, (double) maxWidth / width);
        }
        if (maxHeight > 0 && height > maxHeight) {
            scale = Math.min(scale, (double) maxHeight / height);
        }
        // The tighter ratio wins: 400 x 300 into 200 x 200 gives min(0.5, 0.667) = 0.5 and returns
        // 200 x 150; results are raised to at least 1 so a thin image never shrinks to zero.
        if (scale >= 1.0) {
            return new Number[] { width, height };
        }
        int w = (int) Math.floor(width * scale);
        int h = (int) Math.floor(height * scale);
        return new Number[] { Math.max(w, 1), Math.max(h, 1) };
    }

    /**
     * 按地址取图片数据：http(s) 地址直接下载；"data:" 地址取其 base64 内容；
     * 其它视为文件服务中的路径，先找图片文件服务再找附件文件服务，
     * 都没有时拼上平台地址(UrlService.getDomainContextUrl())下载。取不到时返回 null。
     */
    public static byte[] getImageByUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String address = url.trim();
        try {
            // Checks run in order: http(s) URL, data URI, all-digit id, image file service,
            // attachment file service, then the platform address.
            String lower = address.toLowerCase(java.util.Locale.ENGLISH);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return download(address);
            }
            if (lower.startsWith("data:")) {
                int comma = address.indexOf(',');
                // Everything after the first comma is decoded as base64, whatever the declared
                // media type; a malformed payload throws IllegalArgumentException, which the catch
                // below turns into null.
                return comma < 0 ? null : Base64.getDecoder().decode(address.substring(comma + 1));
            }
            if (address.chars().allMatch(Character::isDigit)) {
                // 纯数字为模板上传图片的资源ID，从附件服务取
                return ExecuteService.getAttachService().getImage(address);
            }
            byte[] stored = readFileService(FileServiceFactory.getImageFileService(), address);
            if (stored == null) {
                stored = readFileService(FileServiceFactory.getAttachmentFileService(), address);
            }
            if (stored != null) {
                return stored;
            }
            String domain = UrlService.getDomainContextUrl();
            // A slash goes between domain and path only when the path lacks a leading one.
            return download(domain + (address.startsWith("/") ? "" : "/") + address);
        } catch (IOException | RuntimeException e) {
            log.error("获取图片失败：" + address, e);
            return null;
        }
    }

    private static byte[] readFileService(FileService service, String path) throws IOException {
        if (!service.exists(path)) {
            return null;
        }
        try (InputStream in = service.getInputStream(path)) {
            return IOUtils.toByteArray(in);
        }
    }

    private static byte[] download(String address) throws IOException {
        URLConnection conn = new URL(address).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            int code = http.getResponseCode();
            // A non-2xx HTTP response gives null instead of the body; non-HTTP connections skip
            // this check.
            if (code < 200 || code >= 300) {
                http.disconnect();
                log.info("获取图片失败，HTTP " + code + "：" + address);
                return null;
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }
}
