/*
 * Static, stateless helpers that turn attachment operation data into log and mapping values. They
 * give a localized operation description, a storage path taken from a download URL, null-safe
 * string and long conversions, a file extension, and a real path from the attachment or image file
 * service. BillFileMappingWriter uses converString, convertoLong, getLocationTypeByUrl and
 * getRealPath when it builds mapping rows.
 */
package kd.bos.attachment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.FieldType;

import org.apache.commons.lang3.math.NumberUtils;

public class AttachmentOpLogUtil {
    private static String BOS_SVC_COMMON = "bos-svc-common";
    private static final Log log = LogFactory.getLog(AttachmentOpLogUtil.class);

    public static String genOpDescription(AttachmentOpType opType) {
        return genOpDescription(opType, "");
    }

    /**
     * Mark and Rename put param into the localized pattern through %s. The other listed types
     * ignore param, and a type not listed gives an empty string.
     */
    public static String genOpDescription(AttachmentOpType opType, String param) {
        String description = "";
        switch (opType) {
            case Save:
                description = ResManager.loadKDString("附件保存成功。", "OpLog_Description_Save", BOS_SVC_COMMON);
                break;
            case Upload:
                description = ResManager.loadKDString("上传成功。", "OpLog_Description_Upload",  BOS_SVC_COMMON);
                break;
            case PreView:
                description = ResManager.loadKDString("预览成功。", "OpLog_Description_Preview",  BOS_SVC_COMMON);
                break;
            case Download:
                description = ResManager.loadKDString("下载成功。", "OpLog_Description_Download", BOS_SVC_COMMON);
                break;
            case Remove:
                description = ResManager.loadKDString("删除成功。", "OpLog_Description_Remove", BOS_SVC_COMMON);
                break;
            case Mark:
                description = String.format(ResManager.loadKDString("备注：%s", "OpLog_Description_Mark",  BOS_SVC_COMMON), param);
                break;
            case Rename:
                description = String.format(ResManager.loadKDString("重命名：%s", "OpLog_Description_Rename", BOS_SVC_COMMON), param);
                break;
            default:
                break;
        }
        return description;
    }

    /**
     * Only location type "1" is reduced: the path query parameter is URL-decoded as UTF-8 and its
     * leading slashes are collapsed, so ?path=%2F%2Fa%2Fb.png gives //a/b.png and then /a/b.png. A
     * blank path parameter leaves the URL as it is, and a decode failure is logged and keeps the
     * URL.
     */
    public static String getPathFromUrl(String downloadUrl, String locationType) {
        if (!"1".equals(locationType)) {
            return downloadUrl;
        }

        String path = UrlUtil.getParam(downloadUrl, "path");
        if(StringUtils.isNotBlank(path)){
            try {
                downloadUrl = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                log.warn("URLDecoder.decode path UnsupportedEncodingException : path = " + path, ignore);
            }
            // replace swaps every "//" in the string, not only the leading one, and repeats while
            // the text still starts with a double slash.
            while(downloadUrl.startsWith("//")) {
                downloadUrl = downloadUrl.replace("//", "/");
            }
        }

        return downloadUrl;
    }

    public static String converString(String targetString) {
        return targetString == null ? "" : targetString;
    }

    public static Long convertoLong(String targetString) {
        // Null, blank or non-numeric text gives 0, so "12a" gives 0L and "42" gives 42L.
        return NumberUtils.isParsable(targetString) ? NumberUtils.toLong(targetString) : 0L;
    }


    public static String getLocationTypeByUrl(String url) {
        // Temp-file download URLs are type "0"; any other value, null included, is "1".
        return converString(url).contains("tempfile/download.do?configKey") ? "0" : "1";
    }


    public static String getExtFromFileName(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        if (!fileName.contains(".")) {
            return "";
        }
        // Takes the text after the last dot, so "a.tar.gz" gives "gz" and "name." gives "".
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    public static String getRealPath(String path, FieldType fieldType){
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);

        // Panel and edit field types keep the attachment service result; any other type is
        // resolved again through the image file service.
        if (fieldType == FieldType.AttachmentPanel || fieldType == FieldType.AttachmentEdit) {
            return realPath;
        }

        realPath = FileServiceFactory.getImageFileService().getFileServiceExt().getRealPath(path);

        return realPath;
    }
}
