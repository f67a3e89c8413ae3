/*
 * Saves and loads the files produced by a print task, keyed by task id. A result flagged as
 * temporary lives only as JSON in the "CachePrtRegion" distributed cache. Any other result is
 * persisted as a bos_print_result record, with one bos_print_result_detail entry per file. The
 * unflagged getPrtResult checks the cache first and falls back to the database. Results read from
 * the cache come back marked temporary, so a later save returns them to the cache.
 */
package kd.bos.svc.util.print;

import java.util.Date;
import java.util.List;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.acl.AclAdapter;

/**
 * 客户端输出保存结果
 *
 */
public class PrtTaskResultServiceHelper {
	
	private static DistributeSessionlessCache distributeCache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");
	
	private static final String PRTRESULT_FORMID = "bos_print_result";
	private static final String PRTRESULT_DETAIL_FORMID = "bos_print_result_detail";

	/**
	 * 根据taskId获取集合
	 * @param taskId
	 * @return
	 * @see PrtTaskResult
	 */
    public static PrtTaskResult getPrtResult(String taskId){
    	PrtTaskResult prtTaskResult = getPrtResultFromCache(taskId);
    	if(prtTaskResult == null) {
    		prtTaskResult = getPrtResultFromDb(taskId);
    	}
    	return prtTaskResult;
    }
    
    /**
     * 根据isTemp选择获取临时集合或者正式集合
     * @param taskId
     * @param isTemp
     * @return
     */
    public static PrtTaskResult getPrtResult(String taskId,boolean isTemp){
    	if(isTemp) {
    		return getPrtResultFromCache(taskId);
    	}
    	return getPrtResultFromDb(taskId);
    }

    /**
     * 保存输出结果至集合
     * @param prtTaskResult
     * @see PrtTaskResult
     */
    public static void savePrtResult(PrtTaskResult prtTaskResult) {
    	if(prtTaskResult.isTemp()) {
    		// The entry is stored under the raw task id with an expiry value of 7200, and nothing
    		// is written to the database.
    		distributeCache.put(prtTaskResult.getTaskId(), SerializationUtils.toJsonString(prtTaskResult),7200);
    		return;
    	}
    	String taskId = prtTaskResult.getTaskId();
    	// The database path needs a numeric task id, which becomes the record's primary key. A
    	// non-numeric id makes Long.parseLong throw NumberFormatException.
    	long pkId = Long.parseLong(taskId);
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, PRTRESULT_FORMID);
    	// The first save for a task creates the header with creator, org, app and form taken from
    	// the result. Later saves reuse the existing header and leave those fields unchanged.
    	if(dynamicObject == null) {
    		dynamicObject = BusinessDataServiceHelper.newDynamicObject(PRTRESULT_FORMID);
    		dynamicObject.set("id", pkId);
    		dynamicObject.set("taskid", taskId);
    		dynamicObject.set("creator", prtTaskResult.getUserId());
    		dynamicObject.set("org", prtTaskResult.getOrgId());
    		dynamicObject.set("createtime", new Date());
    		dynamicObject.set("appid", prtTaskResult.getAppId());
    		dynamicObject.set("formid", prtTaskResult.getFormId());
    		dynamicObject.set("disktype", "0");
    	}
   		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PRTRESULT_DETAIL_FORMID);
   		// New entries continue the sequence after existing ones, so with 2 stored rows and 3
   		// attachments the new rows get seq 3, 4 and 5. Entries are only appended and are never
   		// matched against existing ones.
   		int size = dynamicObjectCollection.size()+1;
   		MainEntityType dataEntityType = (MainEntityType) dynamicObject.getDataEntityType();
		EntityType entityType = dataEntityType.getAllEntities().get(PRTRESULT_DETAIL_FORMID);
    	List<PrtTaskResult.Attach> detailList = prtTaskResult.getAttach();
    	for(PrtTaskResult.Attach detail:detailList) {
    		DynamicObject entryObj = new DynamicObject(entityType,null);
    		entryObj.set("seq", size);
    		entryObj.set("filename", detail.getFileName());
    		entryObj.set("filepath", detail.getFilePath());
    		entryObj.set("filetype", detail.getFileType());
    		entryObj.set("source", detail.getSource());
    		dynamicObjectCollection.add(entryObj);
    		size ++;
    	}
    	// The save runs in a newly started transaction, separate from any caller transaction, and
    	// the try-with-resources block closes it.
    	try (TXHandle txHandle = TX.requiresNew()) {
             SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    	}
    }
    
    private static PrtTaskResult getPrtResultFromCache(String taskId) {
    	String cacheJson = distributeCache.get(taskId);
    	if(StringUtils.isNotBlank(cacheJson)) {
    		PrtTaskResult printReult = SerializationUtils.fromJsonString(cacheJson, PrtTaskResult.class);
    		// Marking the result temporary makes later saves of it go to the cache rather than the
    		// database.
    		printReult.setTemp(true);
    		return printReult;
    	}
    	return null;
    }
    
    private static PrtTaskResult getPrtResultFromDb(String taskId) {
    	PrtTaskResult prtTaskResult = new PrtTaskResult();
    	prtTaskResult.setTaskId(taskId);
    	//首次输出，返回空的集合
    	long pkId = Long.parseLong(taskId);
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId,PRTRESULT_FORMID);
    	// With no stored record, the method returns a result holding only the task id and no
    	// attachments, never null.
    	if(dynamicObject == null) {
    		return prtTaskResult;
    	}
    	prtTaskResult.setFormId(dynamicObject.getString("formid"));
    	prtTaskResult.setAppId(dynamicObject.getString("appid"));
    	// String.valueOf turns a missing org or creator id into the text "null" rather than null.
    	prtTaskResult.setOrgId(String.valueOf(dynamicObject.get("org_id")));
    	prtTaskResult.setUserId(String.valueOf(dynamicObject.get("creator_id")));
    	DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(PRTRESULT_DETAIL_FORMID);
    	for(DynamicObject obj : collection) {
    		PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
    		String filepath = obj.getString("filepath");
    		attach.setFilePath(filepath);
    		// The attach id is the detail row's own id, as text.
    		attach.setAttachId(String.valueOf(obj.get("id")));
    		attach.setSource(obj.getString("source"));
    		attach.setFileName(obj.getString("filename"));
    		attach.setFileType(obj.getString("filetype"));
    		prtTaskResult.addAttach(attach);
    	}
    	return prtTaskResult;
    }
}
