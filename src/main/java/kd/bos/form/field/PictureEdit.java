/*
 * Backs a picture field on a form. When the field value is bound, it records the picture path in
 * the file-to-bill mapping. It tracks uploads in progress per page in the page cache, derives
 * original and thumbnail URLs from the stored path, and relays click and watermark requests to
 * listeners and the client. beforeUpload appends image uids to a JSON list under a page-scoped
 * cache key, and uploadResult removes them, deleting the key once the list is empty, so the two
 * calls are meant to pair up. Thumbnail URLs are built by stripping any thumbnail marker from the
 * current value, then inserting one marker per configured tag.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.WaterMarkEvent;
import kd.bos.form.control.events.WaterMarkListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.svc.util.ImageUrlUtil;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.field.PictureEdit")
public class PictureEdit extends FieldEdit implements ISuportClick {

    private static final Log log = LogFactory.getLog(PictureEdit.class);
    private String operationKey;
    /**
     * Prefix of the page cache key; appending the page id keeps each page's list of in-flight
     * uploads separate.
     */
    private static final String UPLOADING_KEY = "UploadingImg:";
    /**
     * Map key under which each uploaded image descriptor carries its identifier, used both to
     * record and to clear it.
     */
    private static final String IMG_UID = "uid";

    protected List<ClickListener> clickListeners = new ArrayList<>();

    protected List<ItemClickListener> itemClickListeners = new ArrayList<>();

    protected List<WaterMarkListener> waterMarkListeners = new ArrayList<>();

    public void addWaterMarkListener(WaterMarkListener listener) {
        this.waterMarkListeners.add(listener);
    }

    @Override
    public Object getBindingValue(BindingContext bctx) {
        // Only a String value is treated as a picture path; for it, one attachment record is
        // written to the file-to-bill mapping before the normal binding value is returned, while
        // other value types skip that write.
        Object pathObj = super.getFieldValue(bctx);
        if (pathObj instanceof String) {
            //图片控件的附件描述
            List<AttachmentInfo> attachmentInfoList = new ArrayList<>(1);
            AttachmentInfo attachInfo = BillFileMappingWriter.createAttachInfoForPicture(getModel(), this.getKey(), FieldType.PictureEdit, (String) pathObj);
            attachmentInfoList.add(attachInfo);
            //处理附件中心和单据关系表
            BillFileMappingWriter.syncWriteFileBillMapping(attachmentInfoList);
        }
        return super.getBindingValue(bctx);
    }

    public void getImagePreviewUrl(List<String> urlList) {
        // The parameter is reassigned to the list ImageUrlUtil returns, and that converted list is
        // what gets logged and sent to the client's imageFreeUrl method.
        urlList = ImageUrlUtil.getImageFreeUrl(urlList);
        IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
        log.info("kd.bos.form.control.ImageList#getImagePreviewUrl imageFreeUrl--- " + SerializationUtils.toJsonString(urlList));
        clientViewProxy.invokeControlMethod(this.getKey(), "imageFreeUrl", new Object[]{urlList});
    }

    public void beforeUpload(List<Map<String, Object>> images) {

        // Null or empty input leaves the cache untouched.
        if (CollectionUtils.isEmpty(images)) {
            return;
        }

        String cacheKey = UPLOADING_KEY + getView().getPageId();

        IPageCache cache = getView().getService(IPageCache.class);
        String uploadingImgJson = cache.get(cacheKey);

        List<String> uploadingImgList;
        // Entries stored by earlier calls on the same page are kept and the new uids appended,
        // e.g. stored ["a","b"] plus an image with uid "c" gives ["a","b","c"]; duplicates are not
        // filtered.
        if (uploadingImgJson != null) {
            uploadingImgList = SerializationUtils.fromJsonStringToList(uploadingImgJson, String.class);
        } else {
            uploadingImgList = new ArrayList<>(images.size());
        }

        for (Map<String, Object> image : images) {
            String imgUid = (String) image.get(IMG_UID);
            // Images without a uid are skipped rather than stored as null.
            if (imgUid != null) {
                uploadingImgList.add(imgUid);
            }
        }

        cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
    }

    public void uploadResult(List<Map<String, Object>> images) {

        if (CollectionUtils.isEmpty(images)) {
            return;
        }

        String cacheKey = UPLOADING_KEY + getView().getPageId();

        IPageCache cache = getView().getService(IPageCache.class);
        String uploadingImgJson = cache.get(cacheKey);

        // With nothing recorded for this page there is nothing to remove, so the cache stays as
        // is.
        if (StringUtils.isBlank(uploadingImgJson)) {
            return;
        }

        List<String> uploadingImgList = SerializationUtils.fromJsonStringToList(uploadingImgJson, String.class);

        for (Map<String, Object> image : images) {
            Object imgUid = image.get(IMG_UID);
            if (imgUid != null) {
                // List.remove(Object) drops only the first equal entry, so a uid recorded twice
                // needs two results to clear; a uid that is not listed is ignored.
                uploadingImgList.remove(imgUid);
            }
        }

        // Removing the key instead of storing an empty list lets a later beforeUpload start a
        // fresh list and a later uploadResult return early.
        if (uploadingImgList.size() == 0) {
            cache.remove(cacheKey);
            return;
        }

        cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
    }

    public void addClickListener(ClickListener listener) {
        this.clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        this.itemClickListeners.add(listener);
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void showPic() {
        // The current field value is passed as the "value" custom parameter to the ide_showPic
        // form, opened modally.
        String value = (String) getModel().getValue(getFieldKey());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_showPic");
        parameter.setCustomParam("value", value);
        // 设置弹窗方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * <p>图片控件点击事件</p>
     * <p>先触发点击前事件，未被取消时再触发点击事件</p>
     */
    public void click() {
        BeforeClickEvent e = new BeforeClickEvent(this);
        this.fireBeforeClick(e);
        if (!e.isCancel()) {
            ClickEvent e1 = new ClickEvent(this);
            this.fireClick(e1);
        }
    }

    /**
     * 获取缩略图参数
     *
     * @return 缩略图参数集合
     */
    public List<ThumbnailsParameter> getThumbnailsParams() {
        // Casts the field's property to PictureProp; the thumbnail settings come from that
        // property's metadata.
        PictureProp pictureProp = (PictureProp) getModel().getProperty(getFieldKey());
        return pictureProp.getThumbnailsParams();
    }

    /**
     * @return 原图链接
     */
    public String getOriginalPictrue() {
        String url = (String) getModel().getValue(getFieldKey());

        if (StringUtils.isNotBlank(url)) {
            // The greedy pattern removes everything from "_thumbnails_" through the last following
            // dot, e.g. "a/p_thumbnails_s.png" becomes "a/p.png"; values without the marker are
            // returned unchanged.
            if (StringUtils.contains(url, "_thumbnails_")) {
                url = StringUtils.replacePattern(url, "_thumbnails_.*\\.", ".");
            }
        }
        return url;
    }

    /**
     * @return 缩略图链接
     */
    public Map<String, String> getThumbnailsURLs() {
        Map<String, String> map = new HashMap<>();
        List<ThumbnailsParameter> thumbnailsParams = this.getThumbnailsParams();
        // Returns an empty map when no thumbnail parameters are configured or the field value is
        // blank.
        if (thumbnailsParams != null && !thumbnailsParams.isEmpty()) {
            String url = (String) getModel().getValue(getFieldKey());
            if (StringUtils.isNotBlank(url)) {
                // Thumbnails are derived from the original URL, so a value that already names a
                // thumbnail still yields URLs based on the original name; repeated tags overwrite
                // the same map entry.
                String originalPictrue = this.getOriginalPictrue();
                for (ThumbnailsParameter thumbnailsParameter : thumbnailsParams) {
                    String thumbnailsTag = thumbnailsParameter.getThumbnailsTag();
                    String thumbnailsURL = processPathString(originalPictrue, thumbnailsTag);
                    map.put(thumbnailsTag, thumbnailsURL);
                }
            }
        }
        return map;
    }

    /**
     * 将原图的url转换获得相应缩略图的url
     *
     * @param srcPath      图片原图url
     * @param thumbnailsTag 标签
     * @return 缩略图url
     */
    private static String processPathString(String srcPath, String thumbnailsTag) {
        String distPath = srcPath;
        if (StringUtils.isNotBlank(thumbnailsTag)) {
            // Splits at the last dot and inserts the marker before the extension, e.g. "a/p.png"
            // with tag "s" gives "a/p_thumbnails_s.png"; a blank tag returns the source path
            // unchanged.
            String prefix = distPath.substring(0, StringUtils.lastIndexOf(srcPath, "."));
            String suffix = distPath.substring(StringUtils.lastIndexOf(srcPath, "."));
            distPath = String.format("%s_thumbnails_%s%s", prefix, thumbnailsTag, suffix);
        }
        return distPath;
    }

    /**
     * Every click listener receives the same event in registration order, so any one of them can
     * cancel it and stop click from firing the click phase.
     */
    private void fireBeforeClick(BeforeClickEvent e) {
        for (ClickListener l : this.clickListeners) {
            l.beforeClick(e);
        }

    }

    private void fireClick(ClickEvent e) {
        if (this.clickListeners != null) {
            for (ClickListener l : this.clickListeners) {
                l.click(e);
            }
        }
    }

    /**
     * Sends a map of the form {"show": flag} to the client's setShowWaterMark method for this
     * control.
     */
    public void setShowWaterMark(boolean isShowWaterMark) {
        Map<String, Object> map = new HashMap<>();
        map.put("show", isShowWaterMark);

        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(getKey(), "setShowWaterMark", new Object[]{map});
    }

    public void getWaterMarkInfos() {
        if (this.waterMarkListeners != null) {
            // One event is shared by all listeners so each can add to the same map, which is then
            // sent to the client even when no listener is registered.
            WaterMarkEvent evt = new WaterMarkEvent(this);
            for (WaterMarkListener l : this.waterMarkListeners) {
                l.getWaterMarkInfos(evt);
            }

            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(getKey(), "setWaterMarkInfos", new Object[]{evt.getMap()});
        }
    }
}
