/*
 * Connects an attachment field to the form model, the attachment services and the client control,
 * in both directions. Client postbacks enter through postBack: each attachment map is stamped with
 * bill context, at most one map flagged for deletion is removed once the manager service allows
 * it, the rest are saved, and their ids are merged with a per-field view-state cache to become the
 * field value. getBindingValue goes the other way, turning stored attachment entities into maps
 * with download and preview URLs and per-button visibility decided by the manager service. The
 * page cache tracks uids that are still uploading, from beforeUpload until uploadResult clears
 * them. mark, rename and attachOperationCount wrap their work in the manager service's before and
 * after hooks and notify the registered listeners.
 */
package kd.bos.form.field;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.attachment.util.CacheKey;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IAttachmentFieldModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 附件字段控件<br>
 * 负责附件的上传、删除、重命名、描述等操作，以及附件数据向前端的绑定
 **/
@SdkPublic
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.field.AttachmentEdit")
public class AttachmentEdit extends MulBasedataEdit implements IAttachmentEdit {

    /**
     * Used to trace postback and upload payloads as JSON, and to record MD5 and view-refresh
     * failures.
     */
    private static final Log log = LogFactory.getLog(AttachmentEdit.class);

    /**
     * Shared distributed cache, written only by uploadResult. For two hours it records which
     * entity and app each successfully uploaded temporary file belongs to, keyed by the temp file
     * id.
     */
    private static DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * Keys of the attachment maps exchanged with the client control, which are also property names
     * of the attachment entities. ATT_UPLOADING through ATT_CANCEL are the status names the client
     * receives.
     */
    private static final String ATT_DELETE = "delete";
    private static final String ATT_STATUS = "status";
    private static final String ATT_UID = "uid";
    private static final String ATT_URL = "url";
    private static final String ATT_TYPE = "type";
    private static final String ATT_SIZE = "size";
    private static final String ATT_PREVIEW_URL = "previewurl";
    private static final String ATT_TEMPFILE = "tempfile";
    private static final String ATT_CREATOR = "creator";
    private static final String ATT_DESCRIPTION = "description";
    private static final String ATT_NAME = "name";
    private static final String ATT_MD5 = "md5";
    private static final String ISCHANGED = "isChanged";
    private static final String ROW_INDEX = "rowIndex";
    private static final String ATT_MSG = "msg";
    private static final String CAN_REMOVE = "canRemove";
    private static final String ATT_UPLOADING = "uploading";
    private static final String ATT_SUCCESS = "success";
    private static final String ATT_ERROR = "error";
    private static final String ATT_CANCEL = "canceled";

    /**
     * Status codes as stored on attachment entities. getAttObjs translates A, B, C and D into
     * uploading, success, error and canceled before the data reaches the client.
     */
    private static final String ATT_UPLOADING_STATUS = "A";
    private static final String ATT_SUCCESS_STATUS = "B";
    private static final String ATT_ERROR_STATUS = "C";
    private static final String ATT_CANCEL_STATUS = "D";

    /**
     * Form id of the modal entry upload view. When the control runs inside that form, bill context
     * is read from the form's custom parameters instead of the model, and visibility changes
     * target the "attachmentfield" control.
     */
    private static final String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
    /**
     * Action id that ties the close callback of the view opened by openEntryUploadView to the
     * handling in closedCallBack.
     */
    private static final String ATT_ENTRYGRID_CLOSEBACK_KEY = "entrygridattachment";

    /**
     * Mobile upload form id. For bill context it is handled like the entry upload view, and in the
     * web/mobile checks it counts as mobile only when its parent view is mobile.
     */
    private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
    /**
     * Value of the tempfile property for a stored file. getAttObjs rebuilds download and preview
     * URLs only for attachments with this value.
     */
    private static final int ATT_OFFICIAL = 1;
    /**
     * Keys shared between the custom parameters written by openEntryUploadView and the ones read
     * back in setBillProperty and packageDynAttachmentInfoList. ENTITY_NUM carries the model
     * entity name to the upload view, and LOG_ENTITY_NUM carries the form config's entity type id.
     */
    private static final String ENTITY_NUM = "entityNum";
    private static final String LOG_ENTITY_NUM = "logEntityNum";
    private static final String LOG_APPID = "logAppId";
    private static final String APPID = "appid";
    private static final String BILL_PK_ID = "billPkId";
    private static final String ATT_KEY = "attKey";
    private static final String ATT_BILLNO = "billno";
    private static final String BILL_ENTRY_PKID = "billentrypkid";

    /**
     * Swapping DOWNLOAD_DO for PREVIEW_DO in a download URL gives the preview URL, both here and
     * in the AttachmentInfo builders.
     */
    private static final String DOWNLOAD_DO = "download.do";
    private static final String PREVIEW_DO = "preview.do";

    /**
     * Name under which ServiceFactory resolves the attachment manager, whose before/after hooks
     * gate delete, mark, rename and the operation counting.
     */
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

    /**
     * Sequences that rename rejects inside the base file name: single path and wildcard characters
     * plus the two parent-directory forms. Splitting on commas yields one entry per sequence.
     */
    private static final String[] SPECIAL_SYMBOLARRAY = "/,\\,*,\",?,:,<,>,|,..\\,../".split(",");

    /**
     * 附件字段模型
     */
    private IAttachmentFieldModel attachmentModel;
    /**
     * Table name passed to the attachment model when deleting from a bill view, and handed to the
     * entry upload view as its "tableName" custom parameter.
     */
    private String tableName;

    /**
     * 附件事件监听器
     * **/
    protected List<BeforeAttachmentRemoveListener> beforeRemoveListeners =  new ArrayList<BeforeAttachmentRemoveListener>(10);
    /**
     * Each listener list is called in registration order. Listeners are only ever added, never
     * removed, in this class.
     */
    protected List<AttachmentMarkListener> markListeners =  new ArrayList<AttachmentMarkListener>(10);
    protected List<AttachmentDownloadListener> downloadListener =  new ArrayList<AttachmentDownloadListener>(10);
    protected List<AttachmentPreviewListener> previewListener =  new ArrayList<AttachmentPreviewListener>(10);
    protected List<AttachmentOperaClickListener> operaClickListener =  new ArrayList<AttachmentOperaClickListener>(10);

