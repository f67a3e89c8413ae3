package kd.bos.cache.tempfile;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 可按 web 请求下载的临时文件缓存：临时文件下载（TempFileWebAction）要求临时文件缓存实现它。
 */
public interface TempFileCacheDownloadable {

    /**
     * 按请求参数 configKey、id 取临时文件。
     *
     * @return 文件，找不到时为 null
     * @throws kd.bos.exception.KDException 无权访问该文件（错误码 "NO Permission!"）
     */
    Content download(HttpServletRequest request);

    /** 一个临时文件：文件名和内容。 */
    interface Content {

        String getFilename();

        InputStream getInputStream();
    }
}
