package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 附件面板模型的服务接口（实现：AttachmentModelProxyImpl），供其他模块按接口取得附件面板的附件。
 */
public interface IAttachmentModelProxy {

    /** 单据附件面板的附件，导出用（每个附件一个Map，含名称和地址）。 */
    List<Map<String, Object>> getAttachmentsByExport(String formid, Object id);

    /** 给定单据中有附件面板附件的单据内码。 */
    Set<Object> filterExistAttachmentByExport(String formId, Set<Object> pkIds);

    /** 单据某个附件面板的附件。 */
    List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey);

    /** 把临时附件（按面板标识分组）保存为单据的附件。 */
    DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId,
            Map<String, Object> attachmentMap);

    /** 删除单据的全部附件面板附件。 */
    void remove(String formId, Object pkId);

    /** 把单据登记的临时附件保存为单据的附件。 */
    DynamicObject[] saveTempAttachments(String formId, Object pkId);

    /** 单据附件面板的附件，接口用：附件名称 -> 下载地址。 */
    Map<String, String> getAttachmentsForApi(String formId, Object pkId);

    /** 加密会话后的地址。 */
    String getEncreptURL(String url);

    /** 把临时文件存入附件文件服务，返回文件路径。 */
    String saveTempToFileService(String tempUrl, String appId, String formId, String pkId, String fileName);
}
