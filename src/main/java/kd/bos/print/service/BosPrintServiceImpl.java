/*
 * Runs print jobs on the print service side. doPrint turns each PrintTask into a PrintJob and
 * picks a data provider per template. It copies the work's paper, page-number and extra settings
 * into ExecuteContext and hands the jobs to ExportService, returning the task id that
 * ExecuteContext holds afterwards. exportPdf and doPreview call doPrint and then read the produced
 * attachment through the attach service. doPreview first sets the preview flag, which stops
 * isSimpleMetaDs from writing back. isSimpleMetaDs picks PrintDataProvider or QueryDataProvider by
 * checking bound controls against field keys that getAllFieldKey collects from the entity
 * metadata.
 */
package kd.bos.print.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mvc.SessionManager;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.ctrl.common.util.StreamUtil;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.dataprovider.BaseDataProvider;
import kd.bos.print.service.dataprovider.PrintDataProvider;
import kd.bos.print.service.dataprovider.QueryDataProvider;
import kd.bos.print.service.formula.FormulaParseValue;
import kd.bos.print.service.helper.ExportService;
import kd.bos.print.service.helper.PrintJob;
import kd.bos.util.StringUtils;

public class BosPrintServiceImpl implements BosPrintService<PrintWork> {
    private Log log = LogFactory.getLog(BosPrintServiceImpl.class);

