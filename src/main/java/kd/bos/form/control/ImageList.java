/*
 * Implements an image-list container that relays client upload and remove actions to registered
 * listeners and pushes image URLs, watermark settings and preview URLs to the client. upload and
 * remove first update the file-to-bill mapping records for each image, then build one UploadEvent
 * and pass it to every upload listener. Watermark info is gathered by letting each watermark
 * listener fill one shared WaterMarkEvent, whose map is then sent to the client in a single call.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.WaterMarkEvent;
import kd.bos.form.control.events.WaterMarkListener;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.svc.util.ImageUrlUtil;

import org.apache.log4j.Logger;

@KSObject
@DataEntityTypeAttribute(name="kd.bos.form.control.ImageList")
public class ImageList extends Container
{
  private static Logger log = Logger.getLogger(ImageList.class);

  protected List<UploadListener> uploadListeners = new ArrayList();

  protected List<WaterMarkListener> waterMarkListeners = new ArrayList();

  public void addWaterMarkListener(WaterMarkListener listener) {
    this.waterMarkListeners.add(listener);
  }

  @KSMethod
  public void addUploadListener(UploadListener listener) {
    this.uploadListeners.add(listener);
  }

  /**
   * Each info is a map with url and name; one picture attachment info is built per url from this
   * control's model and key, and all are written in one synchronous batch before any listener
   * runs. Two images give urls [a, b], names [x, y] and two mapping records.
   */
  public void upload(List<Object> infos)
  {
    log.info("触发 - > 上传事件");

    List urls = new ArrayList(10);
    List names = new ArrayList(10);

    List<AttachmentInfo> attachmentInfoList = new ArrayList(infos.size());

    for (Object o : infos) {
      Map imageinfo = (Map)o;
      String url = (String)imageinfo.get("url");
      String name = (String)imageinfo.get("name");
      urls.add(url);
      names.add(name);

      AttachmentInfo attachInfo = BillFileMappingWriter.createAttachInfoForPicture(getModel(), getKey(), FieldType.ImageList, url);
      attachmentInfoList.add(attachInfo);
    }
    BillFileMappingWriter.syncWriteFileBillMapping(attachmentInfoList);

    UploadEvent e = new UploadEvent(this, urls.toArray(), names.toArray(), null, getKey());
    fireUpload(e);
  }

  /**
   * Each item map carries url and index; the "image" mapping record for each url is removed while
   * reading, so mappings are gone before listeners see the event, even if a listener then throws.
   */
  public void remove(List<Object> items)
  {
    log.info("触发 - > 删除事件");
    List urls = new ArrayList(10);
    List indexs = new ArrayList(10);
    for (Object o : items) {
      Map imageinfo = (Map)o;
      String url = (String)imageinfo.get("url");
      Object index = imageinfo.get("index");
      indexs.add(index);
      urls.add(url);
      BillFileMappingWriter.removeMappingRecord(url, "image");
    }
    // Unlike upload, the second array here holds the client indexes, not names.
    UploadEvent e = new UploadEvent(this, urls.toArray(), indexs.toArray(), getKey());
    fireRemove(e);
  }

  private void fireUpload(UploadEvent e) {
    if (this.uploadListeners != null)
      for (UploadListener l : this.uploadListeners)
        l.upload(e);
  }

  private void fireRemove(UploadEvent e)
  {
    if (this.uploadListeners != null)
      for (UploadListener l : this.uploadListeners)
        l.remove(e);
  }

  /**
   * Binding only logs the context.
   */
  public void bindData(BindingContext object)
  {
    log.info(object);
  }

  @KSMethod
  public void setImageUrls(String[] urls) {
    IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
    proxy.setFieldProperty(getKey(), "v", urls);
  }

  /**
   * The flag is sent inside a map under key "show" as the single argument of the client's
   * setShowWaterMark method.
   */
  public void setShowWaterMark(boolean isShowWaterMark)
  {
    Map map = new HashMap();
    map.put("show", Boolean.valueOf(isShowWaterMark));

    IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
    clientViewProxy.invokeControlMethod(getKey(), "setShowWaterMark", new Object[] { map });
  }

  /**
   * Every watermark listener fills the same event in registration order; the client receives its
   * map once, after all have run, even when no listener is registered.
   */
  public void getWaterMarkInfos()
  {
    if (this.waterMarkListeners != null) {
      WaterMarkEvent evt = new WaterMarkEvent(this);
      for (WaterMarkListener l : this.waterMarkListeners) {
        l.getWaterMarkInfos(evt);
      }
      IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
      clientViewProxy.invokeControlMethod(getKey(), "setWaterMarkInfos", new Object[] { evt.getMap() });
    }
  }

  /**
   * Converts the given URLs with ImageUrlUtil.getImageFreeUrl, logs them as JSON and sends them to
   * the client's imageFreeUrl method; despite the get prefix it returns nothing.
   */
  public void getImagePreviewUrl(List<String> urlList)
  {
    urlList = ImageUrlUtil.getImageFreeUrl(urlList);

    IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
    log.info("kd.bos.form.control.ImageList#getImagePreviewUrl imageFreeUrl--- " + SerializationUtils.toJsonString(urlList));
    clientViewProxy.invokeControlMethod(getKey(), "imageFreeUrl", new Object[] { urlList });
  }
}
