package com.dornemex.bos.ctrl.reportone.r1.print.common;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Host stand-in: pictures of the old print engine: fetched from a URL (http, https, file), a
 * local file, or a path of the attachment file service, and made into images.
 */
public final class ImageUtil {

    private static final Log log = LogFactory.getLog(ImageUtil.class);

    private ImageUtil() {
    }

    /** The bytes of the picture at that address; null when it cannot be read. */
    public static byte[] getImageByUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String u = url.trim();
        try {
            if (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("file:")) {
                URLConnection c = new URL(u).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    return IOUtils.toByteArray(in);
                }
            }
            File f = new File(u);
            if (f.isFile()) {
                return Files.readAllBytes(f.toPath());
            }
            FileService fs = FileServiceFactory.getAttachmentFileService();
            if (fs.exists(u)) {
                try (InputStream in = fs.getInputStream(u)) {
                    return IOUtils.toByteArray(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.error("打印：读取图片失败 " + u, e);
        }
        return null;
    }

    /** The image of the bytes (PNG, JPEG, GIF, BMP); null when they are no picture. */
    public static Image makeImage(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            log.error("打印：图片格式无法识别", e);
            return null;
        }
    }
}
