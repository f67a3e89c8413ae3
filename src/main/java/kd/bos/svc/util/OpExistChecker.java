/*
 * Reports whether an entity's operation metadata contains an operation of a given type, and shows
 * an error notification on the form view when it does not. Each serialized operation is parsed as
 * a JSON map, and its "type" value is compared with the requested type. A null type or any
 * exception during the lookup yields TRUE, so FALSE comes back only when a full search finds no
 * match.
 */
package kd.bos.svc.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

public class OpExistChecker {
	
	private static Log logger = LogFactory.getLog(OpExistChecker.class);

	
	/**
	 * 检查指定的实体是否有某种操作类型
	 * 
	 * @param entityNum
	 *            实体编码
	 * @param opType
	 *            操作类型opType
	 * @param view
	 *            form视图对象
	 * @return Boolean
	 */
	public static Boolean  check(final String entityNum, String opType, IFormView view){
		try {
			if(opType == null) {
				logger.warn("OpExistChecker.check opType is null ");
				return Boolean.TRUE;
			}
			MetadataService service = ServiceFactory.getService(MetadataService.class);
			List<String> opMetaList = service.loadEntityAllOperationMeta(entityNum);
			for (String opMetaString : opMetaList) {
				Map op = SerializationUtils.fromJsonString(opMetaString, Map.class);
				// The comparison is written as opType.equals(...), so an operation map with no
				// "type" entry simply fails to match.
				if (opType.equals(op.get("type"))) {
					return Boolean.TRUE;
				}
			}
			String errorTips = String.format(
					ResManager.loadKDString("实体%s上没有没有编码为%s的操作 ", "EntityMetadataProvider_2", "bos-entity-core",
							new Object[0]),
					new Object[] { entityNum,opType });
			view.showErrorNotification(errorTips);
			return Boolean.FALSE;
		}catch (Exception e) {
			logger.error("OpExistChecker.check error : " +e);
			return Boolean.TRUE;
		}
	}
}
