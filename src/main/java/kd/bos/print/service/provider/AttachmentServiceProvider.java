/*
 * Bridges the print core's attachment interface to the platform's file service, task-result helper
 * and print resource table. savePrtResult turns a PrtAttach into a PrtTaskResult, and getPrtAttach
 * does the reverse. The two conversions mirror each other, except that the file type is derived
 * from the file name on save and a 1-based sequence is assigned on load. getImage reads a print
 * resource row and falls back to the file service when the row holds no bytes. The class keeps no
 * per-call state, so the single instance from getProvider serves all callers.
 */
package kd.bos.print.service.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.IAttachmentService;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * 打印附件服务：输出文件存入附件文件服务，打印结果按任务ID保存（PrtTaskResultServiceHelper：数字任务ID
 * 存入打印结果表单 bos_print_result，其他任务ID存入打印缓存），模板上传的图片从打印资源表取。
 */
public class AttachmentServiceProvider implements IAttachmentService {

    private static final Log log = LogFactory.getLog(AttachmentServiceProvider.class);

    /**
     * Shared instance. Apart from the logger the class has no fields, so sharing it passes nothing
     * between callers.
     */
    private static final AttachmentServiceProvider PROVIDER = new AttachmentServiceProvider();

    public static AttachmentServiceProvider getProvider() {
        return PROVIDER;
    }

    /**
     * 保存打印文件到附件文件服务。
     *
     * @param url     文件名（带后缀，如 "模板.pdf"）
     * @param content 文件内容
     * @return 文件服务中的路径
     */
    @Override
    public String savePrtFile(String url, byte[] content) {
        return PrintFileUtil.bytesToFileUrl(url, content);
    }

    /**
     * 保存打印结果：文件追加到该任务已有的结果后面。
     */
    @Override
    public void savePrtResult(PrtAttach prtAttach) {
        // The result is keyed by task id and carries the form, app, org and user of the attach.
        // Each detail becomes one attach, in list order.
        PrtTaskResult result = PrtTaskResult.forTask(prtAttach.getTaskId(), prtAttach.getFormId(),
                prtAttach.getAppId(), prtAttach.getOrgId(), prtAttach.getUserId());
        for (PrtAttach.AttachDetail detail : prtAttach.getAttachDetail()) {
            PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
            attach.setFileName(detail.getFileName());
            attach.setFilePath(detail.getFilePath());
            // The file type is derived from the file name's extension rather than taken from the
            // detail.
            attach.setFileType(AttachmentOpLogUtil.getExtFromFileName(detail.getFileName()));
            attach.setSource(detail.getSource());
            result.addAttach(attach);
        }
        PrtTaskResultServiceHelper.savePrtResult(result);
    }

    /**
     * 取打印结果，任务没有结果时文件列表为空。
     */
    @Override
    public PrtAttach getPrtAttach(String id) {
        // A digit-only id such as "12345" takes the one-argument lookup. Any other id, such as
        // "a1b2", passes true as the extra flag.
        PrtTaskResult result = isNumber(id) ? PrtTaskResultServiceHelper.getPrtResult(id)
                : PrtTaskResultServiceHelper.getPrtResult(id, true);
        PrtAttach prtAttach = new PrtAttach();
        prtAttach.setTaskId(id);
        // With no stored result the caller still gets a PrtAttach that carries the requested task
        // id but no form, app, org, user or files.
        if (result == null) {
            return prtAttach;
        }
        prtAttach.setFormId(result.getFormId());
        prtAttach.setAppId(result.getAppId());
        prtAttach.setOrgId(result.getOrgId());
        prtAttach.setUserId(result.getUserId());
        List<PrtTaskResult.Attach> attaches = result.getAttach();
        for (int i = 0; i < attaches.size(); i++) {
            PrtTaskResult.Attach attach = attaches.get(i);
            PrtAttach.AttachDetail detail = new PrtAttach.AttachDetail();
            detail.setFileName(attach.getFileName());
            detail.setFilePath(attach.getFilePath());
            detail.setSource(attach.getSource());
            // The sequence is 1-based in stored order: the first attach gets 1, the third gets 3.
            detail.setSeq(i + 1);
            prtAttach.addAttachDetail(detail);
        }
        return prtAttach;
    }

    /**
     * 取模板上传的图片（打印资源）：资源中存有内容时直接返回，否则按资源的文件路径从附件文件服务读取。
     *
     * @param id 打印资源ID
     * @return 图片内容，资源不存在或读取失败时为null
     */
    @Override
    public byte[] getImage(String id) {
        // Only digit-only ids can be parsed as the long key below. Anything else, including null
        // or an empty string, returns null without querying.
        if (!isNumber(id)) {
            return null;
        }
        // Reads the first matching row as a two-element array of stored bytes and file path, or
        // null when no row matches.
        Object[] resource = DB.query(DBRoute.basedata, "select fdata, furl from t_svc_printresource where fid = ?",
                new Object[] {Long.parseLong(id)}, rs -> rs.next() ? new Object[] {rs.getBytes(1), rs.getString(2)} : null);
        if (resource == null) {
            return null;
        }
        byte[] data = (byte[]) resource[0];
        // Stored bytes take precedence. An empty byte array counts as no content and falls through
        // to the file path.
        if (data != null && data.length > 0) {
            return data;
        }
        String url = (String) resource[1];
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The path is trimmed before both the existence check and the read, so surrounding spaces
        // in the stored value do not matter. A blank or missing file gives null.
        if (url == null || url.trim().isEmpty() || !fileService.exists(url.trim())) {
            return null;
        }
        // try-with-resources closes the stream. An IO failure is logged with the resource id and
        // reported as null rather than thrown.
        try (InputStream in = fileService.getInputStream(url.trim())) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            log.error("读取打印资源图片失败：" + id, e);
            return null;
        }
    }

    private static boolean isNumber(String id) {
        // True only for a non-empty string made entirely of digit characters. null and "" are
        // false.
        return id != null && !id.isEmpty() && id.chars().allMatch(Character::isDigit);
    }
}
