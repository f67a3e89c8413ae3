/*
 * Wraps cloud print calls for callers. Template ids are looked up by number in t_svc_printmeta.
 * doPrint completes each task of a PrintWork by loading missing metadata, copying the form id and
 * page id, and setting the print type from the form's model type. It then dispatches the work to a
 * remote BosPrintService and fetches the resulting attachment by the returned task id.
 * doPrintDirect runs doPrint first, records one bos_printtask row per output file against a cloud
 * printer, and flags that printer's service in a shared distributed cache.
 */
package kd.bos.print.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.utils.PrintModelTypeUtil;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.provider.AttachmentServiceProvider;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.sdk.annotation.SdkPublic;

/**
 * <h1>云打印服务的帮助类.</h1>
 */
@SdkPublic
public class BosPrintServiceHelper {
    /**
     * Resource project name passed to ResManager when loading the localized "template does not
     * exist" message.
     */
    private static final String PROJECT_NAME="bos-print-service";
    private static final Log log = LogFactory.getLog(BosPrintServiceHelper.class);
    /**
     * Shared across nodes through the "CachePrtRegion" region; doPrintDirect writes one flag per
     * print service id into it.
     */
    private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");

    /**
     * 获取任务输出的文件
     * @param taskId 打印任务ID
     * @return 返回打印附件
     */
    public static PrtAttach getPrtAttach(String taskId){
        return AttachmentServiceProvider.getProvider().getPrtAttach(taskId);
    }

    /**
     * Returns the fid of the first row whose fnumber equals tplNum, or null when no template has
     * that number; the number is bound as a VARCHAR parameter, not concatenated into the SQL.
     */
    public static String getTplIdByNum(String tplNum){
        String sql="select fid from t_svc_printmeta where fnumber=?";
        SqlParameter[] sqlParams=new SqlParameter[1];
        sqlParams[0] = new SqlParameter("fnumber", Types.VARCHAR,tplNum);

        return DB.query(DBRoute.basedata,sql, sqlParams,
                    dSet -> {
                        if (dSet.next()) return dSet.getString("fid");
                        return null;
                    }
        );
    }

