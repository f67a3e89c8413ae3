/*
 * Server-side attachment panel control that handles uploads, removals, renames, marks, and
 * download or preview counts for one form, and keeps the client widget in step. Attachments travel
 * as maps keyed by uid, url, name and similar keys. They are converted to AttachmentInfo objects
 * before the attachment manager service is notified. Remove, mark and rename first let that
 * service veto the operation, then run listeners, then update the store, then call a client
 * method, and finally report the result back to the service. Attachments of an unsaved form live
 * only in a per-page JSON cache, under each panel's key. Saved ones are read and changed through
 * the lazily created IAttachmentModel. A second page-cache list holds the uids still uploading
 * between beforeUpload and uploadResult.
 */
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.TipsSupport;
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
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Listeners are added through the add methods and run in the order they were registered. The
 * instance itself holds only configuration: the count field, the default collapse flag and the
 * entity id. The attachment lists themselves are kept in the page cache or in the attachment
 * model.
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.control.AttachmentPanel")
@SdkPublic
public class AttachmentPanel extends TipsSupport implements IAttachmentPanel{
	
	private static final Log log = LogFactory.getLog(AttachmentPanel.class);
	
	/**
	 * Keys of the attachment maps exchanged with the client. uid identifies an attachment across
	 * calls, url is its download address, and status is compared against the success and uploading
	 * values in uploadResult.
	 */
	private static final String ATT_UID = "uid";
	
	private static final String ATT_URL = "url";
	
	private static final String ATT_STATUS = "status";
	
	private static final String ATT_SUCCESS= "success";
	
	private static final String ATT_UPLOADING= "uploading";
	
	private static final String ATT_MSG = "msg";
	
	private static final String ATT_MD5 = "md5";
	
	/**
	 * Boolean entry in the reply sent to the client's beforeRemove method, telling it whether the
	 * removal may proceed.
	 */
	private static final String CAN_REMOVE = "canRemove";
	
	/**
	 * Name under which ServiceFactory resolves the IAttachmentManagerService that receives the
	 * before and after operation notifications.
	 */
	private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";
	
	private static final String ENTITY_NUM = "entityNum";// 表单entityTypeId
	
	private static final String APPID = "appid";
	
	/**
	 * Prefix of the page-cache entry holding unsaved attachments. The page id is appended, and the
	 * JSON value maps each panel key to that panel's list of attachment maps.
	 */
	private static final String TAMP_ATT_CACHE = "TampAttCache";
	
	private static final String BILL_PK_ID = "billPkId";
	
	private static final String ATT_BILLNO = "billno";
	
	private static final String PREVIEWURL = "previewurl";
	
	private static final String DESCRIPTION = "description";
	
	private static final String NAME = "name";
	
	/**
	 *  文件名不支持的特殊字符
	 */
	private static final String[] SPECIAL_SYMBOLARRAY = "/,\\,*,\",?,:,<,>,|,..\\,../".split(",");

	/**
	 * Prefix of distributed-cache keys from which setLocalId reads a localId; the temp file id
	 * taken from the upload url is appended.
	 */
	private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";

	/**
	 * Static distributed cache shared by all instances. uploadResult writes temp-file check
	 * entries to it and setLocalId reads local ids from it.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	
	/**
	 * 上传事件类型监听
	 */
	@KSMethod
	public void addUploadListener(UploadListener listener){
		this.uploadListeners.add(listener);
	}
	
	/**
	 * 下载事件类型监听
	 */
	@KSMethod
	public void addDownloadListener(AttachmentDownloadListener listener){
		this.downloadListener.add(listener);
	}
	
	/**
	 * 预览事件类型监听
	 */
	@KSMethod
	public void addPreviewListener(AttachmentPreviewListener listener){
		this.previewListener.add(listener);
	}
	
