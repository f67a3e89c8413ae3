package kd.bos.service.attachment.extend.permission;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: what a file-permission check is given: the form and app the file is opened
 * from, the requested URL, the kind of file and the request.
 */
public class FilePermissionParam {

    private final String fId;
    private final String appId;
    private final String url;
    private final FileTypeEnum fileType;
    private final HttpServletRequest request;

    public FilePermissionParam(String fId, String appId, String url, FileTypeEnum fileType,
            HttpServletRequest request) {
        this.fId = fId;
        this.appId = appId;
        this.url = url;
        this.fileType = fileType;
        this.request = request;
    }

    public String getfId() {
        return fId;
    }

    public String getAppId() {
        return appId;
    }

    public String getUrl() {
        return url;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