    /**
     * 根据模板编码获取模板id
     * @param tplNums 模板编码集合
     * @return Map<编码, id>
     */
    public static Map<String,String> getTplIdByNum(List<String> tplNums){
       SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append("select fid,fnumber from t_svc_printmeta where",new Object[0]);
        // appendIn adds one IN clause over all given numbers, so the whole list is resolved in a
        // single query.
        sqlBuilder.appendIn("fnumber",tplNums.toArray());
        return DB.query(DBRoute.basedata,sqlBuilder, dSet -> {
            // Numbers with no matching row are simply absent from the map; if two rows share a
            // number, the row read later overwrites the earlier one.
            Map<String, String> tplMap = new HashMap<>(tplNums.size());
            while (dSet.next()) {

                        tplMap.put(dSet.getString("fnumber"), dSet.getString("fid"));

            }

            return tplMap;
        });
    }
    /**
     * <strong>执行打印.</strong>
     * @param work 打印任务
     * @return 打印附件
     */
    public  static PrtAttach doPrint(PrintWork work){
        BosPrintBusinessService service=ServiceFactory.getService(BosPrintBusinessService.class);
        List<PrintTask> printTasks = work.getTaskList();
        for(PrintTask task :printTasks) {
            // Metadata already set on a task is kept and only missing metadata is loaded by
            // template id; an unknown id fails the whole work with code "4" before anything is
            // dispatched.
            if(task.getMetadata() == null) {
                PrintMetadata metadata = service.getPrintMetadata(task.getTplId());
                if (metadata == null) {
                    throw new PrintException("4", ResManager.loadKDString("模版不存在。", "BosPrintServiceHelper_0", PROJECT_NAME, new Object[0]));
                }
                task.setMetadata(metadata);
            }
            // The form id always comes from the metadata and overwrites any form id on the task,
            // because fillModelType and the app routing below look forms up by it.
            String formId = task.getMetadata().getFormId();
            task.setFormId(formId);

            // Tasks without their own page id inherit the work's page id.
            if(StringUtils.isEmpty(task.getPageId()))
                task.setPageId(work.getPageId());

            fillModelType(work);

        }
        try {
            String appId = "svc-print";

            // When ServiceLookup resolves "svc-print" to itself, the work goes to that app.
            // Otherwise it is routed to the app that owns the first task's form, falling back to
            // "bos" when that form has no app id.
            if(!StringUtils.equals(appId,ServiceLookup.getServiceAppId(appId))) {
                // 按首个任务表单所属应用分发
                String formId = printTasks.get(0).getFormId();
                appId = ServiceFactory.getService(FormService.class).getAppId(formId);
                if(StringUtils.isBlank(appId))
                    appId = "bos";
            }
            // The argument array matches the (taskId, work) parameters of
            // BosPrintServiceImpl.doPrint; a null task id is sent, and the task id that comes back
            // is used to fetch the attachment.
            String taskId = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId,"BosPrintService", "doPrint",
                new Object[]{null, work});

            return getPrtAttach(taskId);
        }catch (Exception e){
            // Failures are logged here and rethrown unchanged to the caller.
            log.error(e);
            throw e;
        }
    }

    /**
     * Sets each task's print type from its form's modeltype in bos_formmeta, converted by
     * PrintModelTypeUtil. All form ids are queried through one IN filter, and the DataSet is
     * closed in finally even if reading fails.
     */
    private static void fillModelType(PrintWork work) {
        List<PrintTask> taskList = work.getTaskList();
        List<String> formIds = taskList.stream().map(item -> item.getFormId()).collect(Collectors.toList());

        DataSet dataSet = QueryServiceHelper.queryDataSet("Print.QueryModelType",
                "bos_formmeta",
                "number,modeltype",
                new QFilter[]{new QFilter("number", "in", formIds)}, null);
        Map<String, String> modelTypeMap = new HashMap<>(taskList.size());
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String modelType = row.getString("modeltype");
                modelType = PrintModelTypeUtil.bosModelType2Print(modelType);
                modelTypeMap.put(row.getString("number"), modelType);
            }
        } finally {
            dataSet.close();
        }

        for (PrintTask task : taskList) {
            // Forms with no bos_formmeta row get "dynamic", which BosPrintServiceImpl.doPrint
            // builds in its report/dynamic branch without primary keys.
            task.setPrintType(modelTypeMap.getOrDefault(task.getFormId(), "dynamic"));
        }
    }

    /**
     * 执行打印，并为输出的文件生成云打印机的打印任务
     * @param printerId
     * @param work
     * @return
     */
    public static PrtAttach doPrintDirect(String printerId, PrintWork work) {
        // Printing happens first, so an invalid printerId is reported only after the files have
        // already been produced.
        PrtAttach  prtAttach =doPrint(work);
        QFilter[] filters = new QFilter[1];
        // printerId must parse as a decimal long; null or non-numeric text throws
        // NumberFormatException here.
        filters[0] = new QFilter("id", "=", Long.parseLong(printerId));
        DynamicObject cloudPrinter = BusinessDataServiceHelper.loadSingleFromCache("bos_cloudprinter", filters);
        if (cloudPrinter == null) {
            throw new KDBizException("获取打印服务失败，请检查printerId");
        }
        Object printerAddress = cloudPrinter.get("printeraddress");
        Object service = cloudPrinter.get("serviceid");
        // Both the printer address and the referenced service are required; serviceid holds a
        // DynamicObject whose primary key is stored on every task row.
        if (printerAddress == null || service == null) {
            throw new KDBizException("获取打印服务失败，请检查printerId");
        }
        List<PrtAttach.AttachDetail>  attachDetails =prtAttach.getAttachDetail();
        DynamicObject serviceObj = (DynamicObject) service;
        Object serviceId = serviceObj.getPkValue();
        List<DynamicObject> dynamicObjects = new ArrayList<>(attachDetails.size());
        ORM orm = ORM.create();
        // Each output file becomes one bos_printtask row with a new ORM id and a random UUID as
        // its number. Every row gets status '1', type pdf, and the same printer, service, account
        // and user.
        for (PrtAttach.AttachDetail detail : attachDetails) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_printtask");
            Date date = new Date();
            dynamicObject.set("id", orm.genLongId("bos_printtask"));
            dynamicObject.set("name", detail.getFileName());
            dynamicObject.set("number", UUID.randomUUID());
            dynamicObject.set("accountid", String.valueOf(RequestContext.get().getAccountId()));
            dynamicObject.set("serviceId", serviceId);
            dynamicObject.set("bsdprinter", cloudPrinter);
            dynamicObject.set("printeraddress", printerAddress);
            dynamicObject.set("configkey", " ");
            dynamicObject.set("cacheid", " ");
            dynamicObject.set("printstatus", '1');
            dynamicObject.set("filepath", detail.getFilePath());
            dynamicObject.set("modifytime", date);
            dynamicObject.set("createtime", date);
            dynamicObject.set("enable", '1');//默认参数
            dynamicObject.set("printtype", "pdf");//默认参数
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("createtimestamp", System.currentTimeMillis());
            dynamicObjects.add(dynamicObject);
        }

        // All task rows are saved in a single call after the loop.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // The cache key is per service id, e.g. service 42 gives "PrintServiceId:42"; the flag is
        // stored with a time-to-live of 60*60*2 = 7200.
        String key = "PrintServiceId:" + serviceId;
        if (distributeCache.get(key) != "true") {
            distributeCache.put(key, "true", 60 * 60 * 2);
        }
        return prtAttach;
    }

}
