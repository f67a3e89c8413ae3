/*
 * Builds a text watermark for the current user from a form plugin. setWaterMarkInfo loads the
 * user's bos_user record and asks getOrgName for a department name. getOrgName looks for the
 * user's main post through getOrgDynamicObject and reads the name of its dpt. The result is a
 * watermark whose text is the user's name and the department name joined by "_".
 */
package kd.bos.form.testplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WaterMarkerCustomPluginTest extends AbstractFormPlugin implements IWaterMarkPlugin{

	@Override
    public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
		// The id comes from the request context, so each request gets its own user's watermark.
		long userId =  RequestContext.get().getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId,"bos_user");
		String orgName = getOrgName(user);
        WaterMark waterMark=new WaterMark();
        // "1" is the same code as WaterMarkCache.TYPE_TEXT, so the watermark draws text rather
        // than a picture.
        waterMark.setType("1");
        waterMark.setText(user.get("name") + "_" + orgName);
        waterMark.setFontSize("12");
        waterMark.setColor("#333");
        waterMark.setGlobalAlpha(100);
        e.setWaterMark(waterMark);
    }
	
	private String getOrgName(DynamicObject user) {
		// This placeholder is returned unchanged when the user's entryentity collection is empty.
		String orgName = "组织名";
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) user.get("entryentity");
		if (!dynamicObjectCollection.isEmpty()) {
			// 查找主岗
			DynamicObject orgDynamicObject = getOrgDynamicObject(dynamicObjectCollection);
			DynamicObject dpt = (DynamicObject) orgDynamicObject.get("dpt");
			orgName = dpt.getString("name");
		}
		return orgName;
	}

	/**
	 * Picks the first entry whose ispartjob flag is false. The caller passes only non-empty
	 * collections, so get(0) below always has a row to return.
	 */
	private DynamicObject getOrgDynamicObject(DynamicObjectCollection dynamicObjectCollection) {
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			boolean ispartjob = dynamicObject.getBoolean("ispartjob");
			if (!ispartjob) {
				return dynamicObject;
			}
		}
		// Every entry is flagged ispartjob, so the first entry is used.
		return dynamicObjectCollection.get(0);
	}

}
