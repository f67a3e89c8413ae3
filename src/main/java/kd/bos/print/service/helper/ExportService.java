/*
 * Exports print templates for a batch of print jobs to PDF or Excel and leaves the result under a
 * task id. A constructor must run first: it fills the shared ExecuteContext with a service proxy,
 * task id, language and limits that every later step reads. doExport turns each PrintJob into a
 * RuntimeModel by parsing its template, scanning its controls for data sources and linking them
 * into main, referenced and child sources, then attaching plugins and a watermark. Models are then
 * routed to the HTML engine for rich text, the fast ExecuteEngine, or the shared NotePrinter,
 * which collects all pages into one exported file.
 */
package kd.bos.print.service.helper;

import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.WaterMark;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.watermark.IWaterMarkProxy;
import kd.bos.print.api.PrintContext;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.ctrl.common.util.StreamUtil;
import kd.bos.print.core.ctrl.kdf.form2.ui.INotePrintHelper;
import kd.bos.print.core.ctrl.kdf.form2.ui.NotePrinter;
import kd.bos.print.core.ctrl.print.config.ui.PageSetupModel;
import kd.bos.print.core.ctrl.print.printjob.IPrintJob;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.RefDataSource;
import kd.bos.print.core.data.datasource.RefParam;
import kd.bos.print.core.data.datasource.WorkflowDataSource;
import kd.bos.print.core.execute.ExecuteEngine;
import kd.bos.print.core.execute.HtmlPrintEngine;
import kd.bos.print.core.execute.PrintBrowser;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.model.designer.ReportModel;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrintServiceProxy;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.service.provider.AttachmentServiceProvider;
import kd.bos.print.service.provider.CacheServiceProvider;
import kd.bos.print.service.provider.FontServiceProvider;
import kd.bos.print.service.provider.FormulaServiceProvider;
import kd.bos.print.service.provider.SensitiveServiceProvider;
import kd.bos.print.service.provider.UserServiceProvider;
import kd.bos.print.service.transform.PrintMetadataReader;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * @Description: 打印导出服务
 */
public class ExportService {
    private static final Log log = LogFactory.getLog(ExportService.class);

    /**
     * Created lazily and reused for the life of this service. Its printer is cleared at the start
     * of each normal export, so pages from every model in one run build up and are exported
     * together as one file.
     */
    private NotePrinter _notePrinter;

    protected NotePrinter getNotePrinter() {
        if (_notePrinter == null) {
            _notePrinter = new NotePrinter();
        }
        return _notePrinter;
    }


    /**
     * Passes a null task id, so setContext generates a fresh one from the database id sequence.
     */
    public ExportService(String lang) {
        setContext(null, lang);
    }


    /**
     * A non-blank taskId is kept as given, so the export results are stored under the caller's id.
     */
    public ExportService(String taskId, String lang) {
        setContext(taskId, lang);
    }

    /**
     * Builds a PrintServiceProxy from the font (SimSun by default), user, attachment, formula,
     * cache and sensitive-data providers. It installs that proxy with the task id, language, page
     * limit and hidden exceptions into ExecuteContext, which the rest of this class reads.
     */
    private void setContext(String taskId, String lang) {
        PrintServiceProxy serviceProxy = new PrintServiceProxy();
        IFontService fontService = new FontServiceProvider();
        fontService.setDefaultFont(new PrtFont("宋体", "SimSun", "simsun.ttc"));
        serviceProxy.register(fontService);
        serviceProxy.register(UserServiceProvider.getProvider());
        serviceProxy.register(AttachmentServiceProvider.getProvider());
        serviceProxy.register(new FormulaServiceProvider());
        //打印隐私保护，根据租户配置是否开启，默认开启
        String prtEnablePrivacy = SystemPropertyUtils.getProptyByTenant("PRT_ENABLE_PRIVACY", RequestContext.get().getTenantId());
        serviceProxy.register(CacheServiceProvider.getProvider());
        // Privacy stays on unless the tenant property equals "false" in any letter case; a missing
        // value or any other text keeps it on. For example "FALSE" turns it off, but "no" leaves
        // it on.
        boolean enablePrivacy = true;
        if ("false".equalsIgnoreCase(prtEnablePrivacy)) {
            enablePrivacy = false;
        }
        serviceProxy.register(new SensitiveServiceProvider(enablePrivacy));
        ExecuteContext executeContext = ExecuteContext.get();
        // A blank value covers both null from the single-argument constructor and whitespace;
        // either way a new long id from the t_svc_printresult sequence becomes the task id.
        if (StringUtils.isBlank(taskId)) {
            taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        }
        executeContext.setTaskId(taskId);
        executeContext.setServiceProxy(serviceProxy);
        // The language is set on both PrintContext and ExecuteContext, because other code reads it
        // from each of them.
        PrintContext.get().setLang(lang);
        executeContext.setLang(lang);
        executeContext.setPageLimit(5000);
        executeContext.setShowExp(false);
    }


