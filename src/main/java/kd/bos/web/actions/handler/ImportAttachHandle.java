/*
 * Authorizes download of an import's source or error file named by the attachId parameter and
 * returns its real path. The id is either Base64 text naming a log record and optional file type,
 * or a registered token whose parameter map supplies them. The record's "data" JSON is scanned for
 * the file path. Access is granted only when the current user created the record and
 * hasEntityPermission accepts the reference list; each denial sets the "path" request attribute
 * and throws KDException.
 */
package kd.bos.web.actions.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 导入处理器,需要校验：<br>
 * 1.当前人是否是导入人<br>
 * 2.当前人是否有实体权限<br>
 * 
 */
public class ImportAttachHandle implements IAttachHandle {
	private static Log log = LogFactory.getLog(ImportAttachHandle.class);
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	@Override
	public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
		String attachId = request.getParameter("attachId");
		log.info("kd.bos.web.actions.handler.ImportAttachHandle.handler---attachId---" + attachId);
		// Parameters are fetched and logged before the flag check below, which may remove them
		// from PermissionParam.
		Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
		log.info("permissionParam is " + SerializationUtils.toJsonString(permissionParam));
		boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
				DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission")));
		if (checkFilePermission) {
			PermissionParam.removePermissionParam(attachId);
		}
		// 日志实体信息
		String appId = "";
		String entityNum = "";
		String logEntityNum = "";
		Object logPkId = "";
		// Only "srcFile" in any case selects the source file later; this default and every other
		// value select the error file.
		String fileType = "errFile";
		List<Map<String, Object>> refEntityList = new ArrayList<>();

		if (encodeAttachId(attachId)) {

			attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
			String[] arr = attachId.split("@");
			log.info("attachId.split(\"@\") ----------- " + arr[0] + " ------------ " + arr[1]);

			logPkId = arr[0];
			logEntityNum = arr[1];
			// An optional third segment sets the file type, e.g. "1001@logEntity@srcFile" picks
			// the source file, while "1001@logEntity" keeps errFile.
			fileType = arr.length == 3 ? arr[2] : "errFile";

		} else {
			// 没有注册过令牌，则提示无权限
			if (permissionParam.size() == 0) {
				throw new KDException(new ErrorCode("NO Permission!",
						ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
			}
			appId = (String) permissionParam.get("appId");
			entityNum = (String) permissionParam.get("entityNum");
			logEntityNum = (String) permissionParam.get("logEntityNum");
			logPkId = permissionParam.get("logPkId");
			// A blank or missing fileType in the token keeps the errFile default.
			if (StringUtils.isNotBlank((String) permissionParam.get("fileType"))) {
				fileType = (String) permissionParam.get("fileType");
			}
			refEntityList.add(permissionParam);
		}

		// 判断当前人是否是调用人
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logPkId, logEntityNum);
		DynamicObject userObj = (DynamicObject) dynamicObject.get("creator");
		String createId = userObj.getString("id");
		String curUserId = RequestContext.get().getUserId();
		// 获取错误文件地址源文件地址
		String jsonData = dynamicObject.getString("data");
		JSONObject data = JSON.parseObject(jsonData);
		JSONObject info = data.getJSONObject("info");
		String path = "";
		// Each entry overwrites path, so the last one in iteration order wins, and an empty info
		// leaves path as "". srcFile is taken as stored, while errFile is a URL whose text after
		// the first "path=" is used.
		for (Map.Entry<String, Object> entry : info.entrySet()) {
			JSONObject jsonObject = JSONObject.parseObject(entry.getValue().toString());
			String errFile = jsonObject.getString("errFile");
			if ("srcFile".equalsIgnoreCase(fileType)) {
				path = jsonObject.getString("srcFile");
			} else {
				String[] urlTemp = errFile.split("path=");
				path = urlTemp[1];
			}
		}
		// dealPath is applied once, after the loop, to whichever path was kept.
		String resultPath = dealPath(path);
		// 若不是调用人，提示无权限
		if (!StringUtils.equals(createId, curUserId)) {
			// 将真实path保存到当前请求中
			request.setAttribute("path", resultPath);
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
		}

		// 判断当前人是否有实体权限
		if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
			request.setAttribute("path", resultPath);
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
		}
		return resultPath;
	}

}
