/*
 * Serves the attachment upload and download web requests. Upload applies the per-user rate limit,
 * the upload permission check and the file security check, keeps the bytes in the temporary file
 * cache and answers with the cache URL; it can also map the temp file id to the caller's local id
 * in the distributed cache. Download applies the rate limit, picks a handler from attachId, lets
 * that handler return a checked path in the attachment file service, and then streams the file.
 * Both stop at the first failed step and report failures as the JSON built by writeErrorMessage.
 */
package kd.bos.web.actions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.web.actions.handler.DafaultAttachHandle;
import kd.bos.web.actions.handler.ExportAttachHandle;
import kd.bos.web.actions.handler.IAttachHandle;
import kd.bos.web.actions.handler.ImportAttachHandle;
import kd.bos.web.actions.handler.PrintAttachHandle;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;

/**
 * 附件的 web 请求（attachment/*.do）：
 * <ul>
 * <li>upload：上传一个文件（请求体是文件内容，参数 fileName、appId、fId、localId），校验上传权限和文件安全，
 * 存入临时文件缓存，返回临时文件地址；</li>
 * <li>download：下载附件文件服务中的文件，按参数 attachId 选择处理器（导出、导入、打印的文件），没有 attachId
 * 时按参数 path 下载，处理器校验权限。</li>
 * </ul>
 */
public class AttachmentAction {

    private static final Log log = LogFactory.getLog(AttachmentAction.class);

    private static final String BOS_WEBACTIONS = "bos-webactions";

    private static final String BOS_ATTACHMENT = "bos-attachment";

    /** 临时文件id -> 前端本地id 的缓存键前缀，附件面板上传时读取 */
    private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";

    /** 临时文件的保留时间 */
    private static final int TEMP_TIMEOUT = 300000;