    /**
     * 导出pdf并返回byte[]
     *
     * @param taskList
     * @param lang
     * @return
     */
    @Deprecated
    public byte[] exportPdf(List<Object> taskList, String lang) {
        // Each element is cast to PrintTask: null stays null, and an element of any other type
        // throws ClassCastException.
        List<PrintTask> tasks = taskList.stream().map(p -> p == null ? null : (PrintTask) p)
                .collect(Collectors.toList());
        PrintWork printWork = new PrintWork();
        printWork.setExpType("pdf");
        // The page id is taken from the first task, so an empty task list throws
        // IndexOutOfBoundsException.
        printWork.setPageId(tasks.get(0).getPageId());
        printWork.setTaskList(tasks);
        // A null task id is passed; the id actually used comes back as the return value.
        String taskId = doPrint(null, printWork);

        PrtAttach prtAttach = ExecuteService.getAttachService().getPrtAttach(taskId);
        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        PrtAttach.AttachDetail attachDetail = null;
        // Picks the first attachment whose source is "B", ignoring case; when there is none, the
        // method returns null.
        for (PrtAttach.AttachDetail prtDetail : attachDetails) {
            if ("B".equalsIgnoreCase(prtDetail.getSource())) {
                attachDetail = prtDetail;
                break;
            }
        }
        if (attachDetail == null) {
            return null;
        }
        String firstFilePath = attachDetail.getFilePath();
        try {
            // The whole file is read into memory as a byte array; any failure while opening or
            // reading it is logged and yields null instead of an exception.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                 final InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(firstFilePath)) {
                // 复制文件内容
                StreamUtil.copy(inputStream, outputStream, 1024);
                StreamUtil.closeStream(inputStream);
                return outputStream.toByteArray();
            }
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * 执行打印。
     *
     * @param taskId 打印任务ID
     * @param work 所需打印数据及打印信息
     * @return 打印任务ID
     */
    @Override
    public String doPrint(String taskId, PrintWork work) {
        long t1 = System.currentTimeMillis();
        List<PrintTask> tasks = work.getTaskList();
        try {
            // 获取界面的appId
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(work.getPageId());

            String appId = null;
            if (view != null)
                appId = view.getFormShowParameter().getAppId();

            // One instance of each provider is created per call and shared by all jobs of this
            // work.
            BaseDataProvider printDataProvider = new PrintDataProvider();
            BaseDataProvider queryDataProvider = new QueryDataProvider();
            List<PrintJob> jobs = new ArrayList<>();
            String tplName;
            for (PrintTask task : tasks) {
                PrintMetadata metadata = task.getMetadata();

                // Templates that isSimpleMetaDs accepts use PrintDataProvider; all others use
                // QueryDataProvider.
                BaseDataProvider dataProvider = this.isSimpleMetaDs(metadata) ? printDataProvider : queryDataProvider;

                // The template name in the work's print language is preferred; a blank result
                // falls back to the name's default value.
                tplName = metadata.getName().get(work.getPrintLang());
                if (StringUtils.isBlank(tplName)) {
                    tplName = metadata.getName().getDefaultValue();
                }
                String printType = task.getPrintType();

                // billForm and querylist jobs carry the task's primary keys. report and dynamic
                // jobs, and any template of type PrintTplMetadata whatever its print type, are
                // built without keys. Any other print type aborts the whole work before export;
                // for example, a null print type on non-template metadata throws here.
                if (("billForm".equals(printType)) || ("querylist".equals(printType))) {

                    List<Object> pkIds = task.getPkIds();
                    PrintJob job = new PrintJob();
                    job.setFormId(task.getFormId());
                    job.setMetadata(metadata);
                    job.setPkIds(pkIds);
                    job.setName(tplName);
                    job.setDataProvider(dataProvider);
                    job.setPageId(task.getPageId());
                    job.setPrintType(printType);
                    jobs.add(job);
                }
                else if (("report".equals(printType)) || ("dynamic".equals(printType))
                        || "PrintTplMetadata".equals(metadata.getType())) {
                    PrintJob job = new PrintJob();
                    job.setFormId(task.getFormId());
                    job.setMetadata(metadata);
                    job.setName(tplName);
                    job.setDataProvider(dataProvider);
                    job.setPageId(task.getPageId());
                    job.setPrintType(printType);
                    jobs.add(job);
                } else {
                    throw new KDBizException("Print is cancle,please check the printType value.");
                }
            }
            // Context settings are written only after every task has become a job, so a rejected
            // print type leaves them untouched. They are written before export so the export can
            // read them.
            ExecuteContext.get().setAppId(appId);
            ExecuteContext.get().setHorEconomizePaper(work.isHorEconomizePaper());
            ExecuteContext.get().setVerEconomizePaper(work.isVerEconomizePaper());
            ExecuteContext.get().setPageNumType(work.getPageNumType());
            ExecuteContext.get().setPageSeparation(work.isPageSeparation());
            ExecuteContext.get().setExtParam(work.getExtParam());

            // ExportService receives the caller's task id as given, which is null for the calls
            // made in this class.
            ExportService expSrv = new ExportService(taskId, work.getPrintLang());
            expSrv.doExport(jobs, work.getExpType());

            long t2 = System.currentTimeMillis();
            log.info("pdf输出完毕，耗时：" + (t2 - t1));

            // The returned id is whatever ExecuteContext holds after export, not necessarily the
            // taskId argument.
            return ExecuteContext.get().getTaskId();
        } catch (Exception e) {
            log.error(e);
            //泛化异常向上抛出
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Sets the stop flag on the running execution for this task id; an id with no ExecuteLife is
     * ignored.
     */
    public void stopPrint(String taskId) {
        ExecuteLife executeLife = ExecuteLife.get(taskId);
        if (executeLife != null) {
            executeLife.setStop();
        }
    }

    @Override
    public String doPreview(PrintWork printWork) {
        // The preview flag is set before printing so that isSimpleMetaDs skips writing the
        // template version back to the database.
        ExecuteContext.get().setPreview(true);
        String taskId = this.doPrint(null, printWork);

        PrtAttach prtAttach = ExecuteService.getAttachService().getPrtAttach(taskId);
        // Only the first attachment's file path is returned; an empty detail list throws
        // IndexOutOfBoundsException.
        PrtAttach.AttachDetail attachDetail = prtAttach.getAttachDetail().get(0);
        return attachDetail.getFilePath();
    }

    public String formulaResolution(List<Object> formulaData, String type) {
        FormulaParseValue fpv = new FormulaParseValue();
        // Type "validateFormula" validates the expression; any other value, null included, parses
        // it instead.
        if ("validateFormula".equals(type))
            return fpv.validateExp(formulaData);
        else
            return fpv.parseExp(formulaData);
    }

    /**
     * 判断是否为简单数据源，默认为简单数据源
     *
     * @return
     */
    private boolean isSimpleMetaDs(PrintMetadata metadata) {
        // The rules apply in order. Version "2" or "1.001" and type PrintTplMetadata are simple at
        // once, as are forms whose entity is not a BillEntityType or is a QueryEntityType.
        // Otherwise the template is simple only if every checked bound control resolves to a
        // collected field key.
        try {
            if("2".equals(metadata.getVersion()) || "1.001".equals(metadata.getVersion())) {
                // 已经判断过的模板，直接使用
                return true;
            }
            else if("PrintTplMetadata".equals(metadata.getType())){
                //打印模板
                return true;
            }
            else {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metadata.getFormId());
                // 非单据实体或查询实体按简单数据源处理
                if (!(mainEntityType instanceof BillEntityType) || mainEntityType instanceof QueryEntityType) {
                    return true;
                }
                // Every entity of the form, entries included, is keyed under the main entity's
                // name; for example, field qty of an entry under main entity N gives "N.qty".
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                Set<String> keySets = new HashSet<>(30);

                for (EntityType entityType : allEntities.values()) {
                    keySets.addAll(getAllFieldKey(mainEntityType.getName() + ".", entityType));
                }
                // 加载引用的子数据字段
                String refDs = metadata.getRefDs();
                if (StringUtils.isNotEmpty(refDs)) {
                    // refDs is JSON holding a list of maps with a formId; each referenced form
                    // adds its field keys under its own entity name.
                    List<Map> resList = (List<Map>) SerializationUtils.fromJsonString(refDs, List.class);
                    for (Map item : resList) {
                        String formId = (String) item.get("formId");
                        mainEntityType = EntityMetadataCache.getDataEntityType(formId);
                        allEntities = mainEntityType.getAllEntities();
                        for (EntityType entityType : allEntities.values()) {
                            keySets.addAll(getAllFieldKey(mainEntityType.getName() + ".", entityType));
                        }
                    }
                }

                // 遍历模板中的控件，发现跨实体取数的情况
                boolean isSimpleDs = true;
                for (List<Control> page : metadata.getPages()) {
                    for (Control control : page) {
                        if (control instanceof BaseDsControl) {
                            BaseDsControl dsControl = (BaseDsControl) control;
                            String bindField = dsControl.getBindField();
                            String dataSource = dsControl.getDataSource();
                            String dsType = dsControl.getDsType();

                            if (StringUtils.isEmpty(dataSource)) {
                                continue;
                            }
                            if ("Main".equals(dsType) || "Ref".equals(dsType) || "Entry".equals(dsType) || "Subentry".equals(dsType)) {
                                // Only Main, Ref, Entry and Subentry controls with a data source
                                // are checked. The first segment of the data source, a dot and the
                                // bind field must form a collected key; data source "N.entry" with
                                // bind field "customer.number" needs "N.customer.number". The
                                // first miss ends both loops.
                                String key = dataSource.split("\\.")[0] + "." + bindField;
                                if (!keySets.contains(key)) {
                                    isSimpleDs = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isSimpleDs) {
                        break;
                    }
                }
                keySets.clear();

                // A simple result is persisted as version 1.001 together with the serialized
                // metadata, so later calls return at the first check; previews skip this write.
                if (isSimpleDs && (!ExecuteContext.get().isPreview())) {
                    // 标记模板版本
                    String upVer = "1.001";// 标记简单版本模板
                    metadata.setVersion(upVer);
                    String sql = "update t_svc_printmeta set fversion=?,fdata=? where fid=?";
                    SqlParameter[] sqlParams = new SqlParameter[3];
                    sqlParams[0] = new SqlParameter("fversion", Types.VARCHAR, upVer);
                    sqlParams[1] = new SqlParameter("fdata", Types.LONGNVARCHAR, metadata.toString());
                    sqlParams[2] = new SqlParameter("fid", Types.VARCHAR, metadata.getId());
                    DB.execute(DBRoute.basedata, sql, sqlParams);
                }
                return isSimpleDs;
            }
        } catch (Exception e) {
            // Any error during the analysis is logged, and the template is then treated as simple.
            log.error(e);
            return true;
        }
    }

    /**
     * 获取实体种类的全部字段
     *
     * @param prefix         前缀
     * @param dataEntityType
     * @return
     */
    private List<String> getAllFieldKey(String prefix, IDataEntityType dataEntityType) {
        // Builds keys as prefix plus property name. Plain, flex and multi-basedata fields add one
        // key each. Basedata (ItemClassProp) adds two, for the referenced entity's number and name
        // properties, e.g. "N.customer.number" and "N.customer.name".
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<String> collection = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            if (property instanceof FieldProp || property instanceof FlexProp || property instanceof MulBasedataProp) {
                collection.add(prefix + property.getName());
            } else if (property instanceof ItemClassProp) {
                // 基础资料,加上引用编码与名称属性
                ItemClassProp itemClassProp = (ItemClassProp) property;
                RefEntityType refEntityType = (RefEntityType) itemClassProp.getComplexType();
                DynamicProperty numberProp = refEntityType.getProperty(refEntityType.getNumberProperty());
                collection.add(prefix + itemClassProp.getName() + "." + numberProp.getName());
                DynamicProperty nameProp = refEntityType.getProperty(refEntityType.getNameProperty());
                collection.add(prefix + itemClassProp.getName() + "." + nameProp.getName());
            } else if (property instanceof IComplexProperty) {
                // Reached only for complex properties that are not ItemClassProp, because that
                // branch is tested first. Nested keys are collected recursively, with the property
                // name appended to the prefix, or used alone when the prefix is blank.
                IComplexProperty complexProperty = (IComplexProperty) property;
                String prefixName = "";
                if (StringUtils.isBlank(prefix))
                    prefixName = complexProperty.getName() + ".";
                else
                    prefixName = prefix + complexProperty.getName() + ".";
                collection.addAll(getAllFieldKey(prefixName, complexProperty.getComplexType()));
            }

            if(property instanceof EntryProp){
            }
        }

        return collection;
    }

}
