/*
 * Drives the dialog that saves a copy of an existing print template under a new number. The source
 * template comes from the oriTplId custom parameter when the form opens, or from the oritpl field
 * when the user picks another one. Each time, the number field is refilled with the source number
 * plus "_copy". On OK the number is checked with NumberCheckUtils, the source design metadata is
 * loaded and parsed, and createPrintTemplate from the base class builds the copy; its result goes
 * back to the parent form before the dialog closes.
 */
package kd.bos.print.business.designer.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * 另存模版插件
 *
 *
 */
public class CopyPrintTplPlugin extends AbstractNewPrintTplPlugin {
	private static final String KEY_ORI_TPL = "oritpl";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registered so that beforeF7Select can set the caption of the selector shown for the
		// source template.
		BasedataEdit bsdPrintTpl = (BasedataEdit)this.getView().getControl(KEY_ORI_TPL);
		bsdPrintTpl.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> configinfo = this.getView().getFormShowParameter().getCustomParams();
		if (configinfo != null) {
			String oriTplId = (String) configinfo.get("oriTplId");
			// setModelValue is then called directly, so the number is derived from the preset
			// source as soon as the form opens.
			getModel().setValue(KEY_ORI_TPL, oriTplId);
			setModelValue();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		// 原模版
		if (KEY_ORI_TPL.equals(property)) {
			setModelValue();
			return;
		}

	}

	/**
	 * Returns early when no source template is set, so whatever number is already in the field
	 * stays.
	 */
	private void setModelValue(){
		DynamicObject oriTplObj = (DynamicObject)getModel().getValue(KEY_ORI_TPL);
		if(ObjectUtils.isEmpty(oriTplObj)){
			return;
		}
		String number = (String) oriTplObj.get("number");
		this.getModel().setValue("number", genTplNumber(number));
	}

	@Override
	protected String genTplNumber(String number){
		return number + "_copy";
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are lowercased before matching, so the cases below are written in lower case.
		String key = c.getKey().toLowerCase();
		switch (key) {
			case "btncancel":
				this.getView().close();
				break;
			case "btnok":
				newPrintTpl();
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		FormShowParameter showParameter = event.getFormShowParameter();
		showParameter.setCaption(ResManager.loadKDString("选择打印模板","CopyPrintTplPlugin_0","bos-print-business"));
	}

	private void newPrintTpl() {
		Map<String, Object> result ;
		try{
			ILocaleString name = (ILocaleString)getModel().getValue("name");
			String number = (String)getModel().getValue("number");
			// The number is checked before anything is loaded; a failed check shows its message
			// and keeps the dialog open.
			Tuple<Boolean, String> checkResult = NumberCheckUtils.validate(number);
			if(!checkResult.item1){
				this.getView().showTipNotification(checkResult.item2);
				return ;
			}

			DynamicObject oriTplObj = (DynamicObject) getModel().getValue(KEY_ORI_TPL);
			String oriTplId = oriTplObj.getString("id");
			PrintTplService tplService = new PrintTplService();
			DesignMetadata designMeta = tplService.getDesignMeta(oriTplId);
			// entityId and formId are read from the source's design JSON and passed to
			// createPrintTemplate together with the whole parsed map.
			Map<String, Object> metedata = SerializationUtils.fromJsonString(designMeta.getData(), Map.class);
			String entityId = (String) metedata.get("entityId");
			String formId = (String) metedata.get("formId");
			result = createPrintTemplate(number, name, entityId, formId, metedata);
		}catch (Exception e){
			this.getView().showTipNotification(e.getMessage());
			return;
		}
		// Reached only when validation and creation both succeeded.
		this.getView().returnDataToParent(result);
		this.getView().close();
	}
}