    /**
     * Builds the runtime model for one job. The plugin proxy is built before the data sources and
     * is put on the model, the data provider and the context, so plugins are in place when data
     * loads. The provider is also registered with the context's service proxy, where
     * doExportNormal later reaches it as the data service.
     */
    private RuntimeModel loadR1Model(PrintJob job) {
        //获取模板基本信息及模板信息
        PrintMetadata metadata = job.getMetadata();
        //获取模板对应的数据集合
        IPrintDataProvider dataProvider = job.getDataProvider();
        PrintMetadataReader reader = new PrintMetadataReader();
        //解析获得ReportModel
        ReportModel rm = reader.parseModel(metadata);
        //把模板模型封装至运行时模型中
        RuntimeModel runtimeModel = new RuntimeModel(rm);
        ReportModel reportModel = runtimeModel.getReportModel();
        //获取模板打印信息
        reportModel.getR1PrintInfo();
        //设置单据Id
        runtimeModel.setFormId(job.getFormId());
        //设置PkId集合
        runtimeModel.setPkIds(job.getPkIds());
        //设置模板名称
        runtimeModel.setPdfName(metadata.getName().getLocaleValue());
        //设置拼格打印标识
        runtimeModel.setSplicePrint(metadata.getPaper().isSplicePrint());
        //构造打印插件代理
        PrintPluginProxy proxy = buildPrintPluginProxy(job);
        // The proxy is null when the template has no plugins, and that null is passed on to the
        // model, the provider and the context.
        runtimeModel.setPluginProxy(proxy);
        dataProvider.setPluginProxy(proxy);
        ExecuteContext.get().getServiceProxy().register(dataProvider);
        //设置到执行上下文
        ExecuteContext.get().setPluginProxy(proxy);
        //扫描报表模型，把该模板用到的数据集合一次性封装至映射中
        Map<String, PrtDataSource> dataSources = buildDataSource(job);
        //设置数据提供类，并把构造好的数据集合设置至provider中
        runtimeModel.hookDataProvider(dataProvider, dataSources);
        // A non-blank license type replaces the form's configured watermark with a text watermark
        // showing that license type; either way a watermark is set only when the template paper
        // enables it.
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        String licenseType = licenseService.getLicenseType();
        //设置水印
        if (metadata.getPaper().isShowWaterMark()) {
            WaterMark wm;
            if (StringUtils.isNotBlank(licenseType)) {
                wm = new WaterMark();
                wm.setText(licenseType);
                wm.setTextType("1");
                wm.setType("1");
                wm.setPicture("");
            } else {
                // Without a license type, the watermark is whatever the watermark service has
                // cached for this job's form id.
                IWaterMarkProxy waterMarkService = ServiceFactory.getService(IWaterMarkProxy.class);
                wm = waterMarkService.loadFromCache(job.getFormId());
            }
            runtimeModel.setWaterMark(wm);
        }
        return runtimeModel;
    }

