package kd.bos.mvc.bill;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Host stand-in: the view of a bill form.
 */
public class BillView extends FormView implements IBillView {

    /** Page cache of the attachments uploaded into the bill's attachment panels: panel key -> attachments. */
    private static final String TAMP_ATT_CACHE = "TampAttCache";

    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    /**
     * Host: as the platform's bill save, the attachments uploaded into the bill's attachment panels
     * since the page opened are saved with the bill (AttachmentServiceHelper.saveTempAttachments),
     * each panel's under its entity ("AttEntityId" + panel key, else the bill's), and the page
     * forgets them.
     */
    @Override
    protected void afterSave() {
        IPageCache cache = getPageCache();
        String json = cache.get(TAMP_ATT_CACHE + getPageId());
        if (StringUtils.isBlank(json)) {
            return;
        }
        FormConfig config = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
        Object pk = getModel().getDataEntity().getPkValue();
        for (Map.Entry<String, Object> panel : JSON.parseObject(json).entrySet()) {
            String entity = cache.get("AttEntityId" + panel.getKey());
            Map<String, Object> attachments = new java.util.HashMap<>();
            attachments.put(panel.getKey(), panel.getValue());
            AttachmentServiceHelper.saveTempAttachments(StringUtils.isBlank(entity) ? config.getEntityTypeId() : entity,
                    pk, config.getAppId(), attachments);
        }
        cache.remove(TAMP_ATT_CACHE + getPageId());
    }
}
