/*
 * Authorizes download of an export result file named by the attachId parameter and returns its
 * real path. The id is either Base64 text naming a log record or a registered token whose
 * parameter map names it. The record's downloadurl supplies the path. Access is granted only when
 * the current user created that record and hasEntityPermission accepts the reference list. Each
 * denial stores the resolved path as the "path" request attribute before throwing KDException.
 */
package kd.bos.web.actions.handler;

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
 * 导出处理器,需要校验：<br>
 * 1.当前人是否是导出人<br>
 * 2.当前人是否还有实体权限
 */
public class ExportAttachHandle implements IAttachHandle {
	private static Log log = LogFactory.getLog(ExportAttachHandle.class);
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	@Override
	public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {

		String attachId = request.getParameter("attachId");
		log.info("kd.bos.web.actions.handler.ExportAttachHandle.handler---attachId---" + attachId);

		// The service result is turned into text and parsed, so only "true" in any case turns the
		// check on; a null result becomes "null" and reads as false.
		boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(
				DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission")));

		Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);

		// The token's parameters are fetched above before this removal, so they must be read
		// first.
		if (checkFilePermission) {
			PermissionParam.removePermissionParam(attachId);
		}
		// 日志实体信息
		String appId = "";
		String entityNum = "";
		String logEntityNum = "";
		Object logPkId = "";
		List<Map<String, Object>> refEntityList = new ArrayList<>();

		// For an id that encodeAttachId accepts, the Base64 text decodes to "pkId@entityNumber",
		// e.g. "1001@logEntity" gives pkId "1001" and entity "logEntity"; refEntityList stays
		// empty in this branch.
		if (encodeAttachId(attachId)) {

			attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
			String[] arr = attachId.split("@");
			log.info("attachId.split(\"@\") ----------- " + arr[0] + " ----------- " + arr[1]);

			logPkId = arr[0];
			logEntityNum = arr[1];

		} else {

			// 没有注册过令牌，则提示无权限
			if (permissionParam.size() == 0) {
				throw new KDException(new ErrorCode("NO Permission!",
						ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
			}

			logEntityNum = (String) permissionParam.get("logEntityNum");
			logPkId = permissionParam.get("logPkId");

			refEntityList.add(permissionParam);
		}

		// 判断当前人是否是调用人
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logPkId, logEntityNum);
		DynamicObject userObj = (DynamicObject) dynamicObject.get("creator");

		String createId = userObj.getString("id");
		String curUserId = RequestContext.get().getUserId();
		String downloadurl = dynamicObject.getString("downloadurl");
		// The path is the downloadurl text after the first "path=", e.g. "...?path=/a/b.xlsx"
		// yields "/a/b.xlsx" before dealPath.
		String[] urlTemp = downloadurl.split("path=");
		String resultPath = dealPath(urlTemp[1]);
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