    /**
     * 添加删除前的事件监听
     *
     * @param listener
     */
    @KSMethod
    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        // No duplicate check is made, so a listener registered twice receives each event twice.
        beforeRemoveListeners.add(listener);
    }

    /**
     * 添加描述的事件监听, 对附件的描述进行编辑设置后触发
     *
     * @param listener
     */
    @KSMethod
    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    /**
     * 下载事件监听
     * @param listener
     */
    @KSMethod
    public void addDownloadListener(AttachmentDownloadListener listener) {
        downloadListener.add(listener);
    }

    /**
     * 预览事件监听
     * @param listener
     */
    @KSMethod
    public void addPreviewListener(AttachmentPreviewListener listener) {
        previewListener.add(listener);
    }

    /**
     * 按钮点击事件监听
     * @param listener
     */
    @KSMethod
    public void addOperaClickListener(AttachmentOperaClickListener listener) {
        operaClickListener.add(listener);
    }

    /**
     * 获取对应的附件实体模型
     *
     * @return IAttachmentFieldModel
     */
    @KSMethod
    public IAttachmentFieldModel getAttachmentModel() {
        // The model is created reflectively on first use and then reused for every later call on
        // this control instance.
        if (attachmentModel == null) {
            attachmentModel = (IAttachmentFieldModel) TypesContainer
                    .createInstance("kd.bos.mvc.attachment.AttachmentFieldModel");
        }
        return attachmentModel;
    }

    @SimplePropertyAttribute
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 上传前缓存正在上传的附件uid
     *
     * @param attachs
     */
    public void beforeUpload(List<Map<String, Object>> attachs) {
        // A null or empty list caches nothing, so no page-cache entry is created.
        if (CollectionUtils.isEmpty(attachs)) {
            return;
        }
        cacheUploadingAttachs(attachs);
    }

    /**
     * 把上传中的文件uid存入到页面缓存 IPageCache 中<br>
     *
     * @param attachs
     */
    private void cacheUploadingAttachs(List<Map<String, Object>> attachs) {
        // The key "UploadingAtt" plus the page id is shared with uploadResult, and the list is
        // stored as a JSON array of uids. A uid already present is not added again: with [u1]
        // cached and uploads u1 and u2, the result is [u1, u2].
        IPageCache cache = this.getView().getService(IPageCache.class);
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        List<String> uploadingAttList = this.getUploadingAttachCacheList(cache, cacheKey);
        for (Map<String, Object> attach : attachs) {
            if (!uploadingAttList.contains((String) attach.get(ATT_UID))) {
                uploadingAttList.add((String) attach.get(ATT_UID));
            }
        }

        cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));

    }

    /**
     * 获取正在上传的附件uid
     *
     * @param cache    IPageCache
     * @param cacheKey String
     * @return List<String>
     */
    private List<String> getUploadingAttachCacheList(IPageCache cache, String cacheKey) {
        // When no entry exists yet, a new empty list is returned so the caller can add to it and
        // write it back.
        String uploadingAttJson = cache.get(cacheKey);
        if (uploadingAttJson != null) {
            return SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
        }
        return new ArrayList<String>(10);
    }

    /**
     * 附件上传后的数据
     *
     * @param attachs
     */
    public void uploadResult(List<Map<String, Object>> attachs) {

        // The whole incoming list is logged as JSON before any filtering.
        log.info("kd.bos.form.field.AttachmentEdit.uploadResult attachs : " + SerializationUtils.toJsonString(attachs));

        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        // Without a cached uploading list the method returns here. Neither the list nor the
        // temp-file ownership entries below are touched, even for successful uploads.
        if (uploadingAttJson == null) {
            return;
        }
        List<String> uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
        for (Map<String, Object> attach : attachs) {
            // 上传成功或失败都把该attachid从uploadingAtt中去除
            if (!ATT_UPLOADING.equals(attach.get(ATT_STATUS))) {
                // Success, error and canceled all count as finished, so the uid leaves the
                // uploading list; only the uploading status keeps it.
                uploadingAttList.remove(attach.get(ATT_UID));
            }
            // 上传成功的临时文件记录其所属实体，缓存两小时
            if (ATT_SUCCESS.equals(attach.get(ATT_STATUS))
                    && attach.get(ATT_URL).toString().contains("tempfile/download.do?configKey")) {
                // The temp file id is the URL's "id" parameter. ENTITY_NUM must already be on the
                // map, which setBillProperty guarantees when the call comes from postBack.
                String url = (String) attach.get(ATT_URL);
                String tempFileId = UrlUtil.getParam(url, "id");
                Map<String, Object> refEntitiyMap = new HashMap<>(2);
                refEntitiyMap.put("entityNum", attach.get(ENTITY_NUM).toString());
                refEntitiyMap.put("appId", this.getView().getFormShowParameter().getServiceAppId());
                // The entry expires after 60 * 60 * 2 = 7200 seconds.
                distributeCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap),
                        60 * 60 * 2);
            }
        }

        // An empty list removes the key entirely, so a later cache.get returns null and the next
        // uploadResult exits early.
        if (uploadingAttList.size() == 0) {
            cache.remove(cacheKey);
        } else {
            cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
        }

    }

    /**
     * 前端回传附件数据，删除、保存附件并更新字段值
     *
     * @param value
     * @param rowIndex       行索引
     * @param parentRowIndex 父行索引
     */
    public void postBack(Object value, int rowIndex, int parentRowIndex) {

        // The order matters. The cache key is built first, which also registers it in the field's
        // key set. Bill context is stamped before deletion and saving because both need it to
        // build AttachmentInfo. Saving comes before the ids are written into the field, and
        // uploadResult runs last on the same list.
        log.info("kd.bos.form.field.AttachmentEdit.postBack value : " + SerializationUtils.toJsonString(value)
                + " , rowIndex : " + rowIndex + " , parentRowIndex : " + parentRowIndex);

        // 处理已经保存到server的异步上传的控件缓存
        String cachekey = getCacheKey(parentRowIndex, rowIndex);
        // The client value must be a list of maps; anything else fails on this cast. Note that
        // getCacheKey takes the parent row index first.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> valueList = (List<Map<String, Object>>) value;
        valueList = setBillProperty(valueList);
        // deleteAttachments removes the deleted map from this same list object. As a result,
        // saveTempAttachments and the final uploadResult call never see the deleted entry.
        List<Map<String, Object>> saveValue = deleteAttachments(valueList, cachekey);
        List<DynamicObject> attObjs = saveTempAttachments(saveValue);
        setAttachmentIdString(attObjs, rowIndex, cachekey);
        // 清除进行中数据
        uploadResult(valueList);
    }

    /**
     * 设置附件业务属性
     *
     *
     * @param valueList 前端回传的附件参数
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> setBillProperty(List<Map<String, Object>> valueList) {
        // Each value stays empty unless a branch below fills it. In the normal-form branch, a
        // missing primary key becomes "" and billno is set only for bill entities that define a
        // bill number field.
        String entityNum = "";
        String billPkId = "";
        String attKey = "";
        String billno = "";
        String appId = "";
        // Web unless the request client is "mobile", the view is a mobile view, or the view is the
        // mobile upload form with a mobile parent. Example: the mobile upload form opened from a
        // web parent gives true && true && (false || true) = web.
        boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
                && !(this.getView() instanceof IMobileView)
                && (!(ATT_FIELD_MOB.equals(this.getView().getEntityId()))
                        || !(this.getView().getParentView() instanceof IMobileView));
        String entityId = this.getView().getEntityId();
        // Normal forms take context from the form config and the live model. The two upload views
        // take it from the custom parameters their opener set; openEntryUploadView fills
        // LOG_ENTITY_NUM with the same form-config entity type id used in this branch.
        if (!ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityId) && !ATT_FIELD_MOB.equals(entityId)) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
            entityNum = formConfig.getEntityTypeId();
            appId = formConfig.getAppId();
            Object pkValue = getModel().getDataEntity().getPkValue();
            billPkId = pkValue == null ? "" : pkValue.toString();
            MainEntityType dataEntityType = getModel().getDataEntityType();
            if (dataEntityType instanceof BillEntityType) {
                if (StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                    billno = getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
                }
            }
            attKey = getKey();
        } else {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
            billPkId = (String) formShowParameter.getCustomParam(BILL_PK_ID);
            attKey = (String) formShowParameter.getCustomParam(ATT_KEY);
            billno = (String) formShowParameter.getCustomParam(ATT_BILLNO);
            appId = (String) formShowParameter.getCustomParam(LOG_APPID);
        }
        // Maps are modified in place and the same list is returned, so callers may keep using
        // either reference.
        for (Map<String, Object> attMap : valueList) {
            attMap.put(ENTITY_NUM, entityNum);
            attMap.put("billPkId", billPkId);
            attMap.put(ATT_KEY, attKey);
            attMap.put(ATT_BILLNO, billno);
            attMap.put(APPID, appId);
            attMap.put("client", isWeb ? "web" : "mobile");
        }
        return valueList;

    }

    /**
     * 附件删除前触发
     *
     * @param attach
     */
    public void beforeRemove(Map<String, Object> attach) {
        // Listeners may cancel the event and supply a message. The event is shared, so a later
        // listener sees the earlier listeners' decision.
        BeforeAttachmentRemoveEvent evt = new BeforeAttachmentRemoveEvent(this, attach);

        // 删除前事件触发
        for (BeforeAttachmentRemoveListener l : beforeRemoveListeners) {
            l.beforeAttachmentRemove(evt);
        }
        // 分录附件控件时获取控件所在行索引
        int rowIndex = -1;
        IDataEntityProperty property = this.getProperty();
        if (this.isEntryProperty(property)) {
            rowIndex = this.getCurrentRowIndex();
        }
        Map<String, Object> removeResult = new HashMap<>();
        // Both branches echo the uid and row so the client can match the answer to the pending
        // removal. Only a cancellation carries canRemove false and an optional message.
        if (evt.isCancel()) {
            removeResult.put(CAN_REMOVE, Boolean.FALSE);
            removeResult.put(ATT_UID, attach.get(ATT_UID));
            if (rowIndex != -1) {
                removeResult.put(ROW_INDEX, rowIndex);
            }

            if (StringUtils.isNotBlank(evt.getMsg())) {
                removeResult.put(ATT_MSG, evt.getMsg());
            }
            if (this.isEntryGridField()) {
                removeResult.put("tileAttField", this.getKey());
            }
        } else {
            removeResult.put(CAN_REMOVE, Boolean.TRUE);
            removeResult.put(ATT_UID, attach.get(ATT_UID));
            if (rowIndex != -1) {
                removeResult.put(ROW_INDEX, rowIndex);
            }
            if (this.isEntryGridField()) {
                removeResult.put("tileAttField", this.getKey());
            }
        }
        // Grid fields are answered through the entry grid control with tileAttField naming the
        // column. Every other field is answered through its own field key.
        if (this.isEntryGridField()) {
            clientViewProxy.invokeControlMethod(getEntryKey(), "beforeRemove", new Object[] {removeResult});
        } else {
            clientViewProxy.invokeControlMethod(getFieldKey(), "beforeRemove", new Object[] {removeResult});
        }
    }

    @KSMethod
    public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
        // The button descriptions are sent unchanged to the client control as the single argument
        // of its "addAttachOperaBtn" method.
        clientViewProxy.invokeControlMethod(getKey(), "addAttachOperaBtn", new Object[] {buttons});
    }

    @KSMethod
    public void attachOperaClick(Map<String, Object> paras) {
        // The client sends the clicked button as "operaKey" and the attachment data as "args".
        // Both are handed unchanged to every click listener through one shared event.
        String operaKey = (String) paras.get("operaKey");
        Object attachmentInfo = paras.get("args");
        AttachmentOperaClickEvent e = new AttachmentOperaClickEvent(this, operaKey, attachmentInfo);
        // 按钮点击事件触发
        for (AttachmentOperaClickListener l : operaClickListener) {
            l.attachmentOperaClick(e);
        }
    }

    /**
     * 打开分录附件上传界面<br>
     * 当分录控件是cardentry时该接口无效<br>
     *
     * @param row  分录行号
     * @param lock 传给附件界面的锁定参数
     */
    public void openEntryUploadView(int row, boolean lock) {
        // Does nothing when the field has no entry key, when the entry control is a card entry, or
        // when the grid cannot be found.
        if (StringUtils.isNotBlank(getEntryKey())) {
            EntryGrid grid = getEntryGrid();
            if (grid instanceof CardEntry) {
                return;
            }
            if (grid != null) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(ATT_ENTRYGRID_UPLOADVIEW_FORMID);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack();
                closeCallBack.setControlKey(getKey());
                closeCallBack.setActionId(ATT_ENTRYGRID_CLOSEBACK_KEY);
                formShowParameter.setCloseCallBack(closeCallBack);
                Map<String, Object> value = new HashMap<>();
                value.put("k", getKey());
                // "v" collects the current attachment ids of the row's subentries, read from
                // fbasedataid_id. The remaining entries pass row, lock flag, the field's size,
                // count, extension and sort limits, and the bill context that setBillProperty
                // reads back inside the upload view.
                DynamicObjectCollection dynamicObjectCollection =
                        (DynamicObjectCollection) this.getModel().getValue(getFieldKey(), row);
                List<Object> list = new ArrayList<Object>();
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    list.add(dynamicObject.get("fbasedataid_id"));
                }
                AttachmentProp prop = (AttachmentProp) this.getProperty();
                value.put("v", list);
                value.put("r", row);
                value.put("l", lock);
                value.put("tempAttPageId", this.getView().getPageId());
                value.put("maxAtmCount", prop.getMaxAtmCount());
                value.put("maxAtmSize", prop.getMaxAtmSize());
                value.put("extendName", prop.getExtendName());
                value.put("sortField", prop.getSortField());
                value.put("sortType", prop.getSortType());
                value.put("checkDuplicateFileName", prop.getCheckDuplicateFileName());
                value.put(ENTITY_NUM, this.getModel().getDataEntityType().getName());
                FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
                String logEntityNum = formConfig.getEntityTypeId();
                value.put(LOG_ENTITY_NUM, logEntityNum);
                value.put(LOG_APPID, formConfig.getAppId());

                Object pkValue = getModel().getDataEntity().getPkValue();
                value.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());

                value.put(ATT_KEY, getKey());
                String billno = "";
                MainEntityType dataEntityType = getModel().getDataEntityType();
                if (dataEntityType instanceof BillEntityType) {
                    if (StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                        billno =
                                getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
                    }
                    
                }
                value.put(ATT_BILLNO, billno);
                value.put("tableName", getTableName());

                // The modal's close callback carries this control's key and
                // ATT_ENTRYGRID_CLOSEBACK_KEY, which closedCallBack checks.
                formShowParameter.setCustomParams(value);
                this.getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * 打开分录附件上传界面，不锁定，同{@link #openEntryUploadView(int, boolean)}传入false<br>
     *
     * @param row 分录行号
     */
    public void openEntryUploadView(int row) {
        // Convenience overload that opens the entry upload view with lock set to false.
        this.openEntryUploadView(row, false);
    }

    /**
     * 分录附件界面关闭后，将返回的附件回写到对应分录行
     *
     * @param e
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only returns for this control's action id are handled, and null return data is ignored.
        if (ATT_ENTRYGRID_CLOSEBACK_KEY.equals(e.getActionId())) {
            Map<String, Object> v = (Map<String, Object>) e.getReturnData();
            if (v == null) {
                return;
            }
            boolean dataChanged = Boolean.parseBoolean(String.valueOf(v.get(ISCHANGED)));
            // Data is applied only when the view reports "isChanged" as true and "k" equals this
            // control's key, so another attachment field on the same form ignores it. "r" must be
            // an Integer and "data" the list of attachment ids written to that row before the row
            // is refreshed.
            if (dataChanged && key.equals(v.get("k"))) {
                int row = (int) v.get("r");
                List<Object> data = (List<Object>) v.get("data");
                getModel().setValue(getFieldKey(), data.toArray(), row);
                this.getView().updateView(key, row);
            }
        }
    }

    /**
     * 删除附件
     *
     * @param value
     * @param cacheKey
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> deleteAttachments(List<Map<String, Object>> value, String cacheKey) {
        Map<String, Object> deleteAtts = null;
        // Only the first map whose delete flag parses as true is processed, and the loop stops
        // there. Any further flagged maps stay in the list for this postBack.
        for (Map<String, Object> att : value) {
            if (att.get(ATT_DELETE) != null && Boolean.parseBoolean(att.get(ATT_DELETE).toString())) {
                deleteAtts = att;
                break;
            }
        }
        if (deleteAtts == null) {
            return value;
        } else {

            IAttachmentManagerService managerService =
                    (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
            // 删除前校验
            List<Map<String, Object>> deleteList = new ArrayList<>();
            deleteList.add(deleteAtts);

            List<AttachmentInfo> infos = packageAttachmentInfoList(deleteList);
            // The manager answers with "enable" and, when refusing, "cancleMsg". A refusal shows
            // the message and returns the list untouched, with the flagged map still in it.
            Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Remove);
            boolean enable = (boolean) result.get("enable");
            if (!enable) {
                this.getView().showErrorNotification((String) result.get("cancleMsg"));
                return value;
            }

            // Bill views delete against this field's table name; every other view passes null.
            if (this.getView() instanceof IBillView) {
                this.getAttachmentModel().deleteAttachments(getModel().getDataEntityType().getName(), getTableName(),
                        deleteAtts);
            } else {
                this.getAttachmentModel().deleteAttachments(getModel().getDataEntityType().getName(), null, deleteAtts);
            }
            // The uid is dropped from the saved-id cache before the map is removed from the list,
            // so the next getCacheAttachIds no longer returns its id. The after hook runs only
            // once the deletion has gone through.
            this.delSuccessUploadIdsCache(deleteAtts, cacheKey);
            value.remove(deleteAtts);

            // 删除后通知
            managerService.afterDoOperation(infos, AttachmentOpType.Remove);
            return value;
        }

    }

    /**
     * 将附件id设置为字段值
     *
     * @param attObjs
     * @param rowIndex
     */
    private void setAttachmentIdString(List<DynamicObject> attObjs, int rowIndex, String cacheKey) {
        // The ids come from the merged cache, not only from attObjs. Attachments saved by earlier
        // postbacks therefore stay in the field value.
        Object[] attIds = this.getCacheAttachIds(attObjs, cacheKey);
        // 分录子实体字段绑定
        IDataEntityProperty property = this.getProperty();
        // Entry fields are written at the given row; header fields have no row.
        if (isEntryProperty(property)) {
            this.getModel().setValue(this.getFieldKey(), attIds, rowIndex);
        } else {
            this.getModel().setValue(this.getFieldKey(), attIds);
        }
    }

    /**
     * 获取前端缓存的信息
     *
     * @param attObjs
     * @param cacheKey
     * @return Object[]
     */
    @SuppressWarnings("unchecked")
    private Object[] getCacheAttachIds(List<DynamicObject> attObjs, String cacheKey) {
        List<Object> res = new ArrayList<>(10);
        // The view state under cacheKey holds a JSON map from uid to attachment primary key,
        // shared with delSuccessUploadIdsCache.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);

        Map<Object, Object> successAttIdsMap = new LinkedHashMap<Object, Object>(16);
        String successAttIdsMapJson = (String) proxy.getViewState(cacheKey);

        if (StringUtils.isNotBlank(successAttIdsMapJson)) {
            successAttIdsMap = JSON.parseObject(successAttIdsMapJson, Map.class);
        }

        // An uid already cached keeps its earlier id, and only new uids are added. Example: cache
        // {u1: 101} with saved objects u1 and u2 (pk 102) gives ids [101, 102].
        for (DynamicObject attObj : attObjs) {
            Object uid = attObj.get(ATT_UID);
            if (successAttIdsMap.get(uid) == null) {
                successAttIdsMap.put(uid, attObj.getPkValue());
            }
        }

        for (Map.Entry<Object, Object> entry : successAttIdsMap.entrySet()) {
            res.add(entry.getValue());
        }
        // The merged map is written back to the view state so the next postBack for the same field
        // and row starts from it.
        proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));

        return res.toArray();
    }

    /**
     * 得到唯一的缓存key CacheKey [parentRowIndex=-1, currRowIndex=-1, fieldKey=fastsupplier,
     * pageid=G_4Ec5yh0XMU, type=SuccessAttIds]
     *
     * @param parentIndex
     * @param currRowIndex
     * @return String
     */
    private String getCacheKey(int parentIndex, int currRowIndex) {
        // The key is the JSON form of a CacheKey built from parent row, current row, field key,
        // page id and the "SuccessAttIds" type. Each field row on each page therefore gets its own
        // saved-id map.
        String fieldKey = this.getFieldKey();
        CacheKey key = new CacheKey(parentIndex, currRowIndex, fieldKey, this.getView().getPageId(), "SuccessAttIds");
        String cacheKey = SerializationUtils.toJsonString(key);

        // Records the key under the field so every saved-id cache of this field can be found
        // later.
        cacheKey(fieldKey, cacheKey);
        return cacheKey;
    }

    /**
     * 缓存key 以便删除
     *
     * @param fieldKey
     * @param key
     */
    private void cacheKey(String fieldKey, String key) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The set lives in view state under "attach_" plus the field key, as a JSON array.
        Object jsonString = proxy.getViewState("attach_" + fieldKey);
        Set<String> cacheKeySet = new HashSet<>(16);
        if (StringUtils.isNotBlank(jsonString)) {
            cacheKeySet = (Set<String>) SerializationUtils.fromJsonString(String.valueOf(jsonString), Set.class);
        }
        // The view state is posted back only when the key is new, so repeated postbacks for the
        // same row send nothing extra.
        if (!cacheKeySet.contains(key)) {
            cacheKeySet.add(key);
            proxy.postBack("attach_" + fieldKey, SerializationUtils.toJsonString(cacheKeySet));
        }
    }

    /**
     * 删除附件对应的uid缓存
     *
     * @param deleteAtts
     * @param cacheKey
     */
    private void delSuccessUploadIdsCache(Map<String, Object> deleteAtts, String cacheKey) {
        // An empty map returns without reading the view state. Otherwise the map's uid is removed
        // from the saved-id map, and the map is rewritten even when the uid was not present.
        if (deleteAtts.size() == 0) {
            return;
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<Object, Object> successAttIdsMap = new HashMap<>();
        String successAttIdsMapJson = (String) proxy.getViewState(cacheKey);
        if (StringUtils.isNotBlank(successAttIdsMapJson)) {
            successAttIdsMap = JSON.parseObject(successAttIdsMapJson, Map.class);
        }
        Object uid = deleteAtts.get(ATT_UID);
        successAttIdsMap.remove(uid);
        proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));
    }

    @Override
    public Object getBindingValue(BindingContext bctx) {

        // An empty field still goes through beforeSendData, so the manager service can hide or
        // disable the control. The stamped placeholder map receives the button flags but is
        // discarded: the method returns an empty collection.
        Object v = super.getFieldValue(bctx);
        IAttachmentManagerService managerService =
                (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<Map<String, Object>> attachmentList = new ArrayList<>();
        if (v == null || ((DynamicObjectCollection) v).size() == 0) {
            Map<String, Object> attMap = new HashMap<>(1);

            attachmentList.add(attMap);
            attachmentList = setBillProperty(attachmentList);

            List<AttachmentInfo> infos = new ArrayList<>(1);

            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
            attachmentInfo.setEntityNum((String) attMap.get(ENTITY_NUM));
            attachmentInfo.setAttKey((String) attMap.get(ATT_KEY));
            attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
            attachmentInfo.setClient((String) attMap.get("client"));
            attachmentInfo.setWriteMapping(false);

            infos.add(attachmentInfo);
            infos = managerService.beforeSendData(infos);
            packageAttachmentMapList(infos, attachmentList);
            return new DynamicObjectCollection();
        }

        // getAttObjs has already dropped rows without base data, rebuilt URLs of stored files and
        // translated status codes to names.
        DynamicObjectCollection attachmentObjs = getAttObjs((DynamicObjectCollection) v);

        // Both flags are read once per binding rather than for each attachment.
        boolean enableYzjPreview = enableYzjPreview();
        boolean isMobileView = this.getView() instanceof IMobileView;
        for (DynamicObject attachment : attachmentObjs) {
            Map<String, Object> attMap = new HashMap<>();
            // createtime is sent as epoch milliseconds.
            attMap.put("createtime", attachment.getDate("createtime").getTime());
            attMap.put(ATT_DESCRIPTION, attachment.get(ATT_DESCRIPTION));
            attMap.put(ATT_CREATOR, attachment.get(ATT_CREATOR));
            attMap.put(ATT_NAME, attachment.get(ATT_NAME));
            ILocaleString fileName = (ILocaleString) attachment.get(ATT_NAME);
            // 当前语言的名称为空时，取其他语言的名称
            if (fileName != null && StringUtils.isBlank(fileName.getItem(Lang.get().toString()))) {
                ILocaleString newString = new LocaleString();
                for (Iterator<String> iterator = fileName.values().iterator(); iterator
                        .hasNext();) {
                    newString.put(Lang.get().toString(), iterator.next());
                    attMap.put(ATT_NAME, newString);
                    break;
                }
            }
            String type = String.valueOf(attachment.get(ATT_TYPE));
            attMap.put(ATT_TYPE, type);
            attMap.put(ATT_SIZE, attachment.get(ATT_SIZE));
            Object previewUrl = attachment.get(ATT_PREVIEW_URL);
            // 如果没有预览路径且可预览 则生成预览路径
            if (StringUtils.isBlank(previewUrl) && this.getAttachmentModel().ablePreView(attMap)) {
                String previewUrlStr =
                        this.getAttachmentModel().getTempFilePreviewUrl(String.valueOf(attachment.get(ATT_URL)));
                if (isMobileView && StringUtils.isNotBlank(previewUrlStr) && (!previewUrlStr.contains("&kdedcba="))) {
                    previewUrl = EncreptSessionUtils.encryptSession(previewUrlStr);
                } else {
                    previewUrl = previewUrlStr;
                }
            }
            previewUrl = genPreviewUrl(enableYzjPreview, isMobileView, previewUrl);
            attMap.put(ATT_PREVIEW_URL, previewUrl);
            attMap.put(ATT_SIZE, attachment.get(ATT_SIZE));
            attMap.put(ATT_STATUS, attachment.get(ATT_STATUS));
            attMap.put(ATT_TEMPFILE, attachment.get(ATT_TEMPFILE));
            attMap.put(ATT_UID, attachment.get(ATT_UID));
            attMap.put(ATT_URL, attachment.get(ATT_URL));
            attMap.put("attPkId", attachment.getPkValue());
            // For grid fields, the entry row's primary key at the binding row index is attached so
            // AttachmentInfo can name the entry row; other fields send "".
            String billEntryPkId = isEntryGridField()
                    ? getModel().getEntryRowEntity(this.getEntryKey(), bctx.getRowIndex()).getPkValue().toString() : "";
            attMap.put(BILL_ENTRY_PKID, billEntryPkId);
            // 只有移动端才需要返回附件的md5值
            if (this.getView() instanceof IMobileView) {
                String url = (String) attMap.get(ATT_URL);
                try {
                    attMap.put(ATT_MD5, this.getAttMd5(url));
                } catch (IOException e) {
                    log.error("获取文件MD5值失败 ： " + url);
                }
            }
            attachmentList.add(attMap);
        }
        // The maps receive bill context and go to beforeSendData. packageAttachmentMapList then
        // copies each returned info's button flags into the map at the same index.
        if (attachmentList.size() > 0) {
            attachmentList = setBillProperty(attachmentList);
            List<AttachmentInfo> infos = packageAttachmentInfoList(attachmentList);
            infos = managerService.beforeSendData(infos);
            attachmentList = packageAttachmentMapList(infos, attachmentList);
        }

        log.info("kd.bos.form.field.AttachmentEdit.getBindingValue --- "
                + SerializationUtils.toJsonString(attachmentList));
        return attachmentList;
    }

    /**
     * 根据系统配置参数中云之家预览是否启用，来决定是否追加&isMobClient=true参数，以说明是移动端预览调用
     *
     * @param enableYzjPrevier
     * @param mobileView
     * @param url
     * @return Object
     */
    private Object genPreviewUrl(boolean enableYzjPrevier, boolean mobileView, Object url) {
        // The flag is appended with "&", so it relies on the URL already having a query string.
        // Blank URLs, a disabled setting or non-mobile views leave the URL unchanged.
        if (StringUtils.isNotBlank(url) && enableYzjPrevier && mobileView) {
            return url + "&isMobClient=true";
        }
        return url;
    }

    private boolean enableYzjPreview() {
        // Reads "yzjpreview" from the attachment settings. A missing value becomes "null" and
        // parses as false.
        IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
        Map<String, Object> setting = service.getAttSetting();
        return Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview")));
    }

    private boolean isEntryGridField() {
        boolean result = false;
        if (StringUtils.isNotBlank(getEntryKey())) {
            // CardEntry is tested before EntryGrid because openEntryUploadView treats a card entry
            // as an EntryGrid instance. Card entries and fields without an entry key both give
            // false.
            if (getView().getControl(getEntryKey()) instanceof CardEntry) {
                result = false;
            } else if (getView().getControl(getEntryKey()) instanceof EntryGrid) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 为给定的附件添加描述信息，并更新附件实体 <br>
     * 通过附件在附件实体中唯一标识uid来确保描述修改的附件是正确的 <br>
     *
     * @param uid         附件的标识
     * @param description 描述
     */
    public void mark(String uid, String description) {

        // The loaded bd_attachment objects get the new description first, so the AttachmentInfo
        // built for the hooks already carries it.
        Map<Object, DynamicObject> markMap = this.getAttCreatorByUids(Collections.singletonList(uid));
        LocaleString descriptionL = new LocaleString(description);
        List<DynamicObject> markList = new ArrayList<>(10);
        for (Object o : markMap.keySet()) {
            DynamicObject dynamicObject = markMap.get(o);
            dynamicObject.set(ATT_DESCRIPTION, descriptionL);
            markList.add(dynamicObject);
        }
        IAttachmentManagerService managerService =
                (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<AttachmentInfo> infos = packageDynAttachmentInfoList(markList);
        Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Mark);
        boolean enable = (boolean) result.get("enable");
        // A veto from the manager shows its message and leaves both the model and stored data
        // unchanged; listeners are not called.
        if (!enable) {
            this.getView().showErrorNotification((String) result.get("cancleMsg"));
            return;
        }

        // Listeners run only after the manager allows the change, and before the field and stored
        // attachment are updated.
        AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
        // 描述事件监听
        for (AttachmentMarkListener l : markListeners) {
            l.mark(evt);
        }
        // 更改界面和附件实体的描述
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(this.key);
        // Every field row whose base data uid matches gets the description in the model and is
        // persisted through the attachment model. The field view is then refreshed and the after
        // hook runs.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject attObj = (DynamicObject) dynamicObject.get("fbasedataid");
            if (uid.equals(attObj.getString(ATT_UID))) {
                attObj.set(ATT_DESCRIPTION, descriptionL);
                this.getAttachmentModel().mark(uid, descriptionL);
            }
        }

        this.getView().updateView(this.getFieldKey());
        // 修改描述后触发
        managerService.afterDoOperation(infos, AttachmentOpType.Mark);
    }

    /**
     * 为给定的附件修改名称,并更新附件实体 <br>
     * 通过附件在附件实体中唯一标识uid来确保名称修改的附件是正确的，不允许修改后缀 <br>
     *
     * @param uid  附件的标识
     * @param name 新名称
     */
    @SuppressWarnings("rawtypes")
    public void rename(String uid, String name) {
        // Names without a dot are ignored entirely, with no message.
        if (name.contains(".")) {

            // Symbols reported by the model produce a tip listing them. The SPECIAL_SYMBOLARRAY
            // check below rejects silently.
            String speSymbol = this.getAttachmentModel().checkSpeSymbol(name);
            if (StringUtils.isNotBlank(speSymbol)) {
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。",
                                "AttachmentAction_15", "bos_webactions", new Object[0]), speSymbol));
                return;
            }

            // Split at the last dot, and only the base is trimmed. Example: "  report .pdf" gives
            // ext "pdf" and base "report".
            String ext = name.substring(name.lastIndexOf('.') + 1);
            String fileName = name.substring(0, name.lastIndexOf('.'));
            fileName = fileName.trim();
            // 不能作为附件名的特殊字符
            for (String symbol : SPECIAL_SYMBOLARRAY) {
                // 包含不能作为文件名的字符
                if (fileName.contains(symbol)) {
                    return;
                }
            }
            // 附件名为空时不能使用
            if (StringUtils.isBlank(fileName)) {
                return;
            }
            // 附件名长度超过255位时截断
            if (name.length() > 255) {
                fileName = fileName.substring(0, 255 - ext.length() - 1);
                name = fileName + "." + ext;
            }
            Map<Object, DynamicObject> nameMap = this.getAttCreatorByUids(Collections.singletonList(uid));
            LocaleString nameL = new LocaleString(name);
            List<DynamicObject> nameList = new ArrayList<>(10);
            for (Object o : nameMap.keySet()) {
                DynamicObject dynamicObject = nameMap.get(o);
                dynamicObject.set(ATT_NAME, nameL);
                // 不能更改名称的后缀
                String oldExt = "." + dynamicObject.get(ATT_TYPE);
                // The new name must end with "." plus the stored type, compared case-sensitively.
                // Example: stored type "pdf" rejects "a.PDF"; a mismatch returns before any hook
                // runs.
                if (!name.endsWith(oldExt)) {
                    return;
                }
                nameList.add(dynamicObject);
            }
            IAttachmentManagerService managerService =
                    (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
            List<AttachmentInfo> infos = packageDynAttachmentInfoList(nameList);
            // A veto from the manager shows its message, and neither the model nor the stored
            // attachment is renamed.
            Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Rename);
            boolean enable = (boolean) result.get("enable");
            if (!enable) {
                this.getView().showErrorNotification((String) result.get("cancleMsg"));
                return;
            }
            // 更改界面和附件实体名称
            DynamicObjectCollection dynamicObjectCollection =
                    (DynamicObjectCollection) getModel().getValue(this.getFieldKey());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject attObj = (DynamicObject) dynamicObject.get("fbasedataid");
                if (uid.equals(attObj.getString(ATT_UID))) {
                    attObj.set(ATT_NAME, nameL);
                    this.getAttachmentModel().rename(uid, name);
                }
            }

            // Inside the entry upload view a page-cache flag records the change.
            if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
                this.getView().getPageCache().put(ISCHANGED, "true");
            }

            // If refreshing just the field fails, the error is logged and the whole view is
            // refreshed instead.
            try {
                this.getView().updateView(this.getFieldKey());
            } catch (Exception e) {
                log.error(e);
                this.getView().updateView();
            }
            // 改名称操作后触发
            managerService.afterDoOperation(infos, AttachmentOpType.Rename);

        }
    }

    /**
     * 将附件实体转换为界面显示的数据源 <br>
     * 分录附件界面中跳过未上传成功的附件，正式文件生成下载和预览路径，并把状态编码转换为状态名称
     *
     * @param objs
     * @return DynamicObjectCollection 刷新界面时的数据源
     */
    private DynamicObjectCollection getAttObjs(DynamicObjectCollection objs) {// NOSONAR
        DynamicObjectCollection returnObjs = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            DynamicObject attObj = (DynamicObject) obj.get("fbasedataid");
            // Rows whose base data reference is empty are skipped.
            if (attObj == null) {
                continue;
            }
            // Inside the entry upload view only successful attachments are shown, whether stored
            // as "B" or already as "success". Elsewhere every status passes.
            boolean entryUploadNotSuccess = (!ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS)))
                    && (!ATT_SUCCESS.equals(attObj.get(ATT_STATUS)))
                    && ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId());
            if (entryUploadNotSuccess) {
                continue;
            }
            // For URLs with "path=", the part after it is URL-decoded and cut at the first "&".
            // Example: "...download.do?path=%2Fa%2Fb.pdf&x=1" gives "/a/b.pdf". Other URLs are
            // used whole.
            String path = attObj.getString(ATT_URL);
            if (path.contains("path=")) {
                path = StringUtils.substringAfter(path, "path=");
                path = URLDecoder.decode(path);
                if (path.contains("&")) {
                    path = StringUtils.substringBefore(path, "&");
                }
            }
            String type = attObj.getString(ATT_TYPE);
            int tempfile = attObj.getInt(ATT_TEMPFILE);
            // 更改url地址
            if (tempfile == ATT_OFFICIAL) {
                String url = null;
                try {
                    url = URLEncoder.encode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    this.getView()
                            .showErrorNotification(
                                    ResManager
                                            .loadKDString("URL编码失败", "AttachmentEdit_0", "bos-form-core", new Object[0])
                                            + e.getMessage());
                }
                boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
                        && !(this.getView() instanceof IMobileView)
                        && (!(ATT_FIELD_MOB.equals(this.getView().getEntityId()))
                                || !(this.getView().getParentView() instanceof IMobileView));
                String attUrl = isWeb ? UrlService.getAttachmentFullUrl(url)
                        : EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
                // The URL, preview URL and status name are set on the model's own base data
                // object, so later reads of that object see the rewritten values.
                attObj.set(ATT_URL, attUrl);
                Map<String, Object> attMap = new HashMap<>(16);
                attMap.put(ATT_SIZE, attObj.getLong(ATT_SIZE));
                // 附件可预览创建预览路径将附件路径download.do修改为preview.do
                attMap.put(ATT_TYPE, type);
                // The size and type map is all the model uses here to decide whether the file can
                // be previewed.
                if (this.getAttachmentModel().ablePreView(attMap)) {
                    attObj.set(ATT_PREVIEW_URL,
                            (attUrl).replace(DOWNLOAD_DO, PREVIEW_DO));
                }
            }
            // 附件状态编码：A上传中、B成功、C失败、D取消，转换为状态名称
            if (ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_SUCCESS);
            } else if (ATT_UPLOADING_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_UPLOADING);
            } else if (ATT_ERROR_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_ERROR);
            } else if (ATT_CANCEL_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_CANCEL);
            }
            // The clone, not attObj, receives the display values: the creator user's name in place
            // of the user object and a guaranteed description.
            DynamicObject attclone = (DynamicObject) OrmUtils.clone(attObj, false, false);
            DynamicObject userinfo = attObj.getDynamicObject(ATT_CREATOR);
            if (userinfo != null) {
                attclone.set(ATT_CREATOR,
                        userinfo.getLocaleString(ATT_NAME));
            } else {
                attclone.set(ATT_CREATOR, new Locale(""));
            }
            attclone.set(ATT_DESCRIPTION,
                    attObj.getLocaleString(ATT_DESCRIPTION) != null
                            ? attObj.getLocaleString(ATT_DESCRIPTION)
                            : new Locale(""));
            returnObjs.add(attclone);
        }

        return returnObjs;
    }

    /**
     * 保存附件
     *
     * @param attachs
     * @return List<DynamicObject>
     */
    private List<DynamicObject> saveTempAttachments(List<Map<String, Object>> attachs) {
        // Saves the given maps through the attachment model for this page and entity. The returned
        // objects supply the uid and primary key used by getCacheAttachIds.
        return this.getAttachmentModel().saveAttachments(getModel(), this.getView().getPageId(),
                getModel().getDataEntityType().getName(), attachs);
    }

    /**
     * 判断属性是否处于分录中
     *
     * @param property
     * @return boolean
     */
    protected boolean isEntryProperty(IDataEntityProperty property) {
        // True only when the property's parent type is an entry; header properties give false.
        IDataEntityType propParentType = property.getParent();
        return propParentType instanceof EntryType;
    }

    /**
     * 获取当前分录的行索引
     *
     * @return int
     */
    private int getCurrentRowIndex() {
        // -1 means "not in an entry". Otherwise this is the entry's current row as kept by the
        // model.
        int rowIndex = -1;
        if (isEntryProperty(this.getProperty())) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
        }
        return rowIndex;
    }


    /**
     * 获取附件基础数据对应的业务对象集合
     *
     * @param uids 文件id
     * @return Map<Object,DynamicObject> key : id(附件基础数据本身id) , value : DynamicObject业务对象
     */
    private Map<Object, DynamicObject> getAttCreatorByUids(List<String> uids) {
        // Ids are queried from bd_attachment by uid, then the entities are loaded through the
        // business data cache. The map is keyed by attachment id, not by uid, and uids matching
        // nothing are simply absent.
        QFilter[] filters = {new QFilter(ATT_UID, "in", uids)};
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bd_attachment");
        List<Object> idList = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", type.getName(), "id",
                filters, null, -1, WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }
        return BusinessDataReader.loadFromCache(idList.toArray(), type);
    }

    /**
     * 附件操作统计
     *
     * @param args 包含operationType（操作类型）和uid（附件uid列表）
     */
    @SuppressWarnings("unchecked")
    public void attachOperationCount(Map<String, Object> args) {
        String operationType = (String) args.get("operationType");
        List<String> uids = (List<String>) args.get(ATT_UID);

        Map<Object, DynamicObject> targetAttachments = getAttCreatorByUids(uids);

        // Only "preview" switches the hook type to PreView. Every other value, including unknown
        // ones, is reported as Download.
        AttachmentOpType attachmentOpType = AttachmentOpType.Download;
        switch (operationType) {
            case "preview":
                attachmentOpType = AttachmentOpType.PreView;
                break;
        }

        List<DynamicObject> opList = new ArrayList<>(10);
        for (Object o : targetAttachments.keySet()) {
            DynamicObject dynamicObject = targetAttachments.get(o);
            opList.add(dynamicObject);
        }

        IAttachmentManagerService managerService =
                (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<AttachmentInfo> infos = packageDynAttachmentInfoList(opList);
        // Download listeners fire for any operation type containing "download", preview listeners
        // only for exactly "preview". Other values fire no listener but still reach the after
        // hook.
        if (operationType.contains("download")) {
            AttachmentDownLoadEvent evt = new AttachmentDownLoadEvent(this, targetAttachments);
            for (AttachmentDownloadListener l : downloadListener) {
                l.attachmentAfterDownload(evt);
            }
        } else if ("preview".equals(operationType)) {
            AttachmentPreviewEvent evt = new AttachmentPreviewEvent(this, targetAttachments);
            for (AttachmentPreviewListener l : previewListener) {
                l.attachmentAfterPreview(evt);
            }
        }
        managerService.afterDoOperation(infos, attachmentOpType);

    }

    private List<AttachmentInfo> packageAttachmentInfoList(List<Map<String, Object>> attachs) {

        // One timestamp is shared by every info in the batch as create and modify time.
        List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
        Date now = new Date();
        RequestContext rc = RequestContext.get();

        for (int i = 0; i < attachs.size(); i++) {

            Map<String, Object> attMap = attachs.get(i);

            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
            attachmentInfo.setAttKey((String) attMap.get(ATT_KEY));
            attachmentInfo.setEntityNum((String) attMap.get(ENTITY_NUM));
            attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
            // attPkId is present only on maps built by getBindingValue; maps posted by the client
            // give null here.
            attachmentInfo.setAttPkId((Long) attMap.get("attPkId"));
            attachmentInfo.setExt((String) attMap.get(ATT_TYPE));
            Object name = attMap.get(ATT_NAME);
            attachmentInfo.setFileName(name == null ? "" : name.toString());
            // size must be present and numeric in text form, and the download URL must be present
            // for the preview URL derived from it.
            attachmentInfo.setFileSize(Long.parseLong(attMap.get(ATT_SIZE).toString()));
            attachmentInfo.setDownloadUrl((String) attMap.get(ATT_URL));
            attachmentInfo.setPreviewUrl(
                    attachmentInfo.getDownloadUrl().replace(DOWNLOAD_DO, PREVIEW_DO));
            // description: a multi-language text (stored attachments), a text (maps posted by the client) or absent.
            Object description = attMap.get(ATT_DESCRIPTION);
            attachmentInfo.setMark(description instanceof ILocaleString ? ((ILocaleString) description).getLocaleValue()
                    : description == null ? "" : description.toString());
            attachmentInfo.setCreateTime(now);
            // A client-supplied "uploadTime" in epoch milliseconds replaces the batch timestamp as
            // create time.
            if (attMap.containsKey("uploadTime")) {
                attachmentInfo.setCreateTime(new Date((Long) attMap.get("uploadTime")));
            }
            attachmentInfo.setCreateUserId(rc.getUserId());
            attachmentInfo.setModifyTime(now);
            attachmentInfo.setBillno((String) attMap.get(ATT_BILLNO));
            // The client type is recomputed with the same rule as setBillProperty, not read from
            // the map's "client" entry.
            boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
                    && !(this.getView() instanceof IMobileView)
                    && (!(ATT_FIELD_MOB.equals(this.getView().getEntityId()))
                            || !(this.getView().getParentView() instanceof IMobileView));
            attachmentInfo.setClient(isWeb ? "web" : "mobile");
            attachmentInfo.setAppId((String) attMap.get(APPID));
            attachmentInfo.setFieldType(FieldType.AttachmentEdit);
            attachmentInfo.setFieldKey((String) attMap.get(ATT_KEY));
            attachmentInfo.setBillEntryPkId((String) attMap.get(BILL_ENTRY_PKID));
            resultList.add(attachmentInfo);
        }
        return resultList;
    }


    private List<AttachmentInfo> packageDynAttachmentInfoList(List<DynamicObject> attachs) {

        // Builds infos from stored entities. The bill context is worked out again for each entity
        // with the same rules as setBillProperty, without the app id.
        List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());

        Date today = new Date();

        for (int i = 0; i < attachs.size(); i++) {

            // 附件原始数据
            DynamicObject attObj = attachs.get(i);
            String entityNum = "";
            String billPkId = "";
            String attKey = "";
            String billno = "";
            String entityId = this.getView().getEntityId();
            if (!ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityId) && !ATT_FIELD_MOB.equals(entityId)) {
                entityNum = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName()).getEntityTypeId();
                Object pkValue = getModel().getDataEntity().getPkValue();
                billPkId = pkValue == null ? "" : pkValue.toString();
                MainEntityType dataEntityType = getModel().getDataEntityType();
                if (dataEntityType instanceof BillEntityType) {
                    if (StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                        billno = getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
                    }
                    
                }
                attKey = getKey();
            } else {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
                billPkId = (String) formShowParameter.getCustomParam(BILL_PK_ID);
                attKey = (String) formShowParameter.getCustomParam(ATT_KEY);
                billno = (String) formShowParameter.getCustomParam(ATT_BILLNO);
            }
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
            attachmentInfo.setAttKey(attKey);
            // Name and description are read as plain strings from the entity, and the preview URL
            // is derived from the download URL.
            attachmentInfo.setAttPkId(attObj.getLong("id"));
            attachmentInfo.setEntityNum(entityNum);
            attachmentInfo.setBillPkId(billPkId);
            attachmentInfo.setBillno(billno);
            attachmentInfo.setExt(attObj.getString(ATT_TYPE));
            attachmentInfo.setFileName(attObj.getString(ATT_NAME));
            attachmentInfo.setFileSize(attObj.getLong(ATT_SIZE));
            attachmentInfo.setDownloadUrl(attObj.getString(ATT_URL));
            attachmentInfo.setPreviewUrl(
                    attachmentInfo.getDownloadUrl().replace(DOWNLOAD_DO, PREVIEW_DO));
            attachmentInfo.setMark(attObj.getString(ATT_DESCRIPTION));
            attachmentInfo.setCreateTime(today);
            attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
            attachmentInfo.setModifyTime(today);
            boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
                    && !(this.getView() instanceof IMobileView)
                    && (!(ATT_FIELD_MOB.equals(this.getView().getEntityId()))
                            || !(this.getView().getParentView() instanceof IMobileView));
            attachmentInfo.setClient(isWeb ? "web" : "mobile");
            resultList.add(attachmentInfo);
        }
        return resultList;

    }

    /**
     * 把附件信息中的按钮可见性写回附件数据，并按附件信息设置控件的可见性和可用性
     *
     * @param attachmentInfoList
     * @param data
     */
    private List<Map<String, Object>> packageAttachmentMapList(List<AttachmentInfo> attachmentInfoList, // NOSONAR
            List<Map<String, Object>> data) {

        // The control-level flags start true and can only flip to false, so a single hidden or
        // disabled info hides or disables the whole control for this binding.
        boolean visible = true;
        boolean enable = true;
        for (int i = 0; i < attachmentInfoList.size(); i++) {

            AttachmentInfo attachmentInfo = attachmentInfoList.get(i);
            // Button flags are copied only when the lists line up index for index. The "visible"
            // value joins preview, download, delete and rename as 1 or 0; for example, preview and
            // download allowed gives "1100".
            if (data != null && data.size() == attachmentInfoList.size()) {
                Map<String, Object> attachmentMap = data.get(i);
                String visiablePreview = attachmentInfo.isVisiablePreview() ? "1" : "0";
                String visiableDownload = attachmentInfo.isVisiableDownload() ? "1" : "0";
                String visiableDelete = attachmentInfo.isVisiableDelete() ? "1" : "0";
                String visiableRename = attachmentInfo.isVisiableRename() ? "1" : "0";
                attachmentMap.put("visible", visiablePreview + visiableDownload + visiableDelete + visiableRename);
                attachmentMap.put("hiddenBtn", attachmentInfo.getHiddenBtn());
            }
            // The control is hidden once, for the first info that is not visible. Inside the entry
            // upload view the "attachmentfield" control is targeted, elsewhere the info's
            // attachment key.
            if (visible && (!attachmentInfo.isVisible())) {
                visible = false;
                if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
                    // 分录界面，单独处理
                    this.getView().setVisible(visible, new String[] {"attachmentfield"});
                } else {
                    this.getView().setVisible(visible, new String[] {attachmentInfo.getAttKey()});
                }
            }
            // The control is disabled the same way, once, for the first info that is not enabled.
            if (enable && (!attachmentInfo.isEnable())) {
                enable = false;
                if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
                    // 分录界面，单独处理
                    this.getView().setEnable(enable, new String[] {"attachmentfield"});
                } else {
                    this.getView().setEnable(enable, new String[] {attachmentInfo.getAttKey()});
                }
            }
        }
        return data;
    }

    private String getAttMd5(String url) throws IOException {
        // Temporary files are read from the temp file cache by their full URL. Stored files are
        // read from the attachment file service using the decoded "path" parameter; each stream is
        // closed after hashing.
        if (url.contains("tempfile/download.do?configKey")) {
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                return DigestUtils.md5Hex(in);
            }
        } else {
            String path = UrlUtil.getParam(url, "path");
            path = URLDecoder.decode(path, "utf-8");
            if (StringUtils.isNotBlank(path)) {
                // Leading double slashes are collapsed until one remains. Example: "///a" becomes
                // "//a", then "/a".
                while (path.startsWith("//")) {
                    path = path.replace("//", "/");
                }
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                    return DigestUtils.md5Hex(in);
                }
            } else {
                // A blank path is logged with the URL and raised as a business exception, which
                // getBindingValue does not catch.
                log.error("kd.bos.form.field.AttachmentEdit.getAttMd5 path is blank -- path = " + path
                        + " --- ,url = " + url);
                throw new KDBizException("kd.bos.form.field.AttachmentEdit.getAttMd5 path is blank");
            }
        }
    }

}
