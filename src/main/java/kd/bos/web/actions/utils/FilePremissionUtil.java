/*
 * Checks whether the current user may download, view or upload an attachment, and answers with a
 * path, a Boolean or a JSON error written to the response. Each entry point first asks the
 * attachment service whether checking is switched on and lets everything through when it is off.
 * Download checks build a list of maps holding entityNum, appId and permItem, either from the
 * shared cache for temporary files or from file mapping rows for stored files. hasEntityPermission
 * then tests that list against the permission service. Upload checks build a one-entry list from
 * the request and write a JSON error to the response on denial.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;

public class FilePremissionUtil {

	private static Log log = LogFactory.getLog(FilePremissionUtil.class);
	private static final String STATUS = "status";
	private static final String DESCRIPTION = "description";
	private static final String ERROR = "error";
	private static final String ENTITY_BOS_BILL_FILE_MAPPING = "bos_bill_file_mapping";
	/**
	 * Distributed cache shared across nodes; temporary-file check data is read from it under keys
	 * "TempFileCheckId:" plus the file id.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	/**
	 * 校验文件访问权限，并对path做兼容处理
	 *
	 * @param param key(path, appId)
	 * @return path
	 * @throws UnsupportedEncodingException
	 */
	public static String checkFilePremission(Map<String, Object> param) throws UnsupportedEncodingException {
		// Missing values become empty strings, so a blank path skips every check and is returned
		// unchanged.
		String path = param.get("path") != null ? (String) param.get("path") : "";
		String appId = param.get("appId") != null ? (String) param.get("appId") : "";
		if (StringUtils.isNotBlank(path)) {
			List<Map<String, Object>> refEntityList = new ArrayList<>(10);
			// 临时文件：从缓存中获取校验信息
			if(path.contains("tempfile/download.do?configKey")){
				boolean checkTempFilePermission = Boolean.parseBoolean(String.valueOf(
						DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(),
								"checkTempFilePermission", new Object[] {})));
				if (!checkTempFilePermission) {
					return path;
				}
				String tempFileId = UrlUtil.getParam(path, "id");
				// When no cache entry exists, the list stays empty and hasEntityPermission grants
				// access for an empty list.
				String checkIdValue=(String)cache.get("TempFileCheckId:"+tempFileId);
				if (StringUtils.isNotBlank(checkIdValue)) {
					Map<String, Object> refEntitiyMap = (Map<String, Object>)SerializationUtils.fromJsonString(
							checkIdValue, Map.class);
					// The caller's appId replaces any appId stored in the cached map.
					refEntitiyMap.put("appId", appId);
					refEntitiyMap.put("permItem", "47150e89000000ac");
					refEntityList.add(refEntitiyMap);
				}
			}else {
				boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
						DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission", new Object[]{})));
				if(!checkFilePermission){
					return path;
				}
				// Repeated slashes are collapsed so the path can equal the stored mapping path;
				// one replaceAll pass turns "a///b" into "a//b", so the loop repeats until "a/b".
				while (path.contains("//")) {
					path = path.replaceAll("//", "/");
				}
				// Passing TRUE makes a missing mapping get written synchronously, though this call
				// still sees an empty list.
				refEntityList = getFileRefListByPath(path, Boolean.TRUE);
			}
			if (!hasEntityPermission(refEntityList)) {
				throw new KDException(new ErrorCode("NO Permission!",
						ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
			}
		}
		return path;
	}

	/**
	 * 根据文件路径获取文件引用信息
	 *
	 * @param path
	 * @param syncWriteMapping
	 * @return List<Map<String,Object>>
	 */
	public static List<Map<String, Object>> getFileRefListByPath(String path, Boolean syncWriteMapping) {
		// Only mapping rows whose path matches exactly and whose sync status is Success are used;
		// each row with a business object becomes one map.
		List<Map<String, Object>> refEntityList = new ArrayList<>();
		QFilter pathEquals = new QFilter("path", "=", path);
		QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
		QFilter[] qFilters = new QFilter[] {pathEquals, syncStatusEquals};
		String selectFields = "APPID,BIZOBJ";
		DynamicObject[] billFillMappings = BusinessDataServiceHelper.load(ENTITY_BOS_BILL_FILE_MAPPING, selectFields,
				qFilters);
		for (DynamicObject fileBillMapping : billFillMappings) {
			Map<String, Object> refEntitiyMap = new HashMap<>(2);
			DynamicObject bizobj = fileBillMapping.getDynamicObject("BIZOBJ");
			// Rows without a business object add nothing to the list.
			if (bizobj != null) {
				String entityNum = bizobj.getString("NUMBER");
				refEntitiyMap.put("entityNum", entityNum);
				// appId为空时从实体元数据中补全
				String appId = fileBillMapping.getString("APPID");
				// A blank stored appId is filled from the entity metadata of the referenced entity
				// number.
				if (StringUtils.isNotBlank(entityNum) && StringUtils.isBlank(appId)) {
					appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
				}
				refEntitiyMap.put("appId", appId);
				refEntitiyMap.put("permItem", "47150e89000000ac");
				refEntityList.add(refEntitiyMap);
			}
		}
		// The mapping is written only when no row matched at all; the list returned here stays
		// empty.
		if (billFillMappings.length == 0 && syncWriteMapping) {
			BillFileMappingWriter.syncWriteFileBillMapping(path);
		}
		return refEntityList;

	}

	/**
	 * 判断当前登录用户是否拥有一条数据的附件权限
	 *
	 * @param refEntityList
	 * @return Boolean
	 */
	public static Boolean hasEntityPermission(List<Map<String, Object>> refEntityList) {
		// The order of checks is: switch off returns TRUE, user "-1" returns TRUE, and an empty
		// list returns TRUE. Only then are the entries tested.
		boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
				DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission",
						new Object[] {})));
		String curUserId = RequestContext.get().getUserId();
		log.info("checkFilePermission : " + checkFilePermission + " ; curUserId : " + curUserId
				+ " ; attRefEntityKeyList : " + SerializationUtils.toJsonString(refEntityList));
		if (!checkFilePermission) {
			return Boolean.TRUE;
		}
		// 平台用户判断
		if ("-1".equals(curUserId)) {
			return Boolean.TRUE;
		}
		Boolean hasPermission = false;
		// 没有引用信息时直接返回
		if (refEntityList.size() == 0 || refEntityList.get(0).size() == 0) {
			hasPermission = true;
			return hasPermission;
		}
		// Only the first entry is checked for completeness and used to look up the entity's
		// applications.
		Map<String, Object> refEntitiyMap = refEntityList.get(0);
		String entityNum = (String)refEntitiyMap.get("entityNum");
		String appId = (String)refEntitiyMap.get("appId");
		String permItem = null;
		Object permItemObj = refEntitiyMap.get("permItem");
		if (permItemObj instanceof String) {
			permItem = (String)permItemObj;
		}
		if (!(StringUtils.isBlank(appId) || StringUtils.isBlank(entityNum) || StringUtils.isBlank(permItem))) {
			QFilter[] filters =
					new QFilter[] {new QFilter("bizobj.number", "=", entityNum)};
			// Every application the entity belongs to is appended to the caller's own list, so
			// that list grows as a side effect. Only the first row's number decides whether any
			// row is appended.
			DynamicObject[] apps = BusinessDataServiceHelper.load("perm_bizobjapp", "bizapp", filters);
			if (apps != null && apps.length > 0 && apps[0].get("bizapp.number") != null) {
				for (DynamicObject app : apps) {
					refEntitiyMap = new HashMap<>(2);
					refEntitiyMap.put("entityNum", entityNum);
					refEntitiyMap.put("appId", app.getString("bizapp.number"));
					refEntitiyMap.put("permItem", permItem);
					refEntityList.add(refEntitiyMap);
				}
			}
			log.info("begin check --- curUserId : " + curUserId
					+ " ; checkEntityKeyList : " + SerializationUtils.toJsonString(refEntityList));
			// Entries are tried in order and the first one that passes ends the loop. Entries with
			// a blank appId fall back to the plain view permission.
			for (Map<String, Object> entity : refEntityList) {
				try {
					String entityNumCheck = (String)entity.get("entityNum");
					String appIdCheck = (String)entity.get("appId");
					String permItemCheck = (String)entity.get("permItem");
					if (StringUtils.isNotBlank(appIdCheck)) {
						if (PermissionServiceHelper.hasSpecificPerm(Long.parseLong(curUserId),
								appIdCheck, entityNumCheck, permItemCheck)) {
							hasPermission = Boolean.TRUE;
							break;
						}
					} else {
						// 没有appId时校验查看权限
						if (PermissionServiceHelper.hasViewPermission(Long.parseLong(curUserId), entityNumCheck)) {
							hasPermission = Boolean.TRUE;
							break;
						}
					}
				} catch (Exception ignore) {
					// 校验异常时继续校验下一条
				}
			}
		} else {
			// An incomplete first entry throws the no-permission exception instead of returning
			// false.
			log.info("kd.bos.web.actions.handler.ImportAttachHandle.handler --- APPId = "
					+ appId + " --- ,entityNum = "
					+ entityNum);
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
		}
		log.info("hasPermission : " + hasPermission + " ; curUserId : " + curUserId);
		return hasPermission;
	}

	public static Boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Empty strings make the full overload read appId and fId from the request parameters.
		return checkUploadPermission(request, response, "", "");
	}

	/**
	 * 审查当前用户是否拥有当前单据的新增或者编辑的权限
	 *
	 * @param request
	 * @param response
	 * @return checkUploadPermission
	 */
	public static Boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response,
			String appId, String fId)
			throws IOException {
		// When checking is off, the method returns TRUE and writes nothing to the response.
		boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
				DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission",
						new Object[] {})));
		if (!checkFilePermission) {
			return Boolean.TRUE;
		}
		List<Map<String, Object>> refEntityList = new ArrayList<>();
		// 未传入appId和fId时从请求参数中获取
		if (StringUtils.isBlank(appId) && StringUtils.isBlank(fId)) {
			appId = request.getParameter("appId");
			fId = request.getParameter("fId");
		}
		// A missing appId or fId writes the JSON error and returns FALSE without asking the
		// permission service.
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(fId)) {
			log.info("kd.bos.web.actions.utils.FilePremissionUtil.checkUploadPremission --- APPId = "
					+ appId + " --- ,fId = " + fId);
			writeErrorMessage(response,
					ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions"));
			return Boolean.FALSE;
		}
		// 表单编码转换为实体编码
		fId = FormMetadataCache.getFormConfig(fId).getEntityTypeId();
		Map<String, Object> param = new HashMap<>();
		param.put("appId", appId);
		param.put("entityNum", fId);
		// The upload check uses a different permission item from the download checks above.
		param.put("permItem", "4715a0df000000ac");
		refEntityList.add(param);
		Boolean hasEntityPermission = hasEntityPermission(refEntityList);
		// On denial the response gets a message built from the entity's display name and the
		// localized "edit" text.
		if (!hasEntityPermission) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fId);
			String noPremissionTip =
					ResManager.loadKDString("您没有“%s”的“%s”操作的功能权限。", "FilePremissionUtil_0",
							"bos-picture");
			String editStr = ResManager.loadKDString("修改", "FilePremissionUtil_1", "bos-picture");
			writeErrorMessage(response, String.format(noPremissionTip, dataEntityType.getDisplayName(), editStr));
		}
		return hasEntityPermission;
	}

	private static void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {

		// The response body is {"status":"error","description":message}.
		Map<String, String> result = new HashMap<>();
		result.put(STATUS, ERROR);
		result.put(DESCRIPTION, errorMessage);
		String jsonResult = SerializationUtils.toJsonString(result);
		ActionUtil.writeResponseJson(response, jsonResult);
	}

	/**
	 * 生成权限不足的提示文本
	 *
	 * @param entityNum
	 * @return
	 */
	public static String genNoPermissionTips(String entityNum, String permissionItem) {
		// 单据的代码为空，返回空字符串
		// 判断单据代码是否存在，不存在则返回空字符串
		if (StringUtils.isBlank(entityNum)) {
			// A blank entity number yields an empty tip rather than an exception.
			return "";
		}

		MainEntityType dataEntityType;
		try {
			// An unknown entity number is logged and also yields an empty tip.
			dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		} catch (Exception e) {
			log.info("kd.bos.web.actions.utils.FilePremissionUtil.genNoPermissionTips --- entityNum is error : "
					+ entityNum);
			return "";
		}
		String noPremissionTip =
				ResManager.loadKDString("您没有“%s”的“%s”操作的功能权限。", "FilePremissionUtil_0", "bos-picture");
		// The entity display name fills the first %s and permissionItem fills the second.
		return String.format(noPremissionTip, dataEntityType.getDisplayName(), permissionItem);
	}

	public static Boolean tryGetHasRightValue(HttpServletRequest request) {
		try {
			// 根据页面的自定义参数SOURCE判断是否来自工作流
			String pageId = request.getParameter("pageId");
			// Without a pageId there is no view to inspect, so the answer is FALSE.
			if(StringUtils.isBlank(pageId)){
				return Boolean.FALSE;
			}
			SessionManager sm = SessionManager.getCurrent();
			sm.setRequestThread(true);
			// The form view is looked up by pageId in the current session without plugins, and its
			// custom show parameter SOURCE is read.
			IFormView formView = sm.getViewNoPlugin(pageId);
			String source = (String) formView.getFormShowParameter().getCustomParam("SOURCE");
			// TRUE only when SOURCE is exactly "WF"; a null or any other value gives FALSE.
			boolean hasRight = "WF".equals(source);
			log.info("tryGetHasRightValue source is " + source + ", hasRight is" + hasRight);
			return hasRight;
		} catch (Throwable e) {
			log.warn("tryGetHasRightValue fail : " + e);
			return Boolean.FALSE;
		}
	}
}
