/*
 * Stores the parameters for an import or export permission check in a distributed cache and
 * returns a random key for them. genAttacId builds the map, picking a permission item from the log
 * entity, then caches it as JSON. getPermissionParam and getPermissionParamList read the entry
 * back by that key, and removePermissionParam deletes it. Callers must keep the returned key to
 * reach the parameters again.
 */
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;

/**
 * 将所有权限判断需要的参数缓存到分布式缓存，返回给定AttacId
 */
public class PermissionParam {
	
	/**
	 * Every method in the class shares this cache, and its keys are the ids generated in
	 * cachePermissionParam.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	/**
	 * 将所有权限判断需要的参数缓存到分布式缓存，返回给定AttacId
	 * 
	 * @param appId
	 *            实体所在应用编码
	 * @param entityNum
	 *            实体编码
	 * @param logEntityNum
	 *            导入/导出的后台日志实体,bos_importlog,bos_exportlog
	 * @param logPkId
	 *            日志id
	 * @param fileType
	 *            文件类型
	 * @return attacId
	 */
	public static String  genAttacId(final String appId, final String entityNum,final String logEntityNum, final Object logPkId,final String fileType){
		Map<String,Object> permissionParam = createPermissionParam(appId,entityNum,logEntityNum,logPkId,fileType);
		return cachePermissionParam(permissionParam);
	}
	/**
	 * 构造权限判断需要的参数
	 * 
	 * @param appId
	 *            实体所在应用编码
	 * @param entityNum
	 *            实体编码
	 * @param logEntityNum
	 *            导入/导出的后台日志实体,bos_importlog,bos_exportlog
	 * @param logPkId
	 *            日志id
	 * @param fileType
	 *            文件类型
	 * @return Map<String,Object> 权限参数Map
	 */
	private static Map<String,Object> createPermissionParam(final String appId, final String entityNum,final String logEntityNum, final Object logPkId,final String fileType){
		Map<String,Object> permissionParam = new HashMap<String,Object>();
		permissionParam.put("appId", appId);
		permissionParam.put("entityNum", entityNum);
		permissionParam.put("logEntityNum", logEntityNum);
		// Only the two log entities are accepted, and each maps to its own fixed permission item.
		// Any other value, null included, throws KDException before anything is cached.
		if("bos_importlog".equals(logEntityNum)) {
			permissionParam.put("permItem", "4730fc9f000003ae");
		}else if("bos_exportlog".equals(logEntityNum)) {
			permissionParam.put("permItem", "4730fc9f000004ae");
		}else {
			throw new KDException(new ErrorCode("parameter is illegal", ResManager.loadKDString("参数不合法！",
					"AttachmentAction_12", "bos-webactions", new Object[0])));
		}
		permissionParam.put("logPkId", logPkId);
		permissionParam.put("fileType", fileType);
		return permissionParam;
	}
	
	/**
	 * 将所有权限判断需要的参数缓存到分布式缓存
	 * 
	 * @param permissionParam
	 *            包含参数的Map对象
	 * @return attacId
	 */
	public static String cachePermissionParam(Map<String, Object> permissionParam) {
		// A random UUID with its dashes stripped (32 hex characters) is prefixed with "AttachId",
		// giving a 40-character id.
		String attachId = UUID.randomUUID().toString().replace("-", "");
		attachId = "AttachId" + attachId;

		// An empty map is not stored, but its id is still returned, so reading that id later gives
		// an empty map from getPermissionParam.
		if (CollectionUtils.isEmpty(permissionParam)) {
			return attachId;
		}

		// The JSON entry is written with an expiry value of 7200.
		redisCache.put(attachId, SerializationUtils.toJsonString(permissionParam), 7200);

		return attachId;
	}
	/**
	 * 根据attachId获取指定的权限参数Map
	 * 
	 * @param attachId
	 *            attachId
	 * @return Map<String,Object> 权限参数Map
	 */
	public static Map<String, Object> getPermissionParam(String attachId) {
		String permissionParamJson = redisCache.get(attachId);
		// A missing or blank entry yields a new empty map rather than null, so callers can look up
		// keys without a null check.
		if (StringUtils.isNotBlank(permissionParamJson)) {
			return (Map<String, Object>) SerializationUtils
					.fromJsonString(permissionParamJson, Map.class);
		}
		return new HashMap<String, Object>();
	}
	
	/**
	 * 根据attachId获取指定的权限参数List
	 * 
	 * @param attachId
	 *            attachId
	 * @return List<Map<String,Object>> 权限参数List
	 */
	public static List<Map<String, Object>> getPermissionParamList(String attachId) {
		// The list always holds exactly one map, which is empty when the id has no cached entry.
		List<Map<String, Object>> refEntityList = new ArrayList();
		refEntityList.add(getPermissionParam(attachId));
		return refEntityList;
	}
	
	public static Boolean  removePermissionParam(final String attachId){
		redisCache.remove(attachId);
		return Boolean.TRUE;
	}
}
