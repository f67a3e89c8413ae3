/*
 * Column of a mobile table that holds an attachment field. Its editor is typed as attachmentfield
 * unless the superclass already set a type. Opening a row's upload view shows the
 * bos_mobtb_attfield_upload form modally, with custom parameters describing that row's
 * attachments, the owning bill and the field's attachment limits.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mservice.svc.attach.IAttachmentMobTableColumn;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentMobTableColumn extends MobTableColumn implements IAttachmentMobTableColumn {
    private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
    private static final String LOG_ENTITY_NUM = "logEntityNum";
    private static final String BILL_PK_ID = "billPkId";
    private static final String ATT_KEY = "attKey";
    private static final String ATT_BILLNO="billno";

    @Override
    protected Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        // putIfAbsent keeps any type the superclass editor already set.
        editor.putIfAbsent("type", "attachmentfield");
        return editor;
    }


    /**
     * 弹出附件列表
     * @param row 当前行号
     * @param lock 是否锁定
     */
    public void openMobEntryUploadView(int row,boolean lock) {
        FormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId(ATT_FIELD_MOB);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // All custom parameters, including the lock flag, are built from the given row before the
        // form is shown.
        Map<String, Object> value = builderCusMap(row,lock);
        formShowParameter.setCustomParams(value);
        getView().showForm(formShowParameter);
    }

    /**
     * 构建自定义参数
     * @param row 当前行号
     * @param lock 是否锁定
     * @return 自定义参数
     */
    private Map<String, Object> builderCusMap(int row, boolean lock){
        Map<String, Object> value = new HashMap<>();
        value.put("lock",lock);
        // The cell value for this row is read as a collection of attachment rows; each row's
        // "fbasedataid_id" goes into attIds in collection order.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(this.getMobTableField(), row);
        List<Object> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            list.add(dynamicObject.get("fbasedataid_id"));
        }
        value.put("attIds",list);
        // 单据标识
        String logEntityNum = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName()).getEntityTypeId();
        value.put(LOG_ENTITY_NUM,logEntityNum);
        // 单据ID
        Object pkValue = getModel().getDataEntity().getPkValue();
        // A bill that has no primary key yet is sent as an empty string rather than null.
        value.put(BILL_PK_ID,pkValue==null?"":pkValue.toString());
        value.put(ATT_KEY,getKey());
        String billno="";
        MainEntityType dataEntityType = getModel().getDataEntityType();
        // The bill number is only read when the entity is a bill type with a configured
        // bill-number field; otherwise billno stays an empty string.
        if(dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())){
            billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
        }
        value.put(ATT_BILLNO,billno);
        IDataEntityProperty property = getModel().getProperty(this.getMobTableField());
        //设置附件配置
        if (property instanceof AttachmentProp) {
            AttachmentProp prop = (AttachmentProp) property;
            value.put("maxAtmCount",prop.getMaxAtmCount());
            value.put("maxAtmSize",prop.getMaxAtmSize());
            value.put("extendName",prop.getExtendName());
            value.put("sortField",prop.getSortField());
            value.put("sortType",prop.getSortType());
            value.put("checkDuplicateFileName",prop.getCheckDuplicateFileName());
        }
        return value;
    }

}
