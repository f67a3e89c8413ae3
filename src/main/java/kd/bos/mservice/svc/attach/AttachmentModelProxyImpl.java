/*
 * Implements the attachment model interface by passing each call's arguments unchanged to the
 * static AttachmentServiceHelper and returning its result. The class keeps no fields, so any
 * instance serves any caller and calls carry no required order.
 */
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentModelProxyImpl implements IAttachmentModelProxy {

    @Override
    public List<Map<String, Object>> getAttachmentsByExport(String formid, Object id) {
        return AttachmentServiceHelper.getAttachmentsByExport(formid, id);
    }

    @Override
    public Set<Object> filterExistAttachmentByExport(String formId, Set<Object> pkIds) {
        return AttachmentServiceHelper.filterExistAttachmentByExport(formId, pkIds);
    }

    @Override
    public List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return AttachmentServiceHelper.getAttachments(formId, pkId, attachKey);
    }

    @Override
    public DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId,
        Map<String, Object> attachmentMap) {
        // This four-argument overload returns a DynamicObjectCollection and takes an app id and
        // attachment map, while the two-argument overload below returns an array; both pass
        // straight through to the helper.
        return AttachmentServiceHelper.saveTempAttachments(formId, pkId, appId, attachmentMap);
    }

    @Override
    public void remove(String formId, Object pkId) {
        AttachmentServiceHelper.remove(formId, pkId);
    }

    @Override
    public DynamicObject[] saveTempAttachments(String formId, Object pkId) {
        return AttachmentServiceHelper.saveTempAttachments(formId, pkId);
    }

    @Override
    public Map<String, String> getAttachmentsForApi(String formId, Object pkId) {
        return AttachmentServiceHelper.getAttachmentsForApi(formId, pkId);
    }

    @Override
    public String getEncreptURL(String url) {
        return AttachmentServiceHelper.getEncreptURL(url);
    }

    @Override
    public String saveTempToFileService(String tempUrl, String appId, String formId, String pkId,
        String fileName) {
        // pkId is a String here, unlike the Object keys the other methods take, so callers holding
        // a numeric key must convert it first.
        return AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkId, fileName);
    }

}