    /**
     * Shared distributed cache that holds the temp-file-id to local-id entries written by upload.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * 写错误信息：{"status":"error","description":errorMessage}。
     */
    public static void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", errorMessage);
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 上传文件到临时文件缓存。返回 {"status":"success","url":临时文件地址,"name":文件名,"size":字节数}。
     */
    public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Each upload counts as one request against the tenant's upload limit. Once the count in
        // the current window passes the limit, the localized error is sent and the body is never
        // read.
        if (FileReqLimitUtil.checkLimitReq("upload", 1)) {
            writeErrorMessage(response, String.format(
                    ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。", "AttachUploadLimitPlugin_11",
                            BOS_ATTACHMENT),
                    ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", BOS_ATTACHMENT)));
            return;
        }
        // On false, upload returns without writing anything further, so any reply comes from the
        // permission check itself.
        if (!FilePremissionUtil.checkUploadPermission(request, response)) {
            return;
        }
        // A file name is required because both the security check and the temp cache entry use it.
        String fileName = request.getParameter("fileName");
        if (StringUtils.isBlank(fileName)) {
            writeErrorMessage(response,
                    ResManager.loadKDString("请指定上传的文件名。", "AttachmentAction_16", BOS_WEBACTIONS));
            return;
        }
        byte[] content;
        // The security check wraps the request stream for this file name, and a rejection surfaces
        // as KDException. The attachment exception handler may answer that exception; otherwise
        // its message is sent. The whole body is read into memory, so the reported size is
        // content.length.
        try (InputStream in = FileChecker.fileSecurityVerification(request.getInputStream(), fileName)) {
            content = IOUtils.toByteArray(in);
        } catch (KDException e) {
            if (!AttachExceptionHandler.dealException(e, response)) {
                writeErrorMessage(response, e.getMessage());
            }
            return;
        }
        // The temp cache returns a relative URL, and prefixing the domain context URL gives an
        // address the client can fetch.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content,
                TEMP_TIMEOUT);
        String fullUrl = UrlService.getDomainContextUrl() + "/" + url;
        String localId = request.getParameter("localId");
        if (StringUtils.isNotBlank(localId)) {
            // The temp file id is the id query parameter of that URL. The mapping is stored with a
            // 7200 timeout so the attachment panel can match the uploaded file to its local entry.
            String tempFileId = UrlUtil.getParam(url, "id");
            redisCache.put(LOCAL_ID_KEY + tempFileId, localId, 7200);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "success");
        result.put("url", fullUrl);
        result.put("name", fileName);
        result.put("size", content.length);
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 下载附件：处理器校验权限并给出文件路径，再把文件内容写到响应。
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Download passes 0, which the limiter still counts as one request.
        if (FileReqLimitUtil.checkLimitReq("download", 0)) {
            writeErrorMessage(response, String.format(
                    ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。", "AttachUploadLimitPlugin_11",
                            BOS_ATTACHMENT),
                    ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", BOS_ATTACHMENT)));
            return;
        }
        // A missing attachId selects path-based download; see getHandle for the other cases.
        IAttachHandle handle = getHandle(request.getParameter("attachId"));
        String path;
        try {
            // The handler both checks permission and returns the path. A KDException is a refusal
            // and is logged at info; any other exception is a failure and is logged with its
            // stack. In both cases nothing is streamed.
            path = handle.handler(request);
        } catch (KDException e) {
            log.info("AttachmentAction.download refused : " + e.getMessage());
            if (!AttachExceptionHandler.dealException(e, response)) {
                writeErrorMessage(response, e.getMessage());
            }
            return;
        } catch (Exception e) {
            log.error("AttachmentAction.download failed", e);
            writeErrorMessage(response, e.getMessage());
            return;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // A blank path, or one the attachment file service does not hold, ends with the
        // file-not-found message.
        if (StringUtils.isBlank(path) || !fileService.exists(path)) {
            writeErrorMessage(response, ResManager.loadKDString("文件不存在。", "AttachmentAction_14", BOS_WEBACTIONS));
            return;
        }
        String fileName = request.getParameter("fileName");
        if (StringUtils.isBlank(fileName)) {
            // Without a fileName parameter the last path segment is used, so "a/b/report.xlsx"
            // gives "report.xlsx". A path without '/' is used whole, because lastIndexOf returns
            // -1 and the substring starts at 0.
            fileName = path.substring(path.lastIndexOf('/') + 1);
        }
        // The file action extension may rewrite the name before it goes into the header.
        fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/octet-stream");
        // URLEncoder turns spaces into '+', which the filename* header value would not read as a
        // space, so they become %20. For example, "sales report.xlsx" becomes
        // "sales%20report.xlsx".
        String encoded = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
        response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + encoded);
        // Try-with-resources closes both streams, and the flush pushes the buffered tail out
        // before the response stream closes.
        try (OutputStream out = new BufferedOutputStream(response.getOutputStream());
                InputStream in = fileService.getInputStream(path)) {
            IOUtils.copy(in, out);
            out.flush();
        }
    }

    /**
     * 按附件标识选择处理器：没有标识时按路径下载（默认处理器）；导出、导入日志的标识（Base64 的
     * "日志内码@日志实体"，或缓存了权限参数的令牌 "AttachId..."）交给导出、导入处理器；其他标识是
     * 打印文件的标识。
     */
    private IAttachHandle getHandle(String attachId) {
        // The default handler also serves as the instance on which the interface's encodeAttachId
        // check is called.
        IAttachHandle defaultHandle = new DafaultAttachHandle();
        if (StringUtils.isBlank(attachId)) {
            return defaultHandle;
        }
        String logEntityNum;
        if (defaultHandle.encodeAttachId(attachId)) {
            // A Base64 id decodes to "logId@entity[@type]", so index 1 is the log entity;
            // encodeAttachId has already ensured there are at least two parts.
            logEntityNum = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8).split("@")[1];
        } else {
            // Any other id is treated as a token whose cached permission parameters carry
            // logEntityNum.
            logEntityNum = (String) PermissionParam.getPermissionParam(attachId).get("logEntityNum");
        }
        // 导出令牌（"AttachId..."）用过或过期后不再有权限参数，仍交给导出处理器，由它提示无权限
        if ("bos_exportlog".equals(logEntityNum) || (logEntityNum == null && attachId.startsWith("AttachId"))) {
            return new ExportAttachHandle();
        }
        if ("bos_importlog".equals(logEntityNum)) {
            return new ImportAttachHandle();
        }
        // Any other entity, or an unknown entity with a non-token id, goes to the print handler.
        return new PrintAttachHandle();
    }
}
