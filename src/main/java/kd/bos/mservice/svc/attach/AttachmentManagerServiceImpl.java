/*
 * Implementation in which only afterDoOperation does work. It routes by operation type to
 * BillFileMappingWriter and then logs each attachment, whatever the type. beforeDoOperation and
 * beforeSendData ignore their input, so any restriction must come from elsewhere. Logging runs
 * after the mapping step, so an exception thrown while writing or removing mappings skips the log
 * entries for the whole batch.
 */
package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.service.ServiceFactory;

/**
 * 附件管理服务（服务名 "IAttachmentManagerService"）：
 * <ul>
 * <li>操作前：允许操作；</li>
 * <li>操作后：保存、上传的文件写单据文件关系（临时文件不写），删除的文件去掉单据文件关系，
 * 每个附件记一条应用日志（AttachmentOpLogUtil 生成的操作描述）；</li>
 * <li>发送前：附件的按钮和控件都可见、可用，按传入的顺序返回。</li>
 * </ul>
 */
public class AttachmentManagerServiceImpl implements IAttachmentManagerService {

    private static final Log log = LogFactory.getLog(AttachmentManagerServiceImpl.class);

    @Override
    public Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        // Capacity 2 fits the two keys. enable is always true and cancleMsg always empty, so this
        // method never blocks an operation.
        Map<String, Object> result = new HashMap<>(2);
        result.put("enable", Boolean.TRUE);
        result.put("cancleMsg", "");
        return result;
    }

    @Override
    public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        // Null or empty input returns before the switch, so there is no mapping change and no log
        // entry.
        if (infos == null || infos.isEmpty()) {
            return;
        }
        // opType must not be null: switching on a null enum throws NullPointerException, after the
        // empty check and before any write.
        switch (opType) {
            // Save and Upload fall through to the same write. PreView, Download, Mark and Rename
            // take the default branch and are only logged.
            case Save:
            case Upload:
                // 写入线程池异步执行，列表交出后不再改动
                BillFileMappingWriter.syncWriteFileBillMapping(new ArrayList<>(infos));
                break;
            // Only attachments with a non-blank download URL whose location type resolves to "1"
            // lose a mapping; the rest are skipped but still logged. Picture and image-list fields
            // pass "image"; any other field type, including null, passes "attachment".
            case Remove:
                for (AttachmentInfo info : infos) {
                    String url = info.getDownloadUrl();
                    String locationType = AttachmentOpLogUtil.getLocationTypeByUrl(url);
                    if (StringUtils.isNotBlank(url) && "1".equals(locationType)) {
                        BillFileMappingWriter.removeMappingRecord(AttachmentOpLogUtil.getPathFromUrl(url, locationType),
                                info.getFieldType() == FieldType.PictureEdit || info.getFieldType() == FieldType.ImageList
                                        ? "image" : "attachment");
                    }
                }
                break;
            default:
                break;
        }
        writeOpLog(infos, opType);
    }

    @Override
    public List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos) {
        return infos;
    }

    private void writeOpLog(List<AttachmentInfo> infos, AttachmentOpType opType) {
        // The log service and the localized operation name are fetched once per call, not once per
        // attachment.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        String opName = ResManager.loadKDString("附件操作", "AttachmentManagerService_0", "bos-svc-common");
        for (AttachmentInfo info : infos) {
            // Mark logs the note text, and every other type logs the file name. The file name
            // still prefixes the description, giving fileName + "：" + description.
            String param = opType == AttachmentOpType.Mark ? info.getMark() : info.getFileName();
            String description = AttachmentOpLogUtil.genOpDescription(opType, param);
            AppLogInfo logInfo = new AppLogInfo();
            logInfo.setBizAppID(info.getAppId());
            logInfo.setBizObjID(info.getEntityNum());
            logInfo.setOpName(opName);
            logInfo.setOpDescription(AttachmentOpLogUtil.converString(info.getFileName()) + "：" + description);
            // RequestContext.get() must return a context here. The user ID comes from the current
            // request, not from the attachment's creator.
            logInfo.setUserID(RequestContext.get().getCurrUserId());
            logInfo.setOpTime(new Date());
            logService.addLog(logInfo);
            log.info("attachment " + opType + " " + info.getEntityNum() + "/" + info.getBillPkId() + " "
                    + info.getFileName() + " : " + description);
        }
    }
}
