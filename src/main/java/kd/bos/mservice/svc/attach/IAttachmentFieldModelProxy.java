package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 附件字段模型的服务接口（实现：AttachmentFieldModelProxyImpl）。
 */
public interface IAttachmentFieldModelProxy {

    /** 表单是否有附件字段。 */
    boolean checkIfHasAttProp(String formId);

    /** 删除页面上传后未被单据引用的临时附件。 */
    void removeTempAttachments(String pageId);

    /** 按附件内码删除附件（附件字段的附件）。 */
    void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds);

    /** 页面上传的、已超时的临时附件。 */
    List<DynamicObject> getTimeOutAttList(String pageid);

    /**
     * 引用某个附件（bd_attachment）的单据，每个引用一个Map：refEntityKey（单据实体）、attKey（附件字段）、
     * billPkId（单据内码）、entryPkId（分录内码，字段不在分录上时为0）。
     */
    List<Map> getAttachmentRefList(Object pk);

    /** 单据保存时校验临时附件是否超时的校验器。 */
    Object newTempAttTimeOutValidator();
}
