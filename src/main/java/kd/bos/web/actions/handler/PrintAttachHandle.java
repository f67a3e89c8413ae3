/*
 * Resolves a print file's path from a JSON config kept in the distributed cache under the attachId
 * parameter. A missing entry raises a URL-expired business error, and a config whose
 * checkPermission reads "true" returns its path at once. Otherwise the cached userId must match
 * the current user ignoring case. PermissionService must then grant the fixed permission item on
 * the form, with appId taken from the config or looked up by form number.
 */
package kd.bos.web.actions.handler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class PrintAttachHandle implements IAttachHandle {

	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	private static String NO_PERMISSION = ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions",
			new Object[0]);
	private static String URL_EXPIRED = ResManager.loadKDString("文件地址已失效，请重新获取。", "PrintAttachHandle_0", "bos-webactions",
			new Object[0]);

	@Override
	public String handler(HttpServletRequest request) throws Exception {
		String attachId = request.getParameter("attachId");
		// The raw attachId is the cache key; no entry gives null.
		String content = (String) redisCache.get(attachId);
		if (content == null)
			throw new KDBizException(URL_EXPIRED);

		Map<String, String> config = SerializationUtils.fromJsonString(content, Map.class);
		String path = config.get("path");
		Object checkPermission = config.get("checkPermission");
		// checkPermission is read as a string, so only text equal to "true" ignoring case returns
		// the path without the user and form checks.
		if (checkPermission != null && Boolean.parseBoolean((String) checkPermission)) {
			return path;
		}

		// A missing userId becomes "null", which fails the comparison below.
		String userId = String.valueOf(config.get("userId"));
		String curUserId = RequestContext.get().getUserId();

		// 复核缓存中保存的userId是否为当前用户
		if (!curUserId.equalsIgnoreCase(userId)) {
			throw new KDException(new ErrorCode("NO Permission!", NO_PERMISSION));
		}

		String formId = config.get("formId");
		Object appId = config.get("appId");
		if (appId == null) {
			appId = BizAppServiceHelp.getAppIdByFormNum(formId);
		}

		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);

		// Uses the cached userId, already matched to the current user; it must be numeric for
		// parseLong.
		boolean hasPermission = permissionService.checkPermission(Long.parseLong(userId), (String) appId, formId,
				"4730fc9e000000ac");

		if (!hasPermission) {
			throw new KDException(new ErrorCode("NO Permission!", NO_PERMISSION));
		}

		return path;
	}
}
