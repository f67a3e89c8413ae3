/*
 * Runs as a background task that exports the rows of an open list page into spreadsheet files and
 * records the run in an export log. execute restores the caller's request context, finds the
 * parent list view and builds the log object, then export loads the column format, collects
 * primary keys from the list's filters and selection, and lets list plugins change the file name,
 * query and masking. exportDatas splits the keys into files and batches by counted entry rows,
 * writes each batch, uploads and possibly zips the files, and reports a download link. Shared
 * fields such as context, exporter, subMainType and exportLogObj are filled in that order.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.util.ExportZipMaker;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.dataconvert.ExportDataConvert;
import kd.bos.mvc.export.dataconvert.ExportFileType;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.collections4.CollectionUtils;

public class ExportDataTask extends AbstractTask {
    private final static Log log = LogFactory.getLog(ExportDataTask.class);

    public static final String CUSTPARAM_CONTEXT = "requestcontext";

    public static final String CUSTPARAM_PARENTPAGEID = "parentpageid";

    public static final String CUSTPARAM_BYLIST = "byList";

    public static final String CUSTPARAM_EXPTTYPE = "expttype";

    public static final String CUSTPARAM_ENTITYNAME = "entityname";

    public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";

    public static final String CUSTPARAM_TEMPLATEID = "templateId";

    public static final String CUSTPARAM_FILLPARENT = "fillparent";

    /**
     * System property key read by getExportMothed; "tojson" writes only through the JSON path,
     * "both" writes through both paths, and any other value, including the default "toexcel", uses
     * only the local converter.
     */
    private static final String SYS_PARAM_EXPORT_MOTHED = "exportdatatask.exportmothed";
    private static final String EXPORT_MOTHED_TO_JSONARRAY = "tojson";
    private static final String EXPORT_MOTHED_TO_EXCEL = "toexcel";
    private static final String EXPORT_MOTHED_BOTH = "both";
    private static final String BOS_EXPORT = "bos-export";

    /**
     * Holds the task parameters merged in by execute; entity number, entity name, template id,
     * export list type and expttype are all read from here, so it must be filled before any getter
     * runs.
     */
    private Map<String, Object> params = new HashMap<>();
    private ExportProgress exportProgress;
    private IFormView parentView;
    /**
     * Filled lazily by getMainType; export and buildExportSubType read the field directly, which
     * works because getAllPkIds reaches getMainType through getListSelectColumns first.
     */
    private BillEntityType mainType;
    /**
     * Main type cut down to the fields chosen for export; rebuilt after every written file and
     * used by load, the JSON path and attachment lookups.
     */
    private BillEntityType subMainType;
    private ExportDataContext context;
    /**
     * Distinct primary keys to export, in query order; their count becomes total, the denominator
     * of every progress report.
     */
    private List<Object> allPkIds;
    private int total;
    private ExportWriterFormat formator;

    private ListDataExporter exporter;

    private ExportDataConvert exportDataConvert;

    // cost time statistics
    private ExportTimer exportTimer = new ExportTimer();

    private DynamicObject exportLogObj;

    /**
     * Set in getAllPkIds after plugins have run; buildExportSubType reads its select fields, so
     * the sub type can only be built after the keys are queried.
     */
    private BeforeQueryOfExportEvent beforeQueryEventArgs;

    protected ExportFileEvent exportEventArgs;

    /**
     * Null means not yet worked out; isFillParent caches its result here on the first call.
     */
    private Boolean isFillParent;

    /**
     * Null means not yet worked out; isExptType caches its result here on the first call.
     */
    private Boolean isExptType;

    /**
     * Resolves the list page once from the session by the parent page id and caches it; returns
     * null when no page id was passed. For list views the form controller's listener is registered
     * on that first lookup only.
     */
    public IFormView getParentView() {
        if (parentView == null) {
            String parentPageId = (String)params.get(CUSTPARAM_PARENTPAGEID);
            if (StringUtils.isBlank(parentPageId))
                return null;

            parentView = SessionManager.getCurrent().getView(parentPageId);
            if (!(parentView instanceof AbstractListView))
                return parentView;
            ((AbstractListView)parentView).getEntityTypeId();
            IFormController srv = parentView.getService(IFormController.class);
            srv.registerListener();
        }
        return parentView;
    }


    /**
     * <p>
     * 默认导出列表下的所有不分页还是翻页的情况，根据此属性来表示，如果为true，则代表了：在用户没有选中任何一行的情况下，导出列表的情况下，会导出列表数据的所有页。所有页是相对查询情况而言，如果有过滤条件、排序条件，则是在符合这些条件的所有页
     * </p>
     * 
     * @return true：会导出所有符合条件的数据
     */
    public boolean isDefaultExportListAll() {
        ListShowParameter showParameter = (ListShowParameter)getParentView().getFormShowParameter();
        if (!(showParameter instanceof ListShowParameter))
            return false;

        // A list without a stored user option falls back to a fresh ListUserOption, so its default
        // decides whether an empty selection exports every matching row.
        ListUserOption listOption = showParameter.getListUserOption();
        if (listOption == null)
            listOption = new ListUserOption();

        return listOption.isDefaultExportListAll();
    }

    public BillList getBillList() {
        return (BillList)getParentView().getControl("billlistap");
    }

    public FilterContainer getFilterContainer() {
        return (FilterContainer)getParentView().getControl("filtercontainerap");
    }

    public String getEntityNumber() {
        return (String)getParams().get("entitynumber");
    }

    public String getExportSuspendCacheKey() {
        // Suffixes the task id so parallel tasks on one entity get separate suspend flags; entity
        // "demo" with task id "t1" gives "EXPT_SUSPEND_demo_t1", and a blank task id gives
        // "EXPT_SUSPEND_demo".
        String taskId = StringUtils.isNotBlank(this.taskId) ? "_" + this.taskId : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }

    public IAppCache getExportSuspendAppCache() {
        // The suspend flag lives in the app cache of the entity's own app; splitFile and
        // splitBatchWriteToExcel poll it between batches.
        return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
    }

    public String getListCaption() {
        return (String)getParams().get("entityname");
    }


    public BillEntityType getMainType() {
        // Resolved once from the entity number; when that number names a query entity, its main
        // entity type is used, so later field lookups run against a bill type.
        if (mainType == null) {
            String entityNumber = getEntityNumber();
            mainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
            
            if (mainType instanceof QueryEntityType)
                mainType = (BillEntityType)((QueryEntityType)mainType).getMainEntityType();
        }

        return mainType;
    }

    public ExportProgress getExportProgress() {
        // Created on first use for the current task id; toExcelByLocalTool hands the raw field to
        // the converter, which relies on export having called this getter before writing starts.
        if (exportProgress == null) {
            exportProgress = new ExportProgressImpl(taskId);
        }
        return exportProgress;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    private long getTemplateId() {
        // A missing template id counts as 0, and a non-Long value is parsed from its string form,
        // so the string "123" and the Integer 123 both give 123L.
        Object templateId = getParams().getOrDefault(CUSTPARAM_TEMPLATEID, 0l);
        return templateId instanceof Long ? (Long)templateId : Long.valueOf(String.valueOf(templateId));
    }

    private boolean isExptType() {
        if (isExptType != null) {
            return isExptType;
        }


        // Only an EXPORT_LIST_TYPE of "EXPT" counts as the export-model layout; the answer is
        // cached, since it is asked for on every batch and file.
        Optional<ExportModelTypeEnum> exportModelType = getExportModelType();
        if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_EXPT) {
            isExptType = true;
            return true;
        }
        isExptType = false;
        return false;
    }

    private boolean isFillParent() {
        if (isFillParent != null) {
            return isFillParent;
        }

        // Without an entity number no stored setting can be read, so filling parent data is off.
        Object entityNumber = getParams().get("entitynumber");
        if (entityNumber == null) {
            isFillParent = false;
            return false;
        }

        IExportService exportService = ServiceFactory.getService(IExportService.class);
        Optional<ExportModelTypeEnum> exportModelType = getExportModelType();
        // Import layout uses the stored import-template setting and defaults to false; export
        // layout uses the export-template setting and defaults to true; any other or missing list
        // type gives false.
        if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_IMPT) {
            Optional<Boolean> autoFullSuperInfoAtImportTemplate =
                    exportService.getSettingOfAutoFullSuperInfoAtImportTemplate(entityNumber.toString());
            if (autoFullSuperInfoAtImportTemplate.isPresent()) {
                isFillParent = autoFullSuperInfoAtImportTemplate.get();
                return isFillParent;
            }

            isFillParent = false;
            return false;
        }

        if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_EXPT) {
            Optional<Boolean> autoFullSuperInfoAtExportTemplate =
                    exportService.getSettingOfAutoFullSuperInfoAtExportTemplate(entityNumber.toString());
            if (autoFullSuperInfoAtExportTemplate.isPresent()) {
                isFillParent = autoFullSuperInfoAtExportTemplate.get();
                return isFillParent;
            }

            isFillParent = true;
            return true;
        }

        isFillParent = false;
        return false;
    }

    private Optional<ExportModelTypeEnum> getExportModelType() {
        // Maps the raw EXPORT_LIST_TYPE parameter to the enum; only the exact strings "IMPT" and
        // "EXPT" match, anything else is treated as unknown.
        Object exportListType = getParams().get("EXPORT_LIST_TYPE");
        if (exportListType == null) {
            return Optional.empty();
        }

        if ("IMPT".equals(exportListType.toString())) {
            return Optional.of(ExportModelTypeEnum.MODEL_FOR_IMPT);
        }

        if ("EXPT".equals(exportListType.toString())) {
            return Optional.of(ExportModelTypeEnum.MODEL_FOR_EXPT);
        }

        return Optional.empty();
    }

    public String getExptType() {
        // An explicit expttype parameter wins; otherwise "3" is used for the export layout and "2"
        // for anything else, which requires EXPORT_LIST_TYPE to be present in that case.
        if (getParams().containsKey(CUSTPARAM_EXPTTYPE)) {
            return (String)getParams().get(CUSTPARAM_EXPTTYPE);
        }

        return getParams().get("EXPORT_LIST_TYPE").equals("EXPT") ? "3" : "2";
    }

    public DynamicObject getExportLogObj() {
        return exportLogObj;
    }

    private String getExportMothed() {
        // Read from JVM system properties on each call, not from the task parameters.
        return System.getProperty(SYS_PARAM_EXPORT_MOTHED, EXPORT_MOTHED_TO_EXCEL);
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDBizException {
        log.info("kd.bos.mvc.export.ExportDataTask execute start ---------");
        // 恢复调用方传入的请求上下文
        if (params != null) {
            this.params.putAll(params);
            Object custCtx = params.get(CUSTPARAM_CONTEXT);
            if (custCtx instanceof RequestContext) {
                RequestContext.set((RequestContext)custCtx);
            } else if (custCtx != null) {
                RequestContext reqctx = JSONObject.parseObject(custCtx.toString(), RequestContext.class);
                RequestContext.set(reqctx);
            }
        }
        
        IFormView parentView = getParentView();

        // Without an open list page there are no rows to export, so the progress is failed and no
        // log record is created or saved.
        if (parentView == null || !(parentView instanceof IListView)) {
            getExportProgress().fail(ResManager.loadKDString("父列表已经关闭，无法获取需要引出的单据",
                "ExportDataTask_0", BOS_EXPORT, new Object[0]));
            return;
        }

        // Built before export because buildContext copies its primary key into the context as the
        // log id used for download links.
        exportLogObj = buildExportLogObj();

        boolean success = false;
        try {
            log.info("kd.bos.mvc.export.ExportDataTask export start ---------");
            export();
            log.info("kd.bos.mvc.export.ExportDataTask export end ---------");
            success = true;
        } catch (Throwable e) {
            log.error(e);
            // A business exception keeps its own message; other errors show a formatted stack
            // trace only when the system parameter allows it, and otherwise a generic message
            // telling the user to check the logs.
            String errMsg = null;
            if (e instanceof KDBizException) {
                errMsg = e.getMessage();
            } else if (SystemParamServiceHelper.isShowStackTrace()) {
                errMsg = ListExporter.formatException(e);
            }
            if (StringUtils.isBlank(errMsg)) {
                errMsg = ResManager.loadKDString("引出失败，请查日志分析", "ExportDataTask_1", BOS_EXPORT, new Object[0]);
            }

            exportLogObj.set("logs", errMsg);
            throw new KDBizException(e,
                new ErrorCode("exportdataerror", ResManager.loadKDString("引出数据异常", "ExportDataTask_2",
                    BOS_EXPORT, new Object[0])));
        } finally {
            // Runs on success and failure alike, so the log is always saved and the progress
            // always gets the log id and completion before any exception leaves the task.
            saveExportLog(success);

            getExportProgress().feedbackLogId(exportLogObj.getPkValue());
            getExportProgress().complete();
            log.info(exportTimer.toString());
        }

    }


    public void export() throws Exception {
        // Order matters here: the format feeds getListFields inside getAllPkIds, and buildContext
        // needs exportLogObj from execute.
        formator = loadExportFormat();
        this.context = buildContext();
        allPkIds = getAllPkIds();
        total = allPkIds.size();

        exportLogObj.set("total", total);
        this.context.setAllPkIds(allPkIds);

        // Recomputed from the format and main type, so plugin changes to select fields affect only
        // the sub type built next, not this context set.
        Set<String> selectFields = getListSelectColumns();
        this.context.setSelectFields(selectFields);

        // Needs beforeQueryEventArgs, which getAllPkIds has just set.
        subMainType = buildExportSubType();

        List<ExportWriterFormat> formats = new ArrayList<>();
        formats.add(formator);

        this.context.setSubMainType(subMainType);
        this.context.setFormats(formats);
        String appId = ShowFormHelper.getBizAppId(getParentView().getFormShowParameter());
        FieldControlRules fieldControlRules =
            getFieldControlRules(appId, this.context.getBillList().getEntityType().getName());
        this.context.setFieldControlRules(fieldControlRules);

        // Reports zero progress against the total so the client can show the job size before any
        // rows are written.
        getExportProgress().feedbackProgress(total, 0);

        // 判断父单据列表的导出事件： 获取文件名
        String defaultFileName = genListDataExportFileName();
        exportEventArgs = new ExportFileEvent(getParentView(), getMainType(), defaultFileName);

        SensitiveArgs sensitiveArgs = new SensitiveArgs(this);

        // Plugins may rename the file or set a custom header, and may register masking rules;
        // those rules are stored in the context only when a list plugin proxy exists.
        AbstractListViewPluginProxy proxy = getListPluginProxy();
        if (proxy != null) {
            proxy.fireBeforeExportFile(exportEventArgs);
            proxy.fireBeforeDesensitive(sensitiveArgs);
            this.context.setSensitiveArgs(sensitiveArgs);
        }

        // First writer; splitBatchWriteToExcel replaces it after each finished file, so this
        // instance covers the first file only.
        exporter = new ListDataExporter("sheet1", formats, exportEventArgs.getCustomHeaderMap(), isExptType(),mainType.getName());
        this.context.setExcelWriter(exporter);

        // Number and date formats follow the current user's settings, looked up by the numeric
        // user id.
        FormatObject format = FormatFactory.getFormat(Long.valueOf(RequestContext.get().getUserId()));
        this.context.setFormatObject(format);
        this.context.setApplyMaterialPrecision(FmtInfoUtils.applyMaterialPrecision());

        exportDatas();
    }

    /**
     * 字符类型的主键值原样返回，其余类型转换为Long
     */
    private Object safeConvert(int dbType, Object value) {
        if (null == value) {
            return null;
        }
        // DBType.String
        if (java.sql.Types.VARCHAR == dbType || java.sql.Types.NVARCHAR == dbType || java.sql.Types.CHAR == dbType) {
            return value;
        } else {
            if (value instanceof String) {
                return Long.parseLong((String)value);
            } else if (value instanceof Number) {
                return ((Number)value).longValue();
            }
            return Long.parseLong(value.toString());
        }
    }

    private void exportDatas() throws Exception {
        // Each inner list holds the attachment maps of one bill; a non-empty result makes the
        // final download a zip that also holds the attachments.
        List<List<Map<String, Object>>> attachArr = new ArrayList<>();

        List<ExportFileInfo> fileList = splitFile(allPkIds, formator); // 把导出的业务单拆分成多个导出文件
        // Returns an empty list when the user suspends the export, which ends the method without a
        // URL or log download link.
        fileList = splitBatchWriteToExcel(fileList, attachArr);
        if (CollectionUtils.isEmpty(fileList))
            return;

        // One file is served by its own URL; several files are packed into one zip first.
        String url = getFinalUrl(exporter, getMainType(), fileList, exportEventArgs.getFileName());
        // 附件打包下载
        if (!attachArr.isEmpty()) {
            url = zipExportFiles(exporter, getMainType(), url, attachArr, exportEventArgs.getFileName());
        }
        // 返回完整的url
        url = UrlService.getAttachmentFullUrl(url);

        // 文件下载鉴权
        String attachId;
        // With file permission checking on, the attachment id comes from the permission helper and
        // names the export log record; otherwise it is the Base64 text of "<logId>@bos_exportlog",
        // for example "42@bos_exportlog" when the log id is 42.
        boolean checkFilePermission  = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
        if (checkFilePermission) {
            String entityNum = context.getBillList().getEntityType().getName();
            String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
            String logEntityNum =  "bos_exportlog";
            Object logPkId = context.getLogId();
            String fileType = "";
            attachId = PermissionParam.genAttacId(appId,entityNum,logEntityNum, logPkId, fileType);
        } else {
            attachId = context.getLogId() + "@bos_exportlog";
            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
        }
        // The user gets a download link routed through the attachment action, while the log keeps
        // the direct file URL below.
        String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;
        getExportProgress().feedbackFileUrl(downloadUrl);

        exportLogObj.set("downloadurl", url);

    }

    private List<ExportFileInfo> splitBatchWriteToExcel(List<ExportFileInfo> fileList,
                                                        List<List<Map<String, Object>>> attachArr) throws Exception {
        // 忽略表头的占位
        int rowIndex = isExptType() ? 1 : 4;
        // 第1次循环取附件,只拉取一次
        boolean firstBatch = true;
        int complete = 0;
        String exportMothed = getExportMothed();
        String url = null;
        for (ExportFileInfo fileInfo : fileList) {
            for (List<Object> subPkIds : fileInfo.getPkIdGroups()) {
                context.setBigBillComplete(fileInfo.getBigBillComplete());
                // Checked before each batch; the flag is removed so a later run is not stopped by
                // it, and the empty result tells exportDatas to stop.
                if (getExportSuspendAppCache().get(getExportSuspendCacheKey(), String.class) != null) {
                    getExportSuspendAppCache().remove(getExportSuspendCacheKey());
                    return new ArrayList<>();
                }
    
                List<DynamicObject> objs = load(subPkIds);
                // The JSON path must run before the local converter, because toExcelByLocalTool
                // empties the list of loaded objects.
                if (StringUtils.equals(exportMothed, EXPORT_MOTHED_TO_JSONARRAY) || StringUtils.equals(exportMothed, EXPORT_MOTHED_BOTH)) {
                    // Attachment flags are passed only on the first batch of the whole run, when
                    // attachments are already known and parent filling is off.
                    boolean existAttachments = firstBatch && !attachArr.isEmpty() && !isFillParent(); // 附件只查询一次
                    rowIndex = toExcelBySerTool(objs, rowIndex, existAttachments);
                }
    
                if (!StringUtils.equals(exportMothed, EXPORT_MOTHED_TO_JSONARRAY)) {
                    rowIndex = toExcelByLocalTool(objs, rowIndex, attachArr);
                }
    
                // Parts of a bill split across several files carry a false flag, so the bill's
                // keys count toward progress only once, on its last file.
                if (fileInfo.getBigBillComplete()) {
                    complete += subPkIds.size();
                    exportLogObj.set("complete", complete);
                    getExportProgress().feedbackProgress(total, complete); // 反馈导出进度
                }
    
                firstBatch = false;
            }
            
            // Finishing a file: the writer is flushed through the plugin hook and its URL stored,
            // then a fresh sub type, format list and writer are built and the row index reset so
            // the next file starts with its own header layout.
            exporter.clear();
            url = exporter.flush(getListPluginProxy(), exportEventArgs);
            fileInfo.setUrl(url);
            
            subMainType = buildExportSubType();
            List<ExportWriterFormat> formats = new ArrayList<>();
            formats.add(formator);
            exporter = new ListDataExporter("sheet1", formats, exportEventArgs.getCustomHeaderMap(), isExptType(),mainType.getName());
            context.setSubMainType(subMainType);
            context.setFormats(formats);
            context.setExcelWriter(exporter);
            rowIndex = isExptType() ? 1 : 4;
        }
        return fileList;
    }

    
    @Deprecated
    private int toExcelBySerTool(List<DynamicObject> objs, int rowIndex, boolean existAttachments) throws Exception {
        Date beginTime = new Date();
        String json = SerializationUtils.toJsonString(objs);
        JSONArray jsonArr = JSONArray.parseArray(json);
        if (!objs.isEmpty()) {
            List<DynamicObject> lstMainOrg = new ArrayList<>();
            for (DynamicObject obj : objs) {
                // Gathers one main-organisation value per object in the same order as the JSON
                // array, so index i pairs each row with its own object; it is null when the sub
                // type has no main org property.
                MainOrgProp mainOrgProp = subMainType.getMainOrgProperty();
                lstMainOrg.add(
                    mainOrgProp == null ? null : (DynamicObject)mainOrgProp.getValueFast(obj));
            }

            // 数据转换
            for (int i = 0; i < jsonArr.size(); i++) {
                DynamicObject mainOrg = lstMainOrg.get(i);
                exporter.handleData(jsonArr.getJSONObject(i), subMainType, mainOrg);
            }

            // 数据格式化
            DynamicObjectCollection coll = new DynamicObjectCollection(subMainType, null, objs);
            exporter.formatData(coll, subMainType, jsonArr);
        }

        // A row that spreads over several sheet rows returns its height; starting at 4 with
        // offsets 3 and 1 the index ends at 8, and offsets of 0 or 1 still advance by one.
        for (int i = 0; i < objs.size(); i++) {
            int offset = exporter.writeData(jsonArr.getJSONObject(i), rowIndex, formator, existAttachments,
                exportEventArgs.getFileName(), isFillParent());
            if (offset > 1)
                rowIndex += offset;
            else
                rowIndex++;
        }

        exportTimer.addTimeBySerTool(beginTime);
        return rowIndex;
    }
    
    private FieldControlRules getFieldControlRules(String appId, String formId) {
        // The user id is parsed before the app id check, so a non-numeric id fails even when no
        // app id is known.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (StringUtils.isBlank(appId))
            return null;

        // 获取该单据所有被控制的字段
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
        // Null stands for no field restrictions, both when the service returns nothing and when
        // the rule list is empty, so consumers need only a null check.
        if ((fieldControlRules == null) || (fieldControlRules.getFieldControlRuleDtos() == null) ||
            fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
            return null;
        }

        return fieldControlRules;
    }

    private int toExcelByLocalTool(List<DynamicObject> objs, int rowIndex, List<List<Map<String, Object>>> attachArr)
        throws Exception {
        Date beginTime = new Date();
        // Created once and reused for every batch and file so its totals and attachment list carry
        // across; later writers reach it through the shared context.
        if (exportDataConvert == null) {
            exportDataConvert = new ExportDataConvert(context, ExportFileType.Excel);
            exportDataConvert.setExportProgress(exportProgress);
            exportDataConvert.setTotal(total);
            exportDataConvert.setAttachArr(attachArr);
        }

        int currRowIndex = rowIndex;
        // Returns the number of sheet rows written, so starting at row 4 with 250 rows the next
        // batch begins at 254.
        int rowCount = exportDataConvert.export(objs.toArray(new DynamicObject[0]), currRowIndex);
        exportDataConvert.getExportResult();

        // Empties the caller's list, which is why the JSON path must run first within a batch.
        objs.clear();
        objs = null;

        exportTimer.addTimeByLocalTool(beginTime);
        return currRowIndex + rowCount;
    }

    private void loadAttachment(List<DynamicObject> objs, List<List<Map<String, Object>>> attachArr) {
        List<Object> pkIds = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            // Keys are normalised by type so the lookups below get longs for numeric keys and
            // unchanged strings for character keys.
            int dbType = obj.getDataEntityType().getPrimaryKey().getDbType();
            Object pkValue = safeConvert(dbType, obj.getPkValue());
            pkIds.add(pkValue);
        }

        IAttachmentModelProxy attachmentModel = ServiceFactory.getService(IAttachmentModelProxy.class);
        Set<Object> attachPkIds = attachmentModel.filterExistAttachmentByExport(subMainType.getName(), new HashSet<>(pkIds));

        // The service returns keys as strings, so each key is compared by its string form and
        // bills without attachments are dropped.
        pkIds.removeIf(pk -> !attachPkIds.contains(pk.toString()));

        for (Object id : pkIds) {
            List<Map<String, Object>> atts = attachmentModel.getAttachmentsByExport(subMainType.getName(), id);
            if (!atts.isEmpty()) {
                // The bill key is stored on the first attachment, where zipExportFiles reads it to
                // name that bill's folder; every remaining key adds a list, even an empty one.
                atts.get(0).put("pkId", id);
            }
            attachArr.add(atts);
        }
    }

    protected List<Object> getAllPkIds() {
        Date beginTime = new Date();

        BillList billList = getBillList();
        FilterContainer filterContainer = getFilterContainer();
        // Refreshing the filter panel first makes the export use the filter values now shown on
        // the page.
        if (filterContainer != null)
            filterContainer.refresh();

        IListModel listModel = ((IListView)getParentView()).getListModel();
        // Key fields and the list's columns are set on the model so the query builder from its
        // provider matches the list the user sees.
        listModel.setNeedKeyFields(true);
        listModel.setListFields(billList.getListFields());
        IListDataProvider provider = listModel.getProvider();
        FilterParameter filterParameter = billList.generalFilterParameter();
        QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider());
        qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[0]));

        if (StringUtils.isNotBlank(filterParameter.getOrderBy()))
            qb.setOrderBys(filterParameter.getOrderBy());

        Set<String> selectFields = getListSelectColumns();

        // List plugins may replace the select fields, order and filters; the returned event is
        // reused for the key query and later for the sub type.
        beforeQueryEventArgs = fireBeforeQueryEvent(selectFields, qb.getOrderBys(), qb.getFilters());
        String orderby = beforeQueryEventArgs.getOrderBys();
        // An order clause made only of a comma would break the query, so it is replaced by a
        // single space.
        if (orderby != null && orderby.trim().equals(","))
            orderby = " "; // 排序条件仅为逗号时以空格代替

        // Fetches every matching key without a row limit; the selection below only narrows this
        // ordered list.
        List<Object> listPkIds = QueryServiceHelper.queryPrimaryKeys("export", qb.getEntityType(),
            beforeQueryEventArgs.getFilters(), orderby, -1);


        boolean isExportAll = checkIsExportAll();
        if (!isExportAll) {
            Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();

            if (selectIds == null || selectIds.length == 0) {
                isExportAll = isDefaultExportListAll();
                if (!isExportAll)
                    return new ArrayList<>(0);
            } else {
                // Walks backwards so removals leave the remaining indexes intact and query order
                // is kept; keys [5, 3, 9] with selection {9, 5} give [5, 9].
                Set<Object> selectIdSet = new HashSet<>(Arrays.asList(selectIds));
                ListIterator<Object> it = listPkIds.listIterator(listPkIds.size()); // start at last element

                while (it.hasPrevious()) {
                    if (!selectIdSet.contains(it.previous()))
                        it.remove();
                }

            }
        }

        exportTimer.addTimeGetAllPKIds(beginTime);

        // Keeps the first occurrence of each key, so duplicates from joined queries do not write a
        // bill twice.
        return listPkIds.stream().distinct().collect(Collectors.toList()); // 去除重复的主键
    }

    /**
     * Counts as "export all" only when the grid's select-all flag is on and the selected rows
     * reach the smaller of the bill count and the system limit.
     */
    private boolean checkIsExportAll() {
        BillList billList = getBillList();
        AbstractGrid.GridState state = billList.getEntryState();
        boolean isExportAll = state.isSelectAllRows();
        if (!isExportAll)
            return false;

        int selectRowSize = billList.getSelectedRows().size();
        int sysParamListMaxLimit = getSysParamListMaxLimit();
        // With limit 100000 and 2500 matching bills, 2500 selected rows count as all and 2000 do
        // not; with 150000 bills, 100000 selected rows are enough.
        int billDataCount = billList.queryBillDataCount();
        
        if(billDataCount < sysParamListMaxLimit){
            isExportAll = selectRowSize >= billDataCount;
        }else {
            isExportAll = selectRowSize >= sysParamListMaxLimit;
        }

        return isExportAll;
    }

    private int getSysParamListMaxLimit() {
        BillParam billParam = ParameterHelper.getBillParam(getEntityNumber());
        if (billParam != null && billParam.getOverallParam() != null) {
            // The configured maximum is capped at 100000, the same value used when no bill
            // parameter is configured.
            int maxReturnData = billParam.getOverallParam().getMaxReturnData();
            if (maxReturnData > 100000) {
                maxReturnData = 100000; // 不超过获取主键的上限
            }
            return maxReturnData;
        }
        return 100000;
    }

    /**
     * Groups the keys into files and, inside each file, into load batches: a batch holds at most
     * 1000 bills, or is closed once it reaches 100000 entry rows, and a file closes before passing
     * ExportFileInfo.maxFileRowSize rows. Bills without entry rows count as one row, and the whole
     * export may not pass 10,000,000 rows.
     */
    private List<ExportFileInfo> splitFile(List<Object> allPKIds, ExportWriterFormat exportColFormats) {
        Date beginTime = new Date();
        int billBatchSize = 1000;
        int rowBatchSize = 100000;
        int curBatchRowCount = 0;
        int curFileRowCount = 0;
        long totalRowCount = 0;

        List<Object> curBatchPKIds = new ArrayList<>(billBatchSize);
        List<List<Object>> pkIdGroups = new ArrayList<>(1);
        List<ExportFileInfo> fileList = new ArrayList<>(1);


        List<Object> otherPKIds = new ArrayList<>(allPKIds);

        // 取第一个分录实体，用于统计各单据的行数
        EntityType firstEntryType = getFirstEntryType(exportColFormats);

        while (!otherPKIds.isEmpty()) {
            // Checked once per slice of up to 1000 keys; the flag is removed and an empty list
            // returned, which stops exportDatas.
            if (getExportSuspendAppCache().get(getExportSuspendCacheKey(), String.class) != null) {
                getExportSuspendAppCache().remove(getExportSuspendCacheKey());
                return new ArrayList<>();
            }
            
            // subList is a live view of the remaining keys, so clearing it at the end of the loop
            // removes this slice from otherPKIds.
            List<Object> subPkIds = otherPKIds.subList(0, Math.min(otherPKIds.size(), billBatchSize));

            // PKID, ROW_COUNT
            Map<Object, Integer> billRowCounts = getEntryRowCount(subPkIds, subMainType, firstEntryType, null);

            // The running total covers every counted row, so the limit check fails fast before any
            // rows are loaded.
            totalRowCount += getCurrentBatchTotalRow(subPkIds, billRowCounts);
            if (totalRowCount > 10000000L) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。",
                        "ExportDataTask_8", BOS_EXPORT, new Object[0]),
                    10000000));
            }

            for (int i = 0; i < subPkIds.size(); i++) {
                Object pkId = subPkIds.get(i);

                Integer billRowCount = billRowCounts.getOrDefault(pkId, 1); // 可能存在单据无分录的情形， 返回不包含这个pkid

                boolean bigBill =
                    billRowCount.intValue() >= rowBatchSize || billRowCount.intValue() >= ExportFileInfo.maxFileRowSize; // 大单据，单独处理分割

                if (bigBill) {
                    // 大单据超过单个文件行数的按文件数拆分; 低于的放入新的批次中,或当前批次中
                    if (billRowCount.intValue() >= ExportFileInfo.maxFileRowSize) { // 先封存之前的分组，再按文件数拆分该单据
                        if (!curBatchPKIds.isEmpty()) {
                            pkIdGroups.add(curBatchPKIds);
                        }
                        if (CollectionUtils.isNotEmpty(pkIdGroups)) {
                            fileList.add(createExportFileInfo(pkIdGroups, Boolean.TRUE));
                            curFileRowCount = 0;
                            curBatchPKIds = new ArrayList<>(billBatchSize);
                            pkIdGroups = new ArrayList<>(1);
                            curBatchRowCount = 0;
                        }
                        int fileCount = ExportFileInfo.getFileCount(billRowCount);

                        for (int j = 0; j < fileCount; j++) {
                            curBatchPKIds.add(pkId);
                            pkIdGroups.add(curBatchPKIds);
                            boolean bigBillComplete = (j == fileCount - 1); // 标记该大单据的最后一个文件
                            fileList.add(createExportFileInfo(pkIdGroups, bigBillComplete));
                            curFileRowCount = 0;
                            pkIdGroups = new ArrayList<>(1);
                            curBatchPKIds = new ArrayList<>(billBatchSize);
                            curBatchRowCount = 0;
                        }

                    } else {
                        // A bill between the batch limit and the file limit gets a group of its
                        // own in the current file, after any open batch is closed, and its rows
                        // count toward the file total.
                        if (!curBatchPKIds.isEmpty()) {
                            pkIdGroups.add(curBatchPKIds);
                            curBatchPKIds = new ArrayList<>(1);
                        }
                        curBatchPKIds.add(pkId);
                        pkIdGroups.add(curBatchPKIds);
                        curBatchPKIds = new ArrayList<>(billBatchSize);
                        curBatchRowCount = 0;
                        curFileRowCount += billRowCount;
                    }
                } else { // 常规分支的数据量大小判定
                    curBatchRowCount += billRowCount;
                    curFileRowCount += billRowCount;
                    // Adding this bill would pass the file limit, so the current file is closed
                    // and a new one starts holding this bill's rows; the key itself is added to
                    // the new batch just below.
                    if (curFileRowCount > ExportFileInfo.maxFileRowSize) { // 当前文件加上该单据后超过限制,
                                                                           // 封存当前文件。
                        if (pkIdGroups.size() == 0 || !curBatchPKIds.isEmpty())
                            pkIdGroups.add(curBatchPKIds);
                        fileList.add(createExportFileInfo(pkIdGroups, Boolean.TRUE));
                        curFileRowCount = billRowCount;
                        curBatchPKIds = new ArrayList<>(billBatchSize);
                        pkIdGroups = new ArrayList<>(1);
                        curBatchRowCount = billRowCount;
                    }
                    curBatchPKIds.add(pkId);
                    // 批次行数或单据数达到上限时封存当前批次
                    if (curBatchRowCount >= rowBatchSize || curBatchPKIds.size() >= billBatchSize) {
                        pkIdGroups.add(curBatchPKIds);
                        curBatchPKIds = new ArrayList<>(billBatchSize);
                        curBatchRowCount = 0;
                    }
                }
            }

            // 清空子列表，即从 otherPKIds 中移除本批次
            subPkIds.clear();
        }

        // Whatever is still open after the last slice becomes the final file, flagged complete.
        if (CollectionUtils.isNotEmpty(curBatchPKIds))
            pkIdGroups.add(curBatchPKIds);
        if (CollectionUtils.isNotEmpty(pkIdGroups)) {
            fileList.add(createExportFileInfo(pkIdGroups, Boolean.TRUE));
        }
        exportTimer.addTimeSplitBatch(beginTime);
        return fileList;
    }

    /**
     * Bills missing from the count map count as one row; keys a, b, c with counts a=3 and b=5 give
     * 3 + 5 + 1 = 9.
     */
    private int getCurrentBatchTotalRow(List<Object> subPkIds, Map<Object, Integer> billRowCounts) {
        int currentBatchTotalRow = 0;
        for (Object subPkId : subPkIds) {
            currentBatchTotalRow += billRowCounts.getOrDefault(subPkId, 1);
        }
        return currentBatchTotalRow;
    }

    private EntityType getFirstEntryType(ExportWriterFormat exportColFormats) {
        EntityType firstEntryType = null;
         // Takes the entity of the first nested format and walks up to the entry that hangs
         // directly under the main entity; with no nested formats the result is null and every
         // bill counts as one row.
         if (!exportColFormats.next.isEmpty()) {
             // 选择查询字段对应key，在实体目录中查询分录EntityType信息
             //  有分录，赋值firstEntryType为查询字段对应key的item
            firstEntryType = subMainType.getAllEntities().get(exportColFormats.next.get(0).name);
             // 向上查找，直到直接隶属于主实体的分录
             while (!(firstEntryType.getParent() instanceof MainEntityType)) {
                 firstEntryType = firstEntryType.getParent();
             }
         }
        return firstEntryType;
    }

    private ExportFileInfo createExportFileInfo(List<List<Object>> pkIdGroups, boolean bigBillComplete) {
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setPkIdGroups(pkIdGroups);
        fileInfo.setBigBillComplete(bigBillComplete);
        return fileInfo;
    }

    protected Map<Object, Integer> getEntryRowCount(List<Object> subPKIds, BillEntityType billEntityType,
                                                    EntityType entryType, EntityType subEntityType) {
        Map<Object, Integer> billRowCounts = new LinkedHashMap<>(subPKIds.size());
        // Long key lists are split into chunks of 10000 to keep the SQL IN list bounded; 25000
        // keys give queries of 10000, 10000 and 5000, each run without a sub entry type.
        if (subPKIds.size() > 10000) {
            List<Object> copyPKIds = new ArrayList<>(subPKIds);
            while (true) {
                List<Object> oneBatchPkList = copyPKIds.subList(0, Math.min(10000, copyPKIds.size()));
                if (copyPKIds.size() == 0) {
                    break;
                }
                Map<Object, Integer> curBatchMapping =
                    getEntryRowCount(oneBatchPkList, billEntityType, entryType, null);
                billRowCounts.putAll(curBatchMapping);
                oneBatchPkList.clear();
            }
            return billRowCounts;
        }
        // 场景无子表
        // 数量 entryType == null
        // 子表 entryType!=null && subEntityType==null
        // 孙子 entryType!=null && subEntityType !=null
        // 虚拟单据 有可能 所有instance 的实体为空
        if (entryType == null || StringUtils.isBlank(entryType.getAlias()) || entryType.getPrimaryKey() == null
            || StringUtils.isBlank(entryType.getPrimaryKey().getAlias()) || billEntityType.getPrimaryKey() == null
            || StringUtils.isBlank(billEntityType.getPrimaryKey().getAlias())) {
            return billRowCounts;
        }

        List<SqlParameter> params = new ArrayList<>();
        // The key's column type decides both the SQL parameter type and how keys are read back, so
        // map keys match the long or string key values used by splitFile.
        final boolean isLongPKType = billEntityType.getPrimaryKey() instanceof LongProp;

        StringBuilder buildSql = getSearchEntitySql(subPKIds, billEntityType, entryType, subEntityType, params, isLongPKType);

        // PK = LONG or VARCHAR
        ResultSetHandler<Map<Object, Integer>> action = new ResultSetHandler<Map<Object, Integer>>() {
            @Override
            public Map<Object, Integer> handle(ResultSet rs) throws Exception {
                Map<Object, Integer> rowCounts = new HashMap<>(subPKIds.size());
                while (rs.next()) {
                    Object id = isLongPKType ? rs.getLong(1) : rs.getString(1);
                    Integer rowCount = rs.getInt(2);
                    rowCounts.put(id, rowCount);
                }
                return rowCounts;
            }
        };

        // Runs against the bill's own database route; bills with no entry rows are absent from the
        // result.
        billRowCounts = DB.query(new DBRoute(billEntityType.getDBRouteKey()), buildSql.toString(),
            params.toArray(new SqlParameter[params.size()]), action);
        return billRowCounts;
    }

    private StringBuilder getSearchEntitySql(List<Object> subPKIds, BillEntityType billEntityType,
                                             EntityType entryType, EntityType subEntityType, List<SqlParameter> params, boolean isLongPKType) {
        // Without a sub entry type only entry rows are counted; with one, rows are counted at sub
        // entry level.
        if (subEntityType == null) {
            return buildSql(subPKIds, billEntityType, entryType, params, isLongPKType);
        }
        return buildSql(subPKIds, billEntityType, entryType, subEntityType, params, isLongPKType);

    }

    /**
     * Produces "SELECT billKey,count(entryKey) FROM entryTable WHERE billKey in (? ,?,?) GROUP BY
     * billKey" with one placeholder per key; parameters are named ":FID0", ":FID01", ":FID02" and
     * so on, and the key list must not be empty.
     */
    private StringBuilder buildSql(List<Object> subPKIds, BillEntityType billEntityType, EntityType entryType,
                                   List<SqlParameter> params, boolean isLongPKType) {
        StringBuilder sqlBuilder = new StringBuilder();
        String billPkIdAlias = billEntityType.getPrimaryKey().getAlias();
        String entityPkIdAlias = entryType.getPrimaryKey().getAlias();
        String entityNumber = entryType.getAlias();
        sqlBuilder.append("SELECT ").append(billPkIdAlias).append(',');
        sqlBuilder.append("count(").append(entityPkIdAlias).append(')').append(' ');
        sqlBuilder.append("FROM  ").append(entityNumber).append(' ');
        sqlBuilder.append("WHERE ");

        // billPkId in (?,?,?)
        sqlBuilder.append(billPkIdAlias).append(" in (? ");
        params.add(new SqlParameter(":FID0", isLongPKType ? java.sql.Types.BIGINT : java.sql.Types.VARCHAR, subPKIds.get(0)));
        for (int i = 1; i < subPKIds.size(); i++) {
            sqlBuilder.append(",?");
            params.add(new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? java.sql.Types.BIGINT : java.sql.Types.VARCHAR, subPKIds.get(i)));
        }
        sqlBuilder.append(')');
        sqlBuilder.append(" GROUP BY ").append(billPkIdAlias);
        return sqlBuilder;
    }

    /**
     * The inner query lists each bill and entry pair; the left join to the sub entry table then
     * yields one row per sub row, or one row for an entry with none, and the outer count adds
     * these per bill. An entry with three sub rows plus one entry without any gives 4.
     */
    private StringBuilder buildSql(List<Object> subPKIds, BillEntityType billEntityType, EntityType entryType,
                                   EntityType subEntryType, List<SqlParameter> params, boolean isLongPKType) {
        StringBuilder sqlBuilder = new StringBuilder();
        String billPkIdAlias = billEntityType.getPrimaryKey().getAlias();
        String entityPkIdAlias = entryType.getPrimaryKey().getAlias();
        String entityNumber = entryType.getAlias();
        String subEntryTypeAlias = subEntryType.getAlias();

        // 两层查询：先按单据与分录分组，再关联子分录计数
        sqlBuilder.append("SELECT ").append(billPkIdAlias).append(',');
        sqlBuilder.append("count(").append(billPkIdAlias).append(')').append(" FROM");
        sqlBuilder.append('(').append("SELECT ").append(billPkIdAlias).append(',');
        sqlBuilder.append(entityPkIdAlias).append(' ');
        sqlBuilder.append("FROM  ").append(entityNumber).append(' ');
        sqlBuilder.append("WHERE ");

        // billPkId in (?,?,?)
        sqlBuilder.append(billPkIdAlias).append(" in (? ");
        params.add(new SqlParameter(":FID0", isLongPKType ? java.sql.Types.BIGINT : java.sql.Types.VARCHAR, subPKIds.get(0)));
        for (int i = 1; i < subPKIds.size(); i++) {
            sqlBuilder.append(",?");
            params.add(new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? java.sql.Types.BIGINT : java.sql.Types.VARCHAR, subPKIds.get(i)));
        }
        sqlBuilder.append(')');

        sqlBuilder.append(" GROUP BY ").append(billPkIdAlias).append(',').append(entityPkIdAlias).append(") t1");
        sqlBuilder.append(" LEFT JOIN ").append(subEntryTypeAlias).append(" ON ");
        sqlBuilder.append("t1.").append(entityPkIdAlias).append(" = ").append(subEntryTypeAlias).append(".")
            .append(entityPkIdAlias);
        sqlBuilder.append(" GROUP BY t1.").append(billPkIdAlias);

        return sqlBuilder;
    }

    /**
     * Needs exportLogObj to exist already, since its primary key becomes the context's log id; the
     * order is left empty here.
     */
    private ExportDataContext buildContext() {
        long templateId = getTemplateId();

        boolean fillParent = isFillParent();

        BillList billList = getBillList();

        BillEntityType mainEntityType = (BillEntityType)billList.getEntityType();
        String mainEntityDisplayName = mainEntityType.getDisplayName().toString();

        return new ExportDataContext()
            .setLogId(exportLogObj.getPkValue())
            .setMainEntityDisplayName(mainEntityDisplayName)
            .setExptType(getExptType())
            .setBillList(billList)
            .setMainEntityType(mainEntityType)
            .setOrderby("")
            .setFillParent(fillParent)
            .setTemplateId(templateId)
            .setListPageId(getParentView().getPageId());
    }

    /**
     * A new log starts with bill status "C" and export status "0"; its field values are set before
     * the code rule runs, since the number is generated from the object, and its id is a new
     * global long.
     */
    private DynamicObject buildExportLogObj() {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject obj = (DynamicObject)objType.createInstance();

        obj.set("bizobject", getListCaption());
        obj.set("billstatus", "C");
        obj.set("exportstatus", "0");
        obj.set("createtime", TimeServiceHelper.now());
        obj.set("creator", RequestContext.get().getUserId());
        obj.set("expttype", getExptType());

        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_exportlog", obj, null);
        obj.set("billno", billno);

        obj.set("id", DBServiceHelper.genGlobalLongId());
        return obj;
    }

    /**
     * Marks the export finished with status "1" and a finish time on both outcomes; error text was
     * already written to "logs" by execute.
     */
    private void saveExportLog(boolean success) {
        exportLogObj.set("exportstatus", "1");
        exportLogObj.set("finishtime", TimeServiceHelper.now());
        SaveServiceHelper.save(exportLogObj.getDataEntityType(), new DynamicObject[] {exportLogObj});
    }

    /**
     * Sends a message to one user whose content is the download URL and whose link opens the
     * matching export log record.
     */
    protected void notifyDownload(Object logId, BillEntityType mainEntityType, String url, Long uid) {
        MessageInfo messageInfo = new MessageInfo();
        StringBuilder yzjMessage = new StringBuilder();
        yzjMessage.append(url);

        messageInfo.setTitle(ResManager.loadKDString("引出已完成，请复制下载链接在新页签中打开", "ExportDataTask_4",
            BOS_EXPORT, new Object[0]));
        messageInfo.setTag(mainEntityType.getDisplayName().toString());
        messageInfo.setContent(yzjMessage.toString());
        messageInfo.setMessageType("message");
        messageInfo.setUserIds(Collections.singletonList(uid));
        messageInfo.setContentUrl(
            UrlService.getDomainContextUrl() + "/ierp/index.html?formId=bos_exportlog&pkId=" + logId);
        MessageCenterServiceHelper.sendMessage(messageInfo);

    }

    private ExportWriterFormat loadExportFormat() {
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        String formatJson = metaService.getExportWriter(getEntityNumber(), getTemplateId(), null, null);
        // The metadata service returns a JSON array of writer formats; only the first is used, for
        // the entity and template of this task.
        List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);


        return formats.get(0);
    }

    /**
     * Starts from the format's list fields and adds fields that values depend on: the control
     * field of decimal fields, the "_tag" companion of large text fields, and the main
     * organisation field.
     */
    protected Set<String> getListSelectColumns() {
        BillEntityType mainType = getMainType();
        List<String> list = getListFields();
        Set<String> selectFields = new HashSet<>(list);
        for (String fieldKey : list) {
            IDataEntityProperty prop = mainType.getAllFields().get(fieldKey);
            if (prop instanceof DecimalProp) {
                String controlPropName = ((DecimalProp)prop).getControlPropName();
                if (StringUtils.isNotBlank(controlPropName)) {
                    selectFields.add(controlPropName);
                }
            } else if (prop instanceof LargeTextProp) { // 查询列表大文本时,主实体的key+_tag
                selectFields.add(fieldKey + "_tag");
            }
        }

        String mainOrgKey = mainType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgKey)) {
            selectFields.add(mainOrgKey);
        }
        return selectFields;
    }

    protected List<String> getListFields() {
        return formator.listFields(new ArrayList<>());
    }

    private BillEntityType buildExportSubType() {
        Set<String> selectFields = new HashSet<>(16);
        // The plugin-adjusted, comma-separated select fields are split and blank entries dropped
        // before the sub entity type is built from them.
        String[] fields = StringUtils.split(beforeQueryEventArgs.getSelectFields(), ",");
        for (String field : fields) {
            if (StringUtils.isNotBlank(field))
                selectFields.add(field);
        }
        return (BillEntityType)mainType.getSubEntityType(selectFields);
    }

    private String genListDataExportFileName() {
        long templateId = getTemplateId();
        DynamicObject templateData =
            templateId > 0 ? BusinessDataServiceHelper.loadSingleFromCache(templateId, "bos_importtemplate") : null;

        String fileName = ResManager.loadKDString("引出数据_", "ExportDataTask_5", BOS_EXPORT, new Object[0]);
        if (templateData != null) { // 根据引入模板加载
            fileName += templateData.get("name");
        } else { // 通过列表名获取
            BillEntityType listEntityType = (BillEntityType)EntityMetadataCache.getDataEntityType(
                FormMetadataCache.getFormConfig(getEntityNumber()).getEntityTypeId());
            fileName += (listEntityType).getDisplayName();
        }

        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        String nowDateFormat = format.format(now);
        // A timestamp in MMddHHmmss form is appended so repeated exports of one list get distinct
        // names.
        fileName += String.format("_%s", nowDateFormat);

        // Characters from the listed ASCII and full-width punctuation set are removed so the name
        // can be used as a file name.
        return fileName
            .replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]", "")
            .replaceAll(" ", "_");
    }

    private List<DynamicObject> load(List<Object> subPkIds) {
        DynamicObject[] arr = BusinessDataServiceHelper.load(subPkIds.toArray(), subMainType);
        List<DynamicObject> objs = new ArrayList<>(arr.length);
        Map<Object, DynamicObject> map = new HashMap<>(16);
        // The loader may return objects in any order or skip missing ones, so results are mapped
        // by key and put back in requested order, dropping keys that failed to load.
        for (DynamicObject obj : arr)
            map.put(obj.getPkValue(), obj);

        for (Object id : subPkIds) {
            DynamicObject obj = map.get(id);
            if (obj != null)
                objs.add(obj);
        }

        AbstractListViewPluginProxy proxy = getListPluginProxy();

        if (proxy != null) {// 查询后事件
            AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(getParentView(), objs.toArray(new DynamicObject[0]));

            proxy.fireAfterQueryOfExport(e);

            // A plugin that flags a custom order replaces the whole list with its own values,
            // which may change the number of objects.
            if (e.isCustomOrder()) { // 重新排序
                objs.clear();
                for (DynamicObject obj : e.getQueryValues())
                    objs.add(obj);
            }
        }

        return objs;
    }

    private String zipExportFiles(ListDataExporter exporter, BillEntityType mainEntityType, String url,
                                  List<List<Map<String, Object>>> attachArr, String fileName) {
        // The zip holds one folder per bill with attachments, named with the stored bill key, plus
        // the exported spreadsheet at the root; empty attachment lists leave their folder slot
        // null.
        BatchDownloadRequest attachReq = new BatchDownloadRequest(fileName + ".zip");
        BatchDownloadRequest.Dir[] attDirs = new BatchDownloadRequest.Dir[attachArr.size()];
        for (int i = 0; i < attachArr.size(); i++) {
            List<Map<String, Object>> attachs = attachArr.get(i);
            if (!attachs.isEmpty()) {
                BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(ResManager.loadKDString("附件-", "ExportDataTask_6", BOS_EXPORT,
                    new Object[0]) + attachs.get(0).get("pkId"));
                BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[attachs.size()];
                for (int j = 0; j < files.length; j++) {
                    Map<String, Object> att = attachs.get(j);
                    files[j] = new BatchDownloadRequest.File((String)att.get("name"), (String)att.get("url"));
                }

                dir.setFiles(files);

                attDirs[i] = dir;
            }
        }

        attachReq.setDirs(attDirs);

        attachReq.setFiles(new BatchDownloadRequest.File[] {new BatchDownloadRequest.File(fileName + ".xlsx", url)});

        File temp = null;
        try {
            // 先写入临时文件，再上传
            temp = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (OutputStream fos = new FileOutputStream(temp)) {
                service.batchDownload(attachReq, fos, null);
            }

            try (InputStream fin = new FileInputStream(temp)) {
                url = exporter.upload(mainEntityType, fileName + ".zip", fin);
            }

            Files.delete(temp.toPath());

            return url;
        } catch (IOException e) {
            throw new KDException(e,
                new ErrorCode("", String.format(ResManager.loadKDString("生成引出文件失败：%s", "ExportDataTask_7",
                    BOS_EXPORT, new Object[0]), e.getMessage())));
        } finally {
            // Deletes the temp file when an upload or write failed before the earlier delete ran.
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    private void sleep(int cycleTime) {
        int count = 0;

        // Any count outside 1 to 10 is treated as 10; an interrupt ends the wait early without
        // being rethrown.
        if (cycleTime < 1 || cycleTime > 10)
            cycleTime = 10;

        try {
            while (count < cycleTime) {
                Thread.sleep(1000);
                count++;
            }
        } catch (InterruptedException e) {
        }
    }

    private BeforeQueryOfExportEvent fireBeforeQueryEvent(Set<String> selectFields, String orderby, QFilter[] filters) {
        // Select fields are passed to plugins as one comma-separated string, which
        // buildExportSubType splits again.
        String selectfieldsStr = StringUtils.join(selectFields.toArray(), ",");
        BeforeQueryOfExportEvent e = new BeforeQueryOfExportEvent(getParentView(), selectfieldsStr, orderby, filters);

        AbstractListViewPluginProxy pluginProxy = getListPluginProxy();
        // Without a list plugin proxy the event goes back unchanged, so the original fields, order
        // and filters stay in force.
        if (pluginProxy == null)
            return e;

        ListViewPluginProxy proxy = (ListViewPluginProxy)pluginProxy;

        proxy.fireBeforeQueryOfExport(e);

        return e;
    }

    protected AbstractListViewPluginProxy getListPluginProxy() {
        IFormView view = getParentView();
        // Only a ListView parent provides a list plugin proxy; other views give null and every
        // plugin hook in this task is skipped.
        if (view instanceof ListView) {
            return (AbstractListViewPluginProxy)view.getService(FormViewPluginProxy.class);
        }
        return null;
    }

    protected String getFinalUrl(ExcelWriter exporter, BillEntityType mainType, List<ExportFileInfo> fileList,
                                 String fileName) {
        String url;
        // Several files are zipped into one download; a single file keeps its own URL, so the list
        // must hold at least one entry.
        if (fileList.size() > 1) {
            url = ExportZipMaker.createZip(exporter, mainType, fileList, fileName);
        } else {
            url = fileList.get(0).getUrl();
        }
        return url;
    }

    /**
     * Adds up elapsed milliseconds per phase across all calls; execute logs the totals through
     * toString when the task ends.
     */
    class ExportTimer {
        private long timeBySerTool = 0l;
        private long timeByLocalTool = 0l;
        private long timeGetAllPKIds = 0l;
        private long timeSplitBatch = 0l;

        public long getTimeBySerTool() {
            return timeBySerTool;
        }

        public long getTimeByLocalTool() {
            return timeByLocalTool;
        }

        public long getTimeGetAllPKIds() {
            return timeGetAllPKIds;
        }

        public long getTimeSplitBatch() {
            return timeSplitBatch;
        }

        public void addTimeBySerTool(Date beginTime) {
            Date endTime = new Date();
            this.timeBySerTool = endTime.getTime() - beginTime.getTime() + timeBySerTool;
        }

        public void addTimeByLocalTool(Date beginTime) {
            Date endTime = new Date();
            this.timeByLocalTool = endTime.getTime() - beginTime.getTime() + timeByLocalTool;
        }

        public void addTimeGetAllPKIds(Date beginTime) {
            Date endTime = new Date();
            this.timeGetAllPKIds = endTime.getTime() - beginTime.getTime() + timeGetAllPKIds;
        }

        public void addTimeSplitBatch(Date beginTime) {
            Date endTime = new Date();
            this.timeSplitBatch = endTime.getTime() - beginTime.getTime() + timeSplitBatch;
        }

        @Override
        public String toString() {
            return String.format(
                "get all pkids: %s; split batch: %s; export by JsonArray: %s; export by local tool: %s",
                timeGetAllPKIds, timeSplitBatch, timeBySerTool, timeByLocalTool);
        }

    }
}