    /**
     * 构建打印插件代理，模板未配置插件时返回null
     *
     * @param job 打印任务
     * @return 打印插件代理
     */
    private PrintPluginProxy buildPrintPluginProxy(PrintJob job) {
        PrintMetadata metadata = job.getMetadata();
        String pluginstr = metadata.getPlugins();
        if (StringUtils.isBlank(pluginstr)) {
            return null;
        }
        // The plugin string is parsed as a JSON list, and each map in it is one plugin's settings
        // handed to PrintPluginProxy.
        List<Map<String, Object>> plugins = (List<Map<String, Object>>) SerializeUtils.fromJsonString(pluginstr, List.class);
        return new PrintPluginProxy(plugins);
    }

    /**
     * 根据模板控件扫描出的数据源，构建打印所需的数据源集合
     *
     * @param job 打印任务
     * @return 打印数据源集合
     */
    private Map<String, PrtDataSource> buildDataSource(PrintJob job) {
        PrintMetadata metadata = job.getMetadata();
        String type = metadata.getType();
        String mainFormId = metadata.getFormId();
        // Scanning runs before the template-type check, so its result is also computed for system
        // templates, which then get an empty map.
        Map<String, PrtDataSource> dataSourceMap = scanField(metadata);
        Map<String, PrtDataSource> resultDsMap = new HashMap<>(16);
        boolean isSysTpl = "PrintTplMetadata".equals(type);
        if (isSysTpl) {
            return resultDsMap;
        }
        //普通业务单据
        MainDataSource mainDataSource = (MainDataSource) dataSourceMap.remove(mainFormId);
        if (mainDataSource == null) {
            mainDataSource = new MainDataSource(mainFormId, DsType.MAIN, mainFormId);
        }
        //设置页面id
        mainDataSource.setPageId(job.getPageId());
        //默认增加主键id
        mainDataSource.getQueryField().add("id");
        resultDsMap.put(mainFormId, mainDataSource);
        //获取模板中的所有导入单据相关信息
        Map<String, Map> refMap = getRefMap(metadata);
        for (Map.Entry<String, PrtDataSource> entry : dataSourceMap.entrySet()) {
            String key = entry.getKey();
            //引入对象时，key为ds名字
            String[] arr = key.split("\\.");
            String dsFormId = arr[0];
            PrtDataSource dataSource = entry.getValue();
            DsType dsType = dataSource.getDsType();
            Map map = refMap.get(dsFormId);
            //为引入对象
            if (map != null) {
                // A referenced form is set up only once, on the first key seen for it; later keys
                // of the same form skip straight to the child handling below.
                if (!resultDsMap.containsKey(dsFormId)) {
                    RefDataSource refDataSource = (RefDataSource) dataSourceMap.get(dsFormId);
                    if (refDataSource == null) {
                        refDataSource = new RefDataSource(dsFormId, dsFormId);
                    }
                    //获取关联字段
                    String unionField = (String) map.get("unionfield");
                    // The unionfield value is itself a JSON string holding mainunionfield,
                    // combofield and importunionfield.
                    Map unionObj = SerializationUtils.fromJsonString(unionField, Map.class);
                    //基础资料字段按id关联
                    String mainUnionField = (String) unionObj.get("mainunionfield");
                    DynamicProperty property = mainDataSource.getMainEntityType().getProperty(mainUnionField);
                    // Basedata fields are joined on their id. For example a main field "customer"
                    // that is a BasedataProp becomes "customer.id".
                    if (property instanceof BasedataProp) {
                        mainUnionField = mainUnionField + ".id";
                    }
                    // The main query must fetch its join field, or the referenced rows could not
                    // be matched to main rows.
                    mainDataSource.getQueryField().add(mainUnionField);
                    //引入单据联合字段combofield
                    String unionCp = (String) unionObj.get("combofield");
                    //引入单据关联字段
                    String refField = (String) unionObj.get("importunionfield");
                    property = refDataSource.getMainEntityType().getProperty(refField);
                    if (property instanceof BasedataProp) {
                        refField = refField + ".id";
                    }
                    RefParam refParam = new RefParam(mainUnionField, unionCp, refField);
                    refDataSource.setRefParam(refParam);
                    //过滤条件
                    String filtercondition = (String) map.get("filtercondition");
                    if (StringUtils.isNotBlank(filtercondition)) {
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filtercondition, FilterCondition.class);
                        refDataSource.setFilterCondition(filterCondition);
                    }
                    mainDataSource.addRefDs(refDataSource);
                    resultDsMap.put(dsFormId, refDataSource);
                }
                // The header key of a referenced form is fully handled above. Entry keys of that
                // form, such as "ref.entry", go on and are attached below as children of the
                // RefDataSource.
                if (StringUtils.equals(key, dsFormId)) {
                    continue;
                }
            }
            if (dsType == DsType.CUSTOM) {
                CustomDataSource customDs = (CustomDataSource) dataSource;
                customDs.setFormId(job.getFormId());
                customDs.setPkId(job.getPkId());
                customDs.setPageId(job.getPageId());
                resultDsMap.put(key, dataSource);
            } else if (dsType == DsType.SYS) {
                resultDsMap.put(key, dataSource);
            } else if (dsType == DsType.APPROVELINE || dsType == DsType.APPROVEACTIVITY) {
                WorkflowDataSource workflowDataSource = (WorkflowDataSource) dataSource;
                workflowDataSource.setWorkFlowParams(job.getWorkFlowParams());
                // The workflow source takes the job's primary key as its business key, turned into
                // a string by concatenation.
                workflowDataSource.setBusinessKey(job.getPkId() + "");
                resultDsMap.put(key, workflowDataSource);
            } else {
                // The header, either the main source or a referenced one, is found under the form
                // part of the key. It is already in resultDsMap because the main source is added
                // before the loop and the referenced branch runs before this point for any key of
                // that form.
                FormDataSource headDataSource = (FormDataSource) resultDsMap.get(dsFormId);
                if (dsType == DsType.SUBENTRY) {
                    //分录关联子单据时，需要拼接头部对象后面的分录对象，才是其正确关联的分录key
                    EntityType entityType = headDataSource.getEntityType(key);
                    // The parent entry key joins the header's name with the subentry's parent
                    // entity name. For example "sal_order" plus "entryentity" gives
                    // "sal_order.entryentity".
                    String entryKey = headDataSource.getDsName() + "." + entityType.getParent().getName();
                    PrtDataSource prtDataSource = dataSourceMap.get(entryKey);
                    // If no control used the parent entry, a placeholder ENTRY source that queries
                    // only "id" is added so subentry rows can still link to their entry. If it was
                    // scanned, it is attached when the loop reaches its own key.
                    if (prtDataSource == null) {
                        prtDataSource = new PrtDataSource(entryKey, DsType.ENTRY);
                        prtDataSource.addField("id");
                        headDataSource.addChildDs(prtDataSource);
                    }
                }
                headDataSource.addChildDs(dataSource);
            }
        }
        return resultDsMap;
    }


    /**
     * 获取模板中包含的所有导入单据的相关信息
     *
     * @param metadata 模板对象
     * @return 导入单据信息映射
     */
    private Map<String, Map> getRefMap(PrintMetadata metadata) {
        // The map is keyed by each item's formId. Collectors.toMap throws IllegalStateException if
        // two referenced items share a formId.
        Map<String, Map> refMap = null;
        String refDs = metadata.getRefDs();
        if (StringUtils.isNotBlank(refDs)) {
            List<Map> resList = SerializationUtils.fromJsonString(refDs, List.class);
            refMap = resList.stream().collect(Collectors.toMap((item) -> (String) item.get("formId"), (item) -> item));
        } else {
            // A blank refDs gives an immutable empty map, so every lookup in buildDataSource
            // returns null and no key is treated as referenced.
            refMap = Collections.EMPTY_MAP;
        }
        return refMap;
    }

    /**
     * 扫描模板控件，找到所有数据源对应的字段名，用于填充数据
     *
     * @param metadata 模板对象
     * @return 打印数据源集合
     */
    private Map<String, PrtDataSource> scanField(PrintMetadata metadata) {
        // Walks every control on every page and keeps only BaseDsControl ones. It groups their
        // bind fields by data source key, so each source later queries just the fields the
        // template shows.
        Map<String, PrtDataSource> dsMap = new HashMap<>();
        for (List<Control> page : metadata.getPages()) {
            for (Control control : page) {
                if (control instanceof BaseDsControl) {
                    BaseDsControl ctrl = (BaseDsControl) control;
                    //主/辅单据控件ds为formid， 子/主分录控件ds为formid.entryid
                    String ds = ctrl.getDataSource();
                    //数据源类型
                    String dsTypeStr = ctrl.getDsType();
                    DsType dsType = DsType.from(dsTypeStr);
                    // Layout grid rows with no data source or bind field are left out. Rows with a
                    // data source but no type default to ENTRY.
                    if (control instanceof LayoutGridRow) {
                        if (StringUtils.isBlank(ds) || StringUtils.isBlank(ctrl.getBindField())) {
                            //布局单元格行未配置数据源或绑定字段时，不加入查询
                            continue;
                        } else if (StringUtils.isBlank(dsTypeStr)) {
                            dsType = DsType.ENTRY;
                        }
                    }
                    // Controls with no data source are skipped unless they are formulas, because a
                    // formula names its sources inside its own formula data.
                    if (StringUtils.isBlank(ds) && DsType.FORMULA != dsType) {
                        continue;
                    }
                    // The first control seen for a data source decides its type and class; later
                    // non-formula controls on the same data source only add their bind fields.
                    if (!dsMap.containsKey(ds) || dsType == DsType.FORMULA) {
                        // Each formula item carries its own dataSource, bindField and dsType, so
                        // one formula can add fields to several sources. The loop reuses ds and
                        // dsType for each item, and items that are not maps are ignored.
                        if (dsType == DsType.FORMULA) {
                            List<Object> formulaData = ctrl.getFormulaData();
                            for (Object object : formulaData) {
                                if (object instanceof Map) {
                                    ds = (String) ((Map) object).get("dataSource");
                                    String bf = (String) ((Map) object).get("bindField");
                                    dsType = DsType.from((String) ((Map) object).get("dsType"));
                                    if (!dsMap.containsKey(ds)) {
                                        PrtDataSource dataSource = getDataSource(ds, dsType);
                                        dataSource.addField(bf);
                                        dsMap.put(ds, dataSource);
                                    } else {
                                        PrtDataSource d = dsMap.get(ds);
                                        d.addField(bf);
                                    }
                                }
                            }
                        } else {
                            PrtDataSource dataSource = getDataSource(ds, dsType);
                            dataSource.addField(ctrl.getBindField());
                            dsMap.put(ds, dataSource);
                        }
                    } else {
                        PrtDataSource dataSource = dsMap.get(ds);
                        dataSource.addField(ctrl.getBindField());
                    }
                }
            }
        }
        return dsMap;
    }

    /**
     * Maps a data source type to the class that loads it. MAIN and MAIN_REPORT both become
     * MainDataSource, and SYS or any type not listed becomes a plain PrtDataSource.
     */
    private PrtDataSource getDataSource(String ds, DsType dsType) {
        PrtDataSource dataSource;
        if (dsType == DsType.MAIN || dsType == DsType.MAIN_REPORT) {
            dataSource = new MainDataSource(ds, dsType, ds);
        } else if (dsType == DsType.REF) {
            dataSource = new RefDataSource(ds, ds);
        } else if (dsType == DsType.CUSTOM) {
            dataSource = new CustomDataSource(ds);
        } else if (dsType == DsType.SYS) {
            dataSource = new PrtDataSource(ds, dsType);
        } else if (dsType == DsType.APPROVEACTIVITY || dsType == DsType.APPROVELINE) {
            dataSource = new WorkflowDataSource(ds, dsType, ds);
        } else {
            dataSource = new PrtDataSource(ds, dsType);
        }
        return dataSource;
    }

    @Deprecated
    public boolean exportPdf(List<PrintJob> jobs, OutputStream outputStream) {
        String taskId = doExport(jobs, "pdf");
        PrtAttach prtAttach = ExecuteService.getAttachService().getPrtAttach(taskId);
        PrtAttach.AttachDetail attachDetail = null;
        for (PrtAttach.AttachDetail prtDetail : prtAttach.getAttachDetail()) {
            if ("C".equalsIgnoreCase(prtDetail.getSource())) {
                attachDetail = prtDetail;
                break;
            }
        }
        if (attachDetail == null) {
            return false;
        }
        String firstFilePath = attachDetail.getFilePath();
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(firstFilePath);
        try {
            StreamUtil.copy(inputStream, outputStream, 1024);
            return true;
        } catch (Exception e) {
            log.error(e);
            return false;
        } finally {
            StreamUtil.closeStream(inputStream);
        }
    }

    /**
     * jobs must not be empty, since the context's form id is taken from the first job. The
     * returned task id is the one set in the constructor, under which the attachment service
     * stores the exported files.
     */
    public String doExport(List<PrintJob> jobs, String printType) {
        List<RuntimeModel> runModelList = new ArrayList<>();
        List<RuntimeModel> richRunModelList = new ArrayList<>();
        ExecuteContext.get().setFormId(jobs.get(0).getFormId());
        String richTextNewEnable = SystemPropertyUtils.getProptyByTenant("richtext_print_newenable", RequestContext.get().getTenantId());
        for (int i = 0; i < jobs.size(); i++) {
            RuntimeModel runtimeModel = loadR1Model(jobs.get(i));
            // Excel export of a rich-text template throws before anything is exported. The
            // KDBizException is raised outside the try below, so it reaches the caller unwrapped
            // and names the template.
            if (runtimeModel.getReportModel().hasRichText()) {
                if ("xls".equals(printType)) {
                    String message = ResManager.loadKDString("模版：%s，包含富文本控件，暂不支持导出Excel。",
                            "BosPrintBusinessServiceImpl_0", "bos-print-service");
                    message = String.format(message, runtimeModel.getPdfName());
                    throw new KDBizException(message);
                }
                //如果开关打开，则使用新的打印引擎。
                if ("true".equalsIgnoreCase(richTextNewEnable)) {
                    runModelList.add(runtimeModel);
                } else {
                    richRunModelList.add(runtimeModel);
                }
            } else {
                runModelList.add(runtimeModel);
            }
        }
        try {
            if (!runModelList.isEmpty()) {
                doExport(printType, runModelList);
            }
            if (!richRunModelList.isEmpty()) {
                HtmlPrintEngine htmlPrintEngine = new HtmlPrintEngine();
                htmlPrintEngine.execute(richRunModelList);
            }
        } catch (Exception e) {
            log.error("打印导出pdf失败", e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return ExecuteContext.get().getTaskId();
    }

    /**
     * Records which path was chosen in ExecuteContext before running it, so the engines can read
     * that choice.
     */
    private void doExport(String printType, List<RuntimeModel> runModelList) {
        if (isRunFast(printType, runModelList)) {
            ExecuteContext.get().setRunFast(true);
            doExportFast(printType, runModelList);
        } else {
            ExecuteContext.get().setRunFast(false);
            doExportNormal(printType, runModelList);
        }
    }

    /**
     * Fast mode is the default. It is off only when the tenant property is exactly "false"
     * (case-sensitive, so "FALSE" still runs fast) or when exporting to "xls".
     */
    private boolean isRunFast(String printType, List<RuntimeModel> runModelList) {
        String printModelFast = SystemPropertyUtils.getProptyByTenant("PRT_FAST_MODEL", RequestContext.get().getTenantId());
        if ("false".equals(printModelFast) || "xls".equals(printType)) {
            return false;
        }
        return true;
    }

    private void doExportFast(String printType, List<RuntimeModel> runModelList) {
        ExecuteEngine engine = new ExecuteEngine(printType);
        engine.execute(runModelList);
    }

    /**
     * Puts every model into the one shared printer so the export yields a single file named after
     * the first model. Before each model's print job is created, its plugin proxy is set on the
     * context and the data service so data loading uses that model's plugins.
     */
    private void doExportNormal(String printType, List<RuntimeModel> runModelList) {
        if (runModelList == null || runModelList.isEmpty()) {
            return;
        }
        getNotePrinter().getPrinter().clear();
        INotePrintHelper[] browsers = new INotePrintHelper[runModelList.size()];
        for (int i = 0; i < runModelList.size(); i++) {
            RuntimeModel runtimeModel = runModelList.get(i);
            ExecuteContext.get().setPluginProxy(runtimeModel.getPluginProxy());
            ExecuteContext.get().getServiceProxy().getDataService().setPluginProxy(runtimeModel.getPluginProxy());
            NotePrinter printer = getNotePrinter();
            browsers[i] = createPrintHelper(printer);
            //跨单据打印
            browsers[i].setCrossPrint(true);
            IPrintJob printJob = browsers[i].createPrintJob(runtimeModel);
            printer.getPrinter().setWaterMark(runtimeModel.getWaterMark());
            //设置背景图
            R1PrintInfo riPrintInfo = runtimeModel.getReportModel().getR1PrintInfo();
            String bgImageUrl = riPrintInfo.getBgImageUrl();
            // A background image is applied only when it is enabled, its URL is not blank and
            // image bytes are found. It is drawn at the page origin.
            if (riPrintInfo.isShowBgImage() && StringUtils.isNotBlank(bgImageUrl)) {
                byte[] imageByte = runtimeModel.getImageByte(bgImageUrl);
                if (imageByte != null) {
                    Image image = ImageUtil.makeImage(imageByte);
                    PageSetupModel pageSetupModel = printJob.getConfig().getPageSetupModel();
                    pageSetupModel.setBackGroundFillMode(PageSetupModel.FILL_ORIGIN);
                    pageSetupModel.setBackGround(image);
                }
            }
        }
        // The name is read before the list is cleared. Clearing empties the list that doExport
        // passed in.
        String name = runModelList.get(0).getPdfName();
        runModelList.clear();
        if ("xls".equals(printType)) {
            getNotePrinter().getPrinter().getIOManager().exportToXls(name);
        } else {
            getNotePrinter().getPrinter().getIOManager().exportToPdf(name);
        }
    }

    /**
     * Each model gets its own PrintBrowser with cross-document printing on, all bound to the same
     * printer control, so their pages join one output.
     */
    private INotePrintHelper createPrintHelper(NotePrinter notePrinter) {
        INotePrintHelper helper = new PrintBrowser();
        helper.setCrossPrint(true);
        helper.setPrinterCtrl(notePrinter.getPrinter());
        return helper;
    }

    @Deprecated
    protected StringBuilder prepareCrossPrint(List<PrintJob> jobs) {
        int len = jobs.size();
        getNotePrinter().getPrinter().clear();
        INotePrintHelper[] browsers = new INotePrintHelper[len];
        RuntimeModel[] model = new RuntimeModel[len];
        for (int i = 0; i < len; i++) {
            model[i] = this.loadR1Model(jobs.get(i));
            NotePrinter printer = getNotePrinter();
            browsers[i] = createPrintHelper(printer);
            //跨单据打印
            browsers[i].setCrossPrint(true);
            IPrintJob printJob = browsers[i].createPrintJob(model[i]);
            printer.getPrinter().setWaterMark(model[i].getWaterMark());
            //设置背景图
            R1PrintInfo riPrintInfo = model[i].getReportModel().getR1PrintInfo();
            String bgImageUrl = riPrintInfo.getBgImageUrl();
            if (riPrintInfo.isShowBgImage() && StringUtils.isNotBlank(bgImageUrl)) {
                byte[] imageByte = model[i].getImageByte(bgImageUrl);
                if (imageByte != null) {
                    Image image = ImageUtil.makeImage(imageByte);
                    PageSetupModel pageSetupModel = printJob.getConfig().getPageSetupModel();
                    pageSetupModel.setBackGroundFillMode(PageSetupModel.FILL_ORIGIN);
                    pageSetupModel.setBackGround(image);
                }
            }
        }
        return null;
    }

}
