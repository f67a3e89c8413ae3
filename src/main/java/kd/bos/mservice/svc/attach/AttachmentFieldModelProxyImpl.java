/*
 * Forwards attachment-field operations unchanged to the static AttachmentFieldServiceHelper, and
 * holds no state, so calls need no order; only newTempAttTimeOutValidator does work of its own.
 */
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.validate.TempAttTimeOutValidator;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;

public class AttachmentFieldModelProxyImpl implements IAttachmentFieldModelProxy {

    @Override
    public boolean checkIfHasAttProp(String formId) {
        return AttachmentFieldServiceHelper.checkIfHasAttProp(formId);
    }

    @Override
    public void removeTempAttachments(String pageId) {
        AttachmentFieldServiceHelper.removeTempAttachments(pageId);
    }

    @Override
    public void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds) {
        AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(entityNum, tableName, attPkIds);
    }

    @Override
    public List<DynamicObject> getTimeOutAttList(String pageid) {
        return AttachmentFieldServiceHelper.getTimeOutAttList(pageid);
    }

    @Override
    public List<Map> getAttachmentRefList(Object pk) {
        return AttachmentFieldServiceHelper.getAttachmentRefList(pk);
    }

    @Override
    public Object newTempAttTimeOutValidator() {
        // Creates a new validator on every call and returns it typed as Object, so callers must
        // cast it to TempAttTimeOutValidator before use.
        return new TempAttTimeOutValidator();
    }

}
