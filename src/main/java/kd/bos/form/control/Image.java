/*
 * Image control built on Button whose one addition, setTips, sends tip text to the client by
 * setting the control's "text" property through the view's client proxy.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.form.IClientViewProxy;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name="kd.bos.form.control.Image")
public class Image extends Button
        implements IImage
{
  @KSMethod
  public void setTips(String tips) {
    IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
    proxy.setFieldProperty(getKey(), "text", tips);
  }
}
