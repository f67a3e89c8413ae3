/*
 * Converts image addresses into links that can be opened directly, copying stored images into the
 * temporary file cache when needed.
 */
package kd.bos.svc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * 图片地址工具。
 */
public class ImageUrlUtil {

    private static final Log log = LogFactory.getLog(ImageUrlUtil.class);

    /** 临时文件的保留时间，与其他临时文件相同 */
    private static final int TEMP_TIMEOUT = 300000;

    private ImageUrlUtil() {
    }

    /**
     * 把图片地址转为可以直接查看的地址（不需要附件权限校验）：
     * 完整的 http(s) 地址不变；临时文件地址补全为带域名的地址；图片文件服务中的路径，把图片放入临时文件缓存，
     * 返回临时文件的下载地址。空地址和找不到的图片原样返回。结果与传入的地址一一对应。
     */
    public static List<String> getImageFreeUrl(List<String> urls) {
        // Null input gives an empty list; otherwise each address maps to one result at the same
        // position.
        List<String> result = new ArrayList<>(urls == null ? 0 : urls.size());
        if (urls == null) {
            return result;
        }
        for (String url : urls) {
            result.add(getImageFreeUrl(url));
        }
        return result;
    }

    private static String getImageFreeUrl(String url) {
        // Blank addresses and absolute http(s) addresses pass through unchanged.
        if (StringUtils.isBlank(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.contains("tempfile/download.do")) {
            return fullUrl(url);
        }
        String path = url;
        // Leading slashes are collapsed to one before the file service lookup, e.g. "//img/a.png"
        // becomes "/img/a.png".
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        FileService imageService = FileServiceFactory.getImageFileService();
        // A missing image is logged and the original address is returned.
        if (!imageService.exists(path)) {
            log.info("ImageUrlUtil.getImageFreeUrl image not found : " + url);
            return url;
        }
        try (InputStream in = imageService.getInputStream(path)) {
            // The cached file is named after the last path segment, e.g. "a.png".
            String name = path.substring(path.lastIndexOf('/') + 1);
            String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                    IOUtils.toByteArray(in), TEMP_TIMEOUT);
            return fullUrl(tempUrl);
        } catch (IOException e) {
            log.error("ImageUrlUtil.getImageFreeUrl read image failed : " + url, e);
            return url;
        }
    }

    private static String fullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // Relative addresses get the domain context URL as prefix, with a slash added only when
        // absent: "tempfile/download.do?id=x" becomes the domain URL plus
        // "/tempfile/download.do?id=x".
        return UrlService.getDomainContextUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}