	/**
	 * 删除之前事件监听
	 */
	@KSMethod
	public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener){
		this.beforeRemoveListeners.add(listener);
	}
	
	/**
	 * 添加标记事件监听
	 */
	@KSMethod
	public void addMarkListener(AttachmentMarkListener listener) {
		this.markListeners.add(listener);
	}
	
	/**
	 * 添加操作按钮点击事件监听
	 */
	@KSMethod
	public void addOperaClickListener(AttachmentOperaClickListener listener) {
		this.operaClickListener.add(listener);
	}
	
	/**
	 * Created on first use by getAttachmentModel; go through that getter, because this field
	 * starts null.
	 */
	private IAttachmentModel attachmentModel;

	/**
	 * upload calls upload and afterUpload on these listeners, and remove calls remove and
	 * afterRemove. Each call receives the same event, and a cancel set on it stops the operation.
	 */
	protected List<UploadListener> uploadListeners = new ArrayList<UploadListener>();
	
	protected List<AttachmentDownloadListener> downloadListener = new ArrayList<AttachmentDownloadListener>();
	
	protected List<AttachmentPreviewListener> previewListener = new ArrayList<AttachmentPreviewListener>();
	
	protected List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList<BeforeAttachmentRemoveListener>();
	
	protected List<AttachmentMarkListener> markListeners = new ArrayList<AttachmentMarkListener>();
	
	protected List<AttachmentOperaClickListener> operaClickListener = new ArrayList<AttachmentOperaClickListener>();
	
	/**
	 * Name of a model field that receives the current attachment count; when blank, no count is
	 * written anywhere.
	 */
	private String attachmentCountField;
	/**
	 * Read by bindData(BindingContext), which collapses the panel only when this is true and there
	 * are no attachments.
	 */
	private boolean defaultCollapse;
	/**
	 * Passed to the attachment model's getData and remove, and stored in the page cache under
	 * AttEntityId plus the control key on each upload.
	 */
	private String entityId;
	
	/**
	 * Adds the uids of attachments the client has started uploading to the page-cache list keyed
	 * UploadingAtt plus the page id. It merges with any list already there, and a uid already
	 * present is not added twice. uploadResult and removeCacheUploadingAttachs later take uids
	 * out. Null or empty input leaves the cache untouched.
	 */
	public void beforeUpload(List<Map<String,Object>> attachs){
		
		if (CollectionUtils.isEmpty(attachs)) {
			return;
		}
		String cacheKey = "UploadingAtt" + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		List<String> uploadingAttList;
		
		if(uploadingAttJson != null){
			uploadingAttList = (List<String>)SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
		}else{
			uploadingAttList = new ArrayList<String>(attachs.size());
		}
		
		for(Map<String,Object> attach:attachs){
			//缓存中不存在才新添加
			if(! uploadingAttList.contains(attach.get(AttachmentPanel.ATT_UID))){
				uploadingAttList.add((String)attach.get(AttachmentPanel.ATT_UID));
			}
		}
		cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
	}
	
	/**
	 * Takes finished uids out of the uploading list: any status other than uploading counts as
	 * finished. When no uploading list exists in the cache, the method does nothing, including the
	 * temp-file registration below.
	 */
	public void uploadResult(List<Map<String,Object>> attachs){
		log.info("kd.bos.form.control.AttachmentPanel.uploadResult attachs : " + SerializationUtils.toJsonString(attachs));
		String cacheKey = "UploadingAtt" + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		if(uploadingAttJson != null){
			List<String> uploadingAttList = (List<String>)SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
			for(Map<String,Object> attach:attachs){
				//不是上传中状态的才移除
				if(! AttachmentPanel.ATT_UPLOADING.equals(attach.get(AttachmentPanel.ATT_STATUS))){
					uploadingAttList.remove(attach.get(AttachmentPanel.ATT_UID));
				}
				// A successful upload that is still a temp file has its id registered in the
				// distributed cache for 7200 seconds, that is two hours, along with the entity
				// number and app id. This reads the url and entityNum keys, so the map must
				// already have been stamped by upload.
				if(AttachmentPanel.ATT_SUCCESS.equals(attach.get(AttachmentPanel.ATT_STATUS)) && attach.get(AttachmentPanel.ATT_URL).toString().contains("tempfile/download.do?configKey")){
					String url = (String) attach.get(ATT_URL);
					// The temp file id is the url's id parameter, and it becomes the suffix of the
					// TempFileCheckId key.
					String tempFileId = UrlUtil.getParam(url,"id" );
		            Map<String,Object> refEntitiyMap = new HashMap<>(2);
		            refEntitiyMap.put("entityNum",attach.get("entityNum").toString());
		            refEntitiyMap.put("appId", getView().getFormShowParameter().getServiceAppId());
		            redisCache.put("TempFileCheckId:" + tempFileId,SerializationUtils.toJsonString(refEntitiyMap),7200 );
				}
			}
			// An emptied list removes the key entirely, so the next beforeUpload starts a fresh
			// list instead of deserialising an empty one.
			if(uploadingAttList.size() == 0){
				cache.remove(cacheKey);
			}else{
				cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
			}
		}
	}

	/**
	 * Upload steps, in order. Stamp each map with the form context. Wrap the maps as
	 * AttachmentInfo objects. Let upload listeners cancel. Merge the maps into the page cache and
	 * refresh the count field. Add type, preview url and, on mobile, MD5. Push the maps to the
	 * client. Notify the manager service. Run afterUpload. Finally clear the uploading uids
	 * through uploadResult.
	 */
	public void upload(List<Map<String, Object>> attachs) {
		log.info("kd.bos.form.control.AttachmentPanel.upload attachs : " + SerializationUtils.toJsonString(attachs));
		UploadEvent evt = new UploadEvent(this, attachs.toArray(), getKey());
		
		IAttachmentManagerService managerService = ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		for (Map<String, Object> attach : attachs) {
			// The entity type id comes from the form's cached configuration, looked up by the data
			// entity type name; the lookup is repeated for each map.
			FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
			String entityNum = formConfig.getEntityTypeId();
			
			attach.put(ENTITY_NUM, entityNum);
			
			Object pkValue = getModel().getDataEntity().getPkValue();
			// An unsaved entity with a null primary key value sends an empty string rather than
			// null.
			attach.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
			
			String billno = "";
			MainEntityType dataEntityType = getModel().getDataEntityType();
			// The bill number is read only when the entity is a bill type with a bill-number field
			// configured; in every other case it stays an empty string.
			if (dataEntityType instanceof BillEntityType &&
					StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())) {
				billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
			}
			attach.put(ATT_BILLNO, billno);			
			
			// The client is marked mobile when either the request reports a mobile client or the
			// view is an IMobileView; otherwise it is web.
			boolean isWeb = !"mobile".equals(RequestContext.get().getClient())&&(!(getView() instanceof IMobileView));
			attach.put("client", isWeb ? "web" : "mobile");
			
			String url = (String)attach.get(ATT_URL);
			// Everything after the first "id=" is used as the temp file id. For example,
			// "x?id=abc" splits into "x?" and "abc", so "abc" is looked up. A url without "id="
			// gives one piece and is skipped.
			String[] split = url.split("id=");
			if (split.length >= 2) {
				setLocalId(attach, split[1]);
			}
		}

		//在触发上传事件前先包装
		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		
		// Listeners receive the event built from the raw maps. The AttachmentInfo list was built
		// just before this, ahead of the type and createdate stamps below, so its ext is filled
		// only when the client itself sent type.
		for(UploadListener l:uploadListeners){
			l.upload(evt);
		}
		
		// On cancel, the uids are dropped from the uploading list and a tip is shown for 3000 ms,
		// using the listener's message when it is not blank. Nothing is pushed to the client, and
		// the manager service is not notified.
		if(evt.isCancel()){
			removeCacheUploadingAttachs(attachs);
			
			String cancelMsg = ResManager.loadKDString("系统不允许上传该文件，请联系管理员处理。", "AttachmentPanel_1", "bos-svc-metadata", new Object[0]);
			if(StringUtils.isNotBlank(evt.getCancelMsg())){
				cancelMsg = evt.getCancelMsg();
			}
			getView().showTipNotification(cancelMsg, 3000);
			return;
		}
		
		IDataModel model = this.getModel();
		// A form with a primary key decides the count by whether the entity is saved; a form
		// without one treats every upload as temporary.
		ISimpleProperty pKey = model.getDataEntityType().getPrimaryKey();
		if (pKey != null) {
			
			Object pkId = model.getDataEntity().get(pKey);
			IPageCache cache = getView().getService(IPageCache.class);
			String cacheJsonString = cache.get(TAMP_ATT_CACHE+getView().getPageId());
			// The existing page-cache JSON and the new maps go to the attachment model, which
			// returns the JSON to store back under the same key.
			cacheJsonString = this.getAttachmentModel().getCacheJsonString(getKey(), attachs, cacheJsonString);
			cache.put(TAMP_ATT_CACHE+getView().getPageId(), cacheJsonString);
			// Records this panel's entityId in the page cache under AttEntityId plus the control
			// key.
			cache.put("AttEntityId" + getKey(), getEntityId());
			List<Map<String, Object>> tempAtts = getAttPageCache();
			// An entity counts as saved when its Long key is above zero or its other key is not
			// blank. A key of 0L is unsaved, so the count is the temp list size. A key of 1001L
			// goes through getListData, which writes the count and then gets it written again
			// here.
			if (pkId instanceof Long ? (Long) pkId > 0 : StringUtils.isNotBlank(pkId)) {
				if (StringUtils.isNotBlank(attachmentCountField)) {
					getModel().setValue(attachmentCountField, getListData().size());
				}
			} else {
				if (StringUtils.isNotBlank(attachmentCountField)) {
					getModel().setValue(attachmentCountField, tempAtts.size());
				}
			}
		} else {
			// With no primary key, every attachment stays in the page cache, so the count is
			// always the size of the temp list.
			IPageCache cache = getView().getService(IPageCache.class);
			String cacheJsonString = cache.get(TAMP_ATT_CACHE+getView().getPageId());
			cacheJsonString = this.getAttachmentModel().getCacheJsonString(getKey(), attachs, cacheJsonString);
			cache.put(TAMP_ATT_CACHE+getView().getPageId(), cacheJsonString);
			cache.put("AttEntityId" + getKey(), getEntityId());
			List<Map<String, Object>> tempAtts = getAttPageCache();
			if (StringUtils.isNotBlank(attachmentCountField)) {
				getModel().setValue(attachmentCountField, tempAtts.size());
			}
			// Creation stamps are only added in this branch. createdate defaults to the current
			// epoch milliseconds and is replaced by the client's uploadTime when one was sent, and
			// creator is the current user name as a LocaleString.
			long time = new Date().getTime();
			LocaleString userName = new LocaleString(RequestContext.get().getUserName());
			for (Map<String, Object> att : attachs) {
				att.put("createdate", time);
				if (att.containsKey("uploadTime")) {
					att.put("createdate", att.get("uploadTime"));
				}
				
				att.put("creator", userName);
			}
		}

		// The preview setting is read once here, not once per attachment.
		boolean enableYzjPreview = enableYzjPreview();

		for(Map<String,Object> att:attachs){
			String fileName = String.valueOf(att.get(NAME));
			// A name without a dot gets no type, preview url or MD5, because continue skips the
			// rest of the loop body.
			if(fileName.lastIndexOf('.')<0) continue;
			// The extension is the text after the last dot, so "report.final.pdf" gives "pdf".
			String type = fileName.substring(fileName.lastIndexOf('.')+1);
			att.put("type", type);
			boolean ablePreView = getAttachmentModel().ablePreView(att);
			
			// A preview url is built only when the client did not supply one and the attachment
			// model reports the file as previewable.
			if(StringUtils.isBlank(att.get(PREVIEWURL))&&ablePreView){
				String url = getAttachmentModel().getTempFilePreviewUrl(String.valueOf(att.get(ATT_URL)));
				// On mobile, the url goes through EncreptSessionUtils.encryptSession unless it
				// already carries that marker parameter. After that, the mobile-client flag is
				// appended when the preview setting is on.
				if (getView() instanceof IMobileView && !String.valueOf(url).contains("&kdedcba=")) {
					url = EncreptSessionUtils.encryptSession(url);
				}
				if (enableYzjPreview && getView() instanceof IMobileView) {
					url = genYzjMobPreviewUrl(url);
				}
				att.put(PREVIEWURL, url);
			}
			// The MD5 is computed only for mobile views. A failure is only logged, so the
			// attachment is still sent, just without md5.
			if (getView() instanceof IMobileView) {
				try {
					String path = (String) att.get(AttachmentPanel.ATT_URL);
					att.put(ATT_MD5, getAttMd5(path));
				} catch (IOException e) {
					log.error("获取文件MD5值失败 ： "+att.get(ATT_URL));
				}
			}
		}


		// The client receives the same maps carrying every stamp added above, through its
		// addAttachment method.
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		log.info("kd.bos.form.control.AttachmentPanel.upload addAttachment --- " + SerializationUtils.toJsonString(attachs));
		clientViewProxy.invokeControlMethod(getKey(), "addAttachment", new Object[] { attachs });

		//触发afterDoOperation
		managerService.afterDoOperation(infos,AttachmentOpType.Upload);

		// afterUpload runs only after the client has been updated and the manager service
		// notified. uploadResult then uses the status values in these same maps.
		for(UploadListener l:uploadListeners){
			l.afterUpload(evt);
		}

		uploadResult(attachs);
	}

	/**
	 * Copies the localId stored under LOCAL_ID_KEY plus the temp file id into the map; when
	 * nothing is stored, the map is left unchanged.
	 */
	private void setLocalId(Map<String, Object> attach, String tempFileId) {
		String localId = (String) redisCache.get(LOCAL_ID_KEY + tempFileId);
		if (localId != null) {
			attach.put("localId", localId);
		}
	}

	/**
	 * Unlike uploadResult, removes every given uid whatever its status. With no cached list it
	 * starts empty, so it ends by removing the key.
	 */
	private void removeCacheUploadingAttachs(List<Map<String, Object>> attachs) {
		String cacheKey = "UploadingAtt" + getView().getPageId();
		List<String> uploadingAttList =  new ArrayList<String>();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		if(uploadingAttJson != null){
			uploadingAttList = (List<String>)SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
		}
		for(Map<String,Object> attach:attachs){
			uploadingAttList.remove(attach.get(AttachmentPanel.ATT_UID));
		}
		if(uploadingAttList.size() == 0){
			cache.remove(cacheKey);
		}else{
			cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
		}
		
	}
	
	/**
	 * 将附件数据包装为AttachmentInfo列表
	 */
	private List<AttachmentInfo> packageAttachmentInfoList(List<Map<String,Object>> attachs) {
		// Builds one AttachmentInfo per map in the same order, so index i of the result matches
		// attachs.get(i). packageAttachmentMapList relies on that order when it copies flags back
		// onto the maps.
		List<AttachmentInfo> resultList = new ArrayList<AttachmentInfo>(attachs.size()) ;
		Date now = new Date();
		RequestContext rc = RequestContext.get();
		for (int i = 0 ; i < attachs.size() ; i ++) {
			Map<String,Object> attMap = attachs.get(i);
			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
			attachmentInfo.setAttKey(this.getKey());
			FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
			String entityNum = formConfig.getEntityTypeId();
			String appId = formConfig.getAppId();
			// The entity number from the form configuration wins; the map's entityNum is used only
			// when the configuration yields null.
			attachmentInfo.setEntityNum(entityNum != null ? entityNum : (String)attMap.get(ENTITY_NUM));
			attachmentInfo.setBillPkId((String)attMap.get(BILL_PK_ID));
			// attPkId must be a Long or absent. size must be present, because its text is parsed
			// as a long.
			attachmentInfo.setAttPkId((Long)attMap.get("attPkId"));
			attachmentInfo.setExt((String)attMap.get("type"));
			attachmentInfo.setFileName((String)attMap.get(NAME));
			attachmentInfo.setFileSize(Long.parseLong(attMap.get("size").toString()));
			// 做非空验证	
			attachmentInfo.setDownloadUrl(attMap.get(ATT_URL) == null ? "":(String)attMap.get(ATT_URL));
			// The preview url is the download url with download.do replaced by preview.do, so
			// ".../download.do?path=x" becomes ".../preview.do?path=x".
			attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
			attachmentInfo.setMark(attMap.get(DESCRIPTION) == null ? "" : (String)attMap.get(DESCRIPTION));
			attachmentInfo.setAppId(appId);
			attachmentInfo.setFieldType(FieldType.AttachmentPanel);
			attachmentInfo.setFieldKey(this.getKey());
			// The time is taken from createdate, whether a Date or epoch milliseconds, and
			// uploadTime then overrides it. With createdate 1000L and uploadTime 2000L, 2000 ms is
			// used. A map with neither key keeps the time chosen for the previous map, because now
			// is declared outside the loop.
			if (attMap.containsKey("createdate")) {
				now = new Date();
				Object createdate = attMap.get("createdate");
				if (createdate instanceof Date) {
					now = (Date) createdate;
				}
				if (createdate instanceof Long) {
					now = new Date((Long)createdate);
				}
			}
			if (attMap.containsKey("uploadTime")) {
				now = new Date((Long)attMap.get("uploadTime"));
			}
			
			attachmentInfo.setCreateTime(now);
			// The creator is the current request user, and the modify time equals the create time.
			attachmentInfo.setCreateUserId(rc.getUserId());
			attachmentInfo.setModifyTime(now);
			
			String billno = "";
			MainEntityType dataEntityType = getModel().getDataEntityType();
			if (dataEntityType instanceof BillEntityType &&
					StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())) {
				billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
			}
			attachmentInfo.setBillno(billno);
			boolean isWeb = !"mobile".equals(RequestContext.get().getClient())&&(!(getView() instanceof IMobileView));
			attachmentInfo.setClient(isWeb ? "web" : "mobile");
			
			resultList.add(attachmentInfo);
		}
		return resultList;
	}
	
	private List<Map<String,Object>> packageAttachmentMapList(List<AttachmentInfo> attachmentInfoList,List<Map<String,Object>> data) {
		// Writes the service's per-attachment button flags onto the maps, but only when data is
		// non-null and the same size as the info list. Either way, the first info that is not
		// visible hides the control with its attKey, and the first that is not enabled disables
		// it; each call is made at most once. Returns the same data list.
		boolean visible = true;
		boolean enable = true;
		for (int i = 0 ; i < attachmentInfoList.size() ; i ++) {
			AttachmentInfo attachmentInfo = attachmentInfoList.get(i);
			if (data != null && data.size() == attachmentInfoList.size()) {
				
				Map<String,Object> attachmentMap = data.get(i);
				String visiablePreview = attachmentInfo.isVisiablePreview() ? "1" : "0";
				String visiableDownload = attachmentInfo.isVisiableDownload() ? "1" : "0";
				String visiableDelete = attachmentInfo.isVisiableDelete() ? "1" : "0";
				String visiableRename = attachmentInfo.isVisiableRename() ? "1" : "0";
				// The flags are packed in the order preview, download, delete, rename, so preview,
				// download and rename shown with delete hidden gives "1101".
				attachmentMap.put("visible", visiablePreview+visiableDownload+visiableDelete+visiableRename);
				attachmentMap.put("hiddenBtn", attachmentInfo.getHiddenBtn());
			}
			if(visible && !attachmentInfo.isVisible()){
				visible = false;
				getView().setVisible(visible, new String[]{attachmentInfo.getAttKey()});
			}
			if(enable && !attachmentInfo.isEnable()){
				enable = false;
				getView().setEnable(enable,new String[]{attachmentInfo.getAttKey()});
			}

		}

		return data;
	}

	public void beforeRemove(Map<String,Object> attach){
		// Lets listeners veto a removal the client asked about, then answers the client's
		// beforeRemove with canRemove and the uid. A message is added only when the removal is
		// cancelled and the listener's message is not blank. The actual removal happens later, in
		// remove.
		BeforeAttachmentRemoveEvent evt = new BeforeAttachmentRemoveEvent(this,attach);
		for(BeforeAttachmentRemoveListener l:beforeRemoveListeners){
			l.beforeAttachmentRemove(evt);
		}
		Map<String,Object> removeResult = new HashMap<String,Object>();
		if(evt.isCancel()){
			removeResult.put(CAN_REMOVE, Boolean.FALSE);
			removeResult.put(ATT_UID, attach.get(ATT_UID));
			if(StringUtils.isNotBlank(evt.getMsg())){
				removeResult.put(ATT_MSG, evt.getMsg());
			}
			clientViewProxy.invokeControlMethod(
					this.getKey(),
					"beforeRemove",
					new Object[] { removeResult });
		}else{
			removeResult.put(CAN_REMOVE, Boolean.TRUE);
			removeResult.put(ATT_UID, attach.get(ATT_UID));
			clientViewProxy.invokeControlMethod(
					this.getKey(),
					"beforeRemove",
					new Object[] { removeResult });
		}
		
	}
	
	/**
	 * 记录下载/预览次数
	 */
	public void attachOperationCount(Map<String,Object> args){
		// args carries operationType and, under uid, a list of uids. The matching attachments are
		// picked from getAttachmentData, so unsaved and saved attachments are both searched.
		String operationType = (String)args.get("operationType");
		List<String> uids = (List<String>)args.get(ATT_UID);
		List<Map<String,Object>> targetAttachments = new ArrayList<>();

		
		List<Map<String,Object>> atts = getAttachmentData();
		for(Map<String,Object> att : atts){
			if(uids.contains(att.get(ATT_UID))){
				targetAttachments.add(att);
			}
		}

		AttachmentOpType attachmentOpType = AttachmentOpType.Download;
		// Only "preview" maps to PreView. Any other value, including unknown ones, is reported to
		// the manager service as Download.
		switch (operationType){
			case "preview":
				attachmentOpType = AttachmentOpType.PreView;
				break;
			default:
				break;
		}
		IAttachmentManagerService managerService = ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<AttachmentInfo> infos = packageAttachmentInfoList(targetAttachments);
		// Any operation type containing "download" runs the download listeners. On non-mobile
		// views, each file's existence is then checked in the attachment file service.
		if(operationType.contains("download")){
			AttachmentDownLoadEvent evt = new AttachmentDownLoadEvent(this,targetAttachments);
			for(AttachmentDownloadListener l:downloadListener){
				l.attachmentAfterDownload(evt);
			}
			StringBuilder sb = new StringBuilder();
			if (!(getView() instanceof IMobileView)) {
				for(Map<String, Object> att : targetAttachments) {
					// The storage path is the URL-decoded text after "path=", so
					// "...?path=%2Fa%2Fb.pdf" is checked as "/a/b.pdf". A url without "path=" is
					// not checked.
					String[] urlArr = ((String) att.get("url")).split("path=");
					try {
						if(urlArr.length > 1 && !FileServiceFactory.getAttachmentFileService().exists(URLDecoder.decode(urlArr[1], "utf-8"))) {
							sb.append('[').append(att.get("name")).append(']');
						}
					} catch (Exception e) {
						// Any failure in the check, including decoding, is rethrown as a
						// storageFileNotExist KDException, and then afterDoOperation is not
						// reached.
						throw new KDException(BosErrorCode.storageFileNotExist, e.getMessage());
					}
				}
				// Missing names are joined as "[a.pdf][b.doc]" into a single tip.
				if(sb.length() > 0)
					getView().showTipNotification(ResManager.loadKDString(String.format("附件%s已不存在", sb.toString()), "AttachmentPanel_0", "bos-form-core", new Object[0]));
			}
		}else if("preview".equals(operationType)){
			AttachmentPreviewEvent evt = new AttachmentPreviewEvent(this,targetAttachments);
			for(AttachmentPreviewListener l:previewListener){
				l.attachmentAfterPreview(evt);
			}
		}
		managerService.afterDoOperation(infos,attachmentOpType);

	}
	
	public void remove(Map<String, Object> attach){
		// Removal steps, in order. Stamp the map with the form context. Let the manager service
		// veto. Let upload listeners cancel. Drop the attachment from the temp cache or from the
		// model. Refresh the count. Tell the client. Notify the service, then run afterRemove.
		IAttachmentManagerService managerService = ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		
		List<Map<String, Object>> attachs = new ArrayList<>();
		attachs.add(attach);
		for (Map<String, Object> attachMap : attachs) {
			String entityNum = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName()).getEntityTypeId();
			attachMap.put(ENTITY_NUM, entityNum);
			
			Object pkValue = getModel().getDataEntity().getPkValue();
			attach.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
			
			String billno = "";
			MainEntityType dataEntityType = getModel().getDataEntityType();
			if (dataEntityType instanceof BillEntityType &&
					StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())) {
				billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
			}
			attach.put(ATT_BILLNO, billno);
			
		}

		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		// The service result must hold a boolean under enable. When it is false, the message under
		// cancleMsg is shown as an error and nothing else happens.
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Remove);
		boolean enable = (boolean)result.get("enable");
		if(!enable){
			getView().showErrorNotification((String)result.get("cancleMsg"));
			return;
		}
		
		UploadEvent evt = new UploadEvent(AttachmentPanel.this, attach, getKey());
		for (UploadListener l : uploadListeners) {
			l.remove(evt);
		}

		// A listener cancel returns silently: the client keeps the attachment and the service is
		// not notified.
		if(evt.isCancel()){
			return;
		}
		
		IDataModel model = this.getModel();
		DynamicObject object = model.getDataEntity();
		Object pkId = object.getPkValue();
		boolean isTemp = false;
		List<Map<String, Object>> tempAtts = getAttPageCache();
		// Unsaved attachments are matched by uid. The match is removed from the list and its
		// temp-file cache entry, keyed by url, is dropped. The loop breaks right after the remove,
		// so iteration does not continue over the modified list.
		if (tempAtts != null) {
			for(Map<String, Object> tempAtt:tempAtts){
				if(attach.get(ATT_UID).equals(tempAtt.get(ATT_UID))){
					tempAtts.remove(tempAtt);
					Object url = tempAtt.get(ATT_URL);
					if (StringUtils.isNotBlank(url)) {
						CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url.toString());
					}
					isTemp = true;
					break;
				}
			}
		}
		// Saved attachments are removed through the model only for bill views; other views skip
		// the model call but still update the client below.
		if (isTemp) {
			setAttPageCache(tempAtts);
		}else if(getView() instanceof IBillView){
			this.getAttachmentModel().remove(model, attach, getEntityId());
		}
		
		// Same saved-entity test as in upload. Saved entities recount through getListData, and
		// unsaved ones use the already reduced temp list.
		if (pkId instanceof Long ? (Long) pkId > 0 : StringUtils.isNotBlank(pkId)) {
			if (StringUtils.isNotBlank(attachmentCountField)) {
				getModel().setValue(attachmentCountField, getListData().size());
			}
		} else {
			if (StringUtils.isNotBlank(attachmentCountField)) {
				getModel().setValue(attachmentCountField, tempAtts.size());
			}
		}

		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		// The client's removeAttachment method receives remove true and the uid of the removed
		// attachment.
		Map<String,Object> removeResult = new HashMap<String,Object>();
		removeResult.put("remove", Boolean.TRUE);
		removeResult.put("uid", attach.get("uid"));
		clientViewProxy.invokeControlMethod(getKey(), "removeAttachment", new Object[] { removeResult });

		managerService.afterDoOperation(infos,AttachmentOpType.Remove);
		for(UploadListener l:uploadListeners){
			l.afterRemove(evt);
		}
		
	}

	/**
	 * 添加标记
	 */
	public void mark(String uid, String description) {
		// Looks for the uid first among unsaved page-cache attachments and then in
		// getAttachmentData, setting description on the map it finds. When no uid matches, attachs
		// stays empty and the service is called with an empty list.
		boolean isTemp = false;
		List<Map<String, Object>> attachs = new ArrayList<>();
		//判断是否是临时文件
		List<Map<String, Object>> tempAtts = getAttPageCache();
		if (tempAtts != null && tempAtts.size() > 0) {
			for (Map<String, Object> tempAtt : tempAtts) {
				if (uid.equals(tempAtt.get(ATT_UID))) {
					tempAtt.put(DESCRIPTION, description);
					isTemp = true;//临时文件
					attachs.add(tempAtt);
					break;
				}
			}
		}

		if (!isTemp) {//不是临时文件
			List<Map<String, Object>> atts = getAttachmentData();
			for (Map<String, Object> att : atts) {
				if (uid.equals(att.get(ATT_UID))) {
					att.put(DESCRIPTION, description);
					attachs.add(att);
					break;
				}
			}
		}
		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		IAttachmentManagerService managerService = ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Mark);
		boolean enable = (boolean)result.get("enable");
		// Same veto contract as in remove: enable false shows cancleMsg and stops before any
		// listener runs or anything is stored.
		if(!enable){
			getView().showErrorNotification((String)result.get("cancleMsg"));
			return;
		}
		
		// Mark listeners are notified, but the event is not checked for cancellation afterwards.
		AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
		for (AttachmentMarkListener l : markListeners) {
			l.mark(evt);
		}

		// Saved attachments are updated through the model, and unsaved ones by writing the edited
		// temp list back to the page cache.
		if (!isTemp) {//不是临时文件
			this.getAttachmentModel().mark(uid, description);
		} else {//临时文件
			setAttPageCache(tempAtts);
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ATT_UID, uid);
		parameters.put(DESCRIPTION, description);
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		// The client's mark method receives the uid and the new description.
		clientViewProxy.invokeControlMethod(getKey(), "mark", new Object[] { parameters });
		
		managerService.afterDoOperation(infos,AttachmentOpType.Mark);
	}

	/**
	 * 重命名
	 */
	public void rename(String uid, String name) {
		// Rename silently ignores a name without a dot, since the extension is needed below.
		if(!name.contains(".")){
			return;
		}
		// Symbols reported by the model's checkSpeSymbol are shown in a tip. The
		// SPECIAL_SYMBOLARRAY check below, by contrast, rejects silently.
		String speSymbol = this.getAttachmentModel().checkSpeSymbol(name);
		if(StringUtils.isNotBlank(speSymbol)){
			getView().showTipNotification(String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15", "bos_webactions", new Object[0]), speSymbol));
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String fileName = name.substring(0, name.lastIndexOf('.'));
		
		// 去掉开头、末尾的空白字符
		fileName = fileName.trim();
		for (String symbol : SPECIAL_SYMBOLARRAY) {
			if (fileName.contains(symbol))
				return;
		}
		
		if (StringUtils.isBlank(fileName)) {
			return;
		}

		// Overlong names are cut to 255 characters while keeping the extension. With ext "pdf",
		// the base name is cut to 251 characters, giving 251 + 1 + 3 = 255.
		if (name.length() > 255) {
	
			fileName = fileName.substring(0, 255 - ext.length() - 1);
			name = fileName + '.' + ext;
		}
		
		boolean isTemp = false;
		List<Map<String, Object>> attachs = new ArrayList<>();
		//判断是否是临时文件
		List<Map<String, Object>> tempAtts = getAttPageCache();
		// The new name must end with the old extension, compared case-sensitively. Renaming
		// "a.PDF" to "b.pdf" is ignored, as is any attachment whose old name has no dot.
		if (tempAtts != null && tempAtts.size() > 0) {
			for (Map<String, Object> tempAtt : tempAtts) {
				if (uid.equals(tempAtt.get(ATT_UID))) {
					String oldName=(String)tempAtt.get(NAME);
					if (oldName.lastIndexOf('.') < 0) {
						return;	//修改途中不允许变更扩展名
					}
					String oldExt = oldName.substring(oldName.lastIndexOf('.'));
					if (!name.endsWith(oldExt)) {
						return;	//修改途中不允许变更扩展名
					}
					tempAtt.put(NAME, name);
					isTemp = true;//临时文件
					attachs.add(tempAtt);
					break;
				}
			}
		}
		if (!isTemp) {//不是临时文件
			List<Map<String, Object>> atts = getAttachmentData();
			for (Map<String, Object> att : atts) {
				if (uid.equals(att.get(ATT_UID))) {
					String oldName=(String)att.get(NAME);
					if (oldName.lastIndexOf('.') < 0) {
						return;  //修改途中不允许变更扩展名
					}
					String oldExt = oldName.substring(oldName.lastIndexOf('.'));
					if(!name.endsWith(oldExt)){
						return;  //修改途中不允许变更扩展名
					}
					att.put(NAME, name);
					attachs.add(att);
					break;
				}
			}
		}

		// The infos carry the new name, because the map was already changed above. If the service
		// then vetoes, the in-memory map keeps the new name but nothing is stored and the client
		// is not told.
		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		IAttachmentManagerService managerService = ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Rename);
		boolean enable = (boolean)result.get("enable");
		if(!enable){
			getView().showErrorNotification((String)result.get("cancleMsg"));
			return;
		}
		
		// The new name is stored the same way as in mark: through the model for saved attachments,
		// or in the page cache for unsaved ones.
		if (!isTemp) {//不是临时文件
			this.getAttachmentModel().rename(uid, name);
		} else {//临时文件
			setAttPageCache(tempAtts);
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ATT_UID, uid);
		parameters.put(NAME, name);
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(getKey(), "rename", new Object[] { parameters });
		
		managerService.afterDoOperation(infos, AttachmentOpType.Rename);
	}

	@KSMethod
	public void bindData(List<Map<String, Object>> data) {
		// Sends the list to the client's data property after the manager service adjusts the
		// button flags through beforeSendData. On mobile, each entry also gets an md5, and a
		// failure is only logged.
		IAttachmentManagerService managerService = ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<AttachmentInfo> infos;
		if (data != null && data.size() > 0) {
			infos = packageAttachmentInfoList(data);
		} else {
			// With no attachments, one placeholder info is still sent, carrying entity, key, bill
			// id and client with writeMapping false, so the service can still set the panel's
			// visibility and enable state.
			infos = new ArrayList<>(1);
			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
			String entityNum = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName()).getEntityTypeId();
			attachmentInfo.setEntityNum(entityNum);
			attachmentInfo.setAttKey(getKey());
			Object pkValue = getModel().getDataEntity().getPkValue();
			attachmentInfo.setBillPkId(pkValue == null ? "" : pkValue.toString());
			boolean isWeb = !"mobile".equals(RequestContext.get().getClient())&&(!(getView() instanceof IMobileView));
			attachmentInfo.setClient(isWeb ? "web" : "mobile");
			attachmentInfo.setWriteMapping(false);
			
			infos.add(attachmentInfo);
		}
		infos = managerService.beforeSendData(infos);
		// The maps get per-attachment flags only when the service returns as many infos as there
		// are maps.
		data = packageAttachmentMapList(infos, data);
		for (Map<String,Object> attachmentMap : data) {
			if (getView() instanceof IMobileView) {
				try {
					String path = (String) attachmentMap.get(AttachmentPanel.ATT_URL);
					attachmentMap.put(ATT_MD5, getAttMd5(path));
				} catch (IOException e) {
					log.error("获取文件MD5值失败 ： "+attachmentMap.get(ATT_URL));
				}
			}
		}
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		log.info("kd.bos.form.control.AttachmentPanel.bindData() --- " + SerializationUtils.toJsonString(data));
		clientViewProxy.setEntryProperty(getKey(), "data", data);
	}

	@Override
	public void bindData(BindingContext bctx) {
		// The panel is collapsed only when DefaultCollapse is on and there are no attachments;
		// otherwise it is told to expand.
		List<Map<String, Object>> data = getListData();
		if (data != null) {
			bindData(data);
			clientViewProxy.invokeControlMethod(getKey(), "setCollapse", isDefaultCollapse() && data.isEmpty());
		}
		super.bindData(bctx);
	}
	
	@KSMethod
	public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
		// The buttons are forwarded unchanged to the client's addAttachOperaBtn method; clicks
		// come back through attachOperaClick.
		clientViewProxy.invokeControlMethod(getKey(), "addAttachOperaBtn", new Object[]{buttons});
	}
	
	@KSMethod
	public void attachOperaClick(Map<String, Object> paras) {
		// operaKey and the args object from the client are passed to the listeners as they are,
		// without any lookup.
		String operaKey = (String) paras.get("operaKey");
		Object attachmentInfo = paras.get("args");
		AttachmentOperaClickEvent e = new AttachmentOperaClickEvent(this, operaKey, attachmentInfo);
		for (AttachmentOperaClickListener l : operaClickListener) {
			l.attachmentOperaClick(e);
		}
	}
	
	public List<Map<String, Object>> getAttachmentData() {
		// Returns only the page-cache list when the entity is unsaved. Otherwise it returns the
		// model's saved attachments with the page-cache ones appended, so files uploaded since the
		// entity was loaded also appear.
		IDataModel model = this.getModel();
		ISimpleProperty priKey = model.getDataEntityType().getPrimaryKey();
		// A form without a primary key is treated as key 0L, which takes the unsaved path.
		Object pkId = priKey == null ? 0l : model.getDataEntity().get(priKey);
		if (StringUtils.isBlank(pkId) || ((pkId instanceof Long) && ((Long) pkId) == 0L)) {
			return getAttPageCache();
		} else {
			boolean isMobileView = this.getView() instanceof IMobileView;
			List<Map<String, Object>> data = this.getAttachmentModel().getData(model, getKey(), entityId, isMobileView);
			List<Map<String, Object>> tempAtts = getAttPageCache();
			data.addAll(tempAtts);
			IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		    Map<String, Object> setting = service.getAttSetting();
			// On mobile views, when the service setting under yzjprevier is true, each non-blank
			// preview url gets the mobile-client flag appended.
			if (Boolean.parseBoolean(String.valueOf(setting.get("yzjprevier"))) && isMobileView) {
				for (Map<String,Object> att:data) {
					if (StringUtils.isBlank(att.get(PREVIEWURL))) {
						continue;
					}
					att.put(PREVIEWURL, genYzjMobPreviewUrl(att.get(PREVIEWURL).toString()));
				}
			}	
			return data;
		}
	}

	/**
	 * Appends with an ampersand, so the url is expected to carry a query string already: "x?id=1"
	 * becomes "x?id=1&isMobClient=true".
	 */
	private String genYzjMobPreviewUrl(String url) {
		return url + "&isMobClient=true";
	}

	private List<Map<String, Object>> getListData() {
		// When a count field is set, the data is loaded twice: once here to write the count and
		// once more below to return it.
		if (StringUtils.isNotBlank(attachmentCountField)) {
			getModel().setValue(attachmentCountField, getAttachmentData().size());
		}
		List<Map<String, Object>> listData = getAttachmentData();

		boolean enableYzjPreview = enableYzjPreview();
		// The mobile-client flag is appended when the yzjpreview setting is on; this is separate
		// from the setting checked inside getAttachmentData.
		if (enableYzjPreview && this.getView() instanceof IMobileView) {
			for (Map<String,Object> att:listData) {
				if (StringUtils.isBlank(att.get(PREVIEWURL))) {
					continue;
				}
				att.put(PREVIEWURL, genYzjMobPreviewUrl(att.get(PREVIEWURL).toString()));
			}
			return listData;
		} else {
			return listData;
		}
	}

	private boolean enableYzjPreview() {
		// A missing setting gives the text "null", which parses as false.
		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		Map<String, Object> setting = service.getAttSetting();
		return Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview")));
	}

	private List<Map<String, Object>> getAttPageCache() {
		// All panels on a page share one cache entry, a JSON map keyed by control key. This
		// returns this panel's list, or a new empty list when the entry or key is absent, never
		// null.
		IPageCache cache = this.getView().getService(IPageCache.class);
		String cacheJsonString = cache.get(TAMP_ATT_CACHE+getView().getPageId());
		if (!StringUtils.isEmpty(cacheJsonString)) {
			Map<String,Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
			List<Map<String, Object>> tempAtts = (List<Map<String, Object>>) attachmentInfo.get(getKey());
			if (tempAtts != null) {
				return tempAtts;
			}
		}
		return new ArrayList<>();
	}

	
	/**
	 * Re-reads the whole entry before writing, so the lists of other panels on the same page are
	 * kept and only this key is replaced.
	 */
	private void setAttPageCache(List<Map<String, Object>> tempAtts) {
		IPageCache cache = this.getView().getService(IPageCache.class);
		String cacheJsonString = cache.get(TAMP_ATT_CACHE+getView().getPageId());
		Map<String,Object> attachmentInfo = new HashMap<String,Object>();
		if (!StringUtils.isEmpty(cacheJsonString)) {
			attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
		}
		attachmentInfo.put(getKey(), tempAtts);
		cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
		cache.put(TAMP_ATT_CACHE+getView().getPageId(), cacheJsonString);
	}
	
	private String getAttMd5(String url) throws IOException {
		InputStream in = null;
		// Temp-file urls are read from the temp file cache. Other urls use their URL-decoded path
		// parameter with the attachment file service, and a blank path throws KDBizException.
		if (url.contains("tempfile/download.do?configKey")) {
			in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
		} else {
			String path = UrlUtil.getParam(url, "path");
			path = URLDecoder.decode(path, "utf-8");
			if (!StringUtils.isNotBlank(path)) {
				log.error("kd.bos.form.control.AttachmentPanel.getAttMd5 path is blank -- path = "+path+" --- ,url = "+url);
				throw new KDBizException("kd.bos.form.control.AttachmentPanel.getAttMd5 path is blank");
			}
			// Doubled slashes are collapsed until the path no longer starts with "//". "///a//b"
			// becomes "//a/b" on the first pass and "/a/b" on the second.
			while(path.startsWith("//")){
				path = path.replace("//", "/");
			}
			// A path with a ".." segment is refused as an IOException, which the callers catch and
			// only log, leaving md5 unset.
			if (hasParentSegment(path)) {
				throw new IOException("invalid attachment path: " + path);
			}
			in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
		}
		// The stream is closed by try-with-resources whether or not hashing succeeds; the result
		// is the hex MD5 of the whole content.
		try (InputStream stream = in) {
			return DigestUtils.md5Hex(stream);
		}
	}

	private static boolean hasParentSegment(String path) {
		// Splits on both slash and backslash and compares each trimmed segment with "..".
		// "a\\..\\b" and "a/ ../b" match, but "a/..b" does not.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	@KSMethod
	public IAttachmentModel getAttachmentModel() {
		// The implementation is created by class name through TypesContainer on the first call and
		// reused after that.
		if(this.attachmentModel == null){
			this.attachmentModel = (IAttachmentModel) TypesContainer.createInstance("kd.bos.mvc.list.AttachmentModel");
		}
		return attachmentModel;
	}

	@KSMethod
	@SimplePropertyAttribute
	public String getAttachmentCountField() {
		return attachmentCountField;
	}

	@KSMethod
	public void setAttachmentCountField(String attachmentCountField) {
		this.attachmentCountField = attachmentCountField;
	}

	@KSMethod
	@SimplePropertyAttribute(name="DefaultCollapse")
	public boolean isDefaultCollapse() {
		return defaultCollapse;
	}

	@KSMethod
	public void setDefaultCollapse(boolean defaultCollapse) {
		this.defaultCollapse = defaultCollapse;
	}

	@SimplePropertyAttribute
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	
	@KSMethod
	public void setCollapse(boolean value) {
		// Tells the client to collapse the panel when the value is true and expand it when false;
		// server-side fields are not changed.
		clientViewProxy.invokeControlMethod(getKey(), "setCollapse", value);
	}
	
	@KSMethod
	public void setCollapseable(boolean value) {
		// Changes the control's collapsible metadata on the client through the view, rather than
		// calling a control method.
		Map<String, Object> data = new HashMap<>();
		data.put("collapsible", value);
		getView().updateControlMetadata(getKey(), data);
	}
}
