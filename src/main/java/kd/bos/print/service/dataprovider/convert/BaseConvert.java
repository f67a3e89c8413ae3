/*
 * Base property converter: its PropertyObject conversion turns only String values into a TextField
 * and everything else into NullField, and subclasses override it per property type. The
 * ConvertParam overload runs that conversion first and then applies privacy handling to the
 * resulting field through the sensitive service. That handling checks field view permission for
 * the form, main organisation and first key segment, then desensitizes the field when the property
 * has a parent type.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.service.ISensitiveService;
import kd.bos.print.service.dataprovider.PropertyObject;
import kd.bos.print.service.provider.SensitiveServiceProvider;

public class BaseConvert {
	private Log log = LogFactory.getLog(BaseConvert.class);
	
	public Field convertToField(PropertyObject propObject) {
		Object value = propObject.getValue();
		Field field;
		if(value instanceof String){
			field = new TextField((String)value);
		}else {
			field = NullField.get();
		}
		return field;
	}
	
	/**
	 * Does nothing when privacy is off or the field is NullField. A header whose entity type is
	 * not a MainEntityType fails the cast; the exception is caught and logged, and the field is
	 * left as converted.
	 */
	protected void deDesensitive(ConvertParam convertParam, Field field) {
		ISensitiveService sensitiveService = ExecuteContext.get().getServiceProxy().getSensitiveService();
        
        if (!sensitiveService.enablePrivacy()) {
            return;
        }
        
        if(field instanceof NullField) {
        	return;
        }
        
        try {
            PropertyObject propObject = convertParam.getPropObject();
    		DynamicProperty property = propObject.getProperty();
    		DynamicObject headerObj = convertParam.getHeaderObj();
    		MainEntityType mainEntityType = (MainEntityType)headerObj.getDataEntityType();
    		String formId = mainEntityType.getName();
    		long orgId = getMainOrg(headerObj,mainEntityType);
            IDataEntityType parent = property.getParent();
            
            if (sensitiveService != null && StringUtils.isNotBlank(property.getName())) {
				// Only the part before the first dot of the bound key is checked; for example,
				// "customer.name" checks "customer".
				String[] fieldArr = convertParam.getFieldKey().split("\\.");
				((SensitiveServiceProvider)sensitiveService).doFieldViewPermission(formId, orgId, fieldArr[0], field);
				
			}
            
            // The desensitizing call needs a parent entity type, and its data source name is taken
            // from the current object rather than the header.
            if (sensitiveService != null && sensitiveService.enablePrivacy() && parent != null) {
                SensitiveServiceProvider sensitiveProvider = (SensitiveServiceProvider) sensitiveService;
                String dataSource = convertParam.getCurObj().getDataEntityType().getName();
                String fieldKey = convertParam.getFieldKey();
                sensitiveProvider.deDesensitive(formId, dataSource, fieldKey, parent, property, field);
            }
        } catch (Exception e) {
        	log.error("脱敏异常", e);
        }
	}

	/**
	 * Conversion runs before privacy handling so that permission checks and desensitizing act on
	 * the final field.
	 */
	public Field convertToField(ConvertParam context) {
		Field field = convertToField(context.getPropObject());
		deDesensitive(context,field);
		return field;
	}

	/**
	 * Returns 0 when the entity has no main organisation field or its value is null. A
	 * DynamicObject value gives its primary key cast to long; any other value is parsed from text,
	 * so "100" gives 100.
	 */
	private long getMainOrg(DynamicObject headerObj,MainEntityType mainEntityType) {
		long orgId = 0;

		String mainOrg = mainEntityType.getMainOrg();
		if(StringUtils.isNotBlank(mainOrg)){
			Object mainOrgObj = headerObj.get(mainOrg);
			if (mainOrgObj != null) {
				if(mainOrgObj instanceof DynamicObject){
					orgId = (long)(((DynamicObject) mainOrgObj).getPkValue());
				}else {
					orgId = Long.parseLong(mainOrgObj.toString());
				}
			}
		}
		return orgId;
	}

}
