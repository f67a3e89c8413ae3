package kd.bos.mservice.attachment;

import java.util.List;
import java.util.Map;

/**
 * 附件管理服务（服务名 "IAttachmentManagerService"）：附件控件在每次附件操作前后、向前端发送附件数据前调用。
 */
public interface IAttachmentManagerService {

    /**
     * 操作前校验。
     *
     * @return "enable"（Boolean，是否允许操作），不允许时 "cancleMsg" 为提示
     */
    Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    /** 操作后处理（单据文件关系、操作日志）。 */
    void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    /**
     * 发送前处理：设置附件按钮和控件的可见性、可用性。返回的列表与传入的一一对应、顺序相同。
     */
    List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos);
}
