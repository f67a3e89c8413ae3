/*
 * Exports the rows of a list view to one or more spreadsheet files and returns a download link
 * that points at the export log record. export() builds an ExportListContext holding captions,
 * selected rows, bill count, sensitive-field arguments and field permission rules. exportRows()
 * then picks a path: selected rows are grouped by bill and split into files, while an export-all
 * with nothing selected plans files from bill ids and entry row counts, or from a custom
 * provider's row count, and pages through the list query. Each file is filled in batches of up to
 * 10000 rows; formatRows turns every row into cells that follow the caption tree, masks fields the
 * user may not read, and blanks parent data already written. createFile flushes the shared
 * ListExporter and starts a fresh one, the summary row goes only into the last file, and progress
 * is fed back after every batch.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.MulBaseDataColumnDesc;
import kd.bos.entity.list.column.NumberColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.po.ExportSplitFileContext;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.list.AvatarListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListColumnType;
import kd.bos.list.ListFieldMeta;
import kd.bos.list.ListGridView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.SeqColumnType;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.VoucherNoListColumn;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;

/**
 *<pre>
 *列表导出任务类
 *</pre>
 */
public class ExportListTask extends ExportDataTask {
    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages of this
     * class.
     */
    private static final String BOS_EXPORT = "bos-export";
    private static Log log = LogFactory.getLog(ExportListTask.class);
    /** 导出值，过阤字串正则表式（忽略移除），需要保留\n\r\t **/
    private static Pattern IgnoreStringPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /** 导出文件名过滤 **/
    private static Pattern FileNamePattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");
    /** 空格匹配**/
    private static Pattern BlankPattern = Pattern.compile(" ");
    /** 点号匹配**/
    private static Pattern DotPattern = Pattern.compile("\\.");

    /**
     * Position of the plain value inside the Object[] results of decimal, amount, integer and
     * big-int columns; arrays shorter than two elements are left as they are.
     */
    private static int DecimalValueIndex = 1;
    /**
     * Position of the value taken from a date-time column's Object[] result, used only when that
     * array has at least two elements.
     */
    private static int DateTimeValueIndex = 0;
    /**
     * Index in a caption KeyValue's extend array that holds the ListColumnType value; formatRows,
     * sort and the fill logic compare it with ListColumnType constants.
     */
    private static int ExtendColTypeIndex = 0;

    /**
     * Shared export service that supplies the per-form settings for the summary line and for
     * filling parent data.
     */
    private static final IExportService exportService = ServiceFactory.getService(IExportService.class);

    /**
     * Property names of the two row sequence fields; setRowSeq renumbers whichever one the query
     * result carries, and canFillParent never blanks them.
     */
    private final String SEQ = "seq";

    private final String FSEQ = "fseq";

    /**
     * Built once in export() and read or updated by every later step: captions, selected rows,
     * bill count, permission rules, the first-row flag and the per-entity id sets.
     */
    private ExportListContext context;

    /**
     * Writer for the file being filled; createFile flushes it and replaces it with a fresh
     * ListExporter, so each file starts with the same captions.
     */
    private ListExporter exporter;

    /**
     * Cached result of isFillParent(); stays null until the first call.
     */
    private Boolean isFillParent;

    /**
     * Largest number of rows fetched per query and written per exporter.write call, on both the
     * selection path and the offset path.
     */
    private static final int batchSize = 10000;

    @Override
    public String getExptType() {
        // Export type code that buildContext stores in the context.
        return "1";
    }

    /**
     * Runs the whole export: builds the context and ends at once if it is null, loads field
     * permission rules for the bill's app, writes every file, and publishes a download link that
     * identifies the export log record rather than a single file.
     */
    @Override
    public void export() {
        log.info("kd.bos.mvc.export.ExportListTask export start ---------");
        context = buildContext();
        if (context == null) {
            return;
        }
        // 获取字段权限控制规则
        String appId = ShowFormHelper.getBizAppId(getParentView().getFormShowParameter());
        // Null when the app id is blank or no rule entries exist; isCanExport then lets every
        // field through.
        FieldControlRules fieldControlRules = getFieldControlRules(appId, context.getBillList().getEntityType().getName());
        context.setFieldControlRules(fieldControlRules);
        // 创建导出器
        exporter = new ListExporter(
            ResManager.loadKDString("列表数据", "ExportListTask_0", BOS_EXPORT),
            context.getFieldCaptions(),
            true,
            getMainType().getName()
        );

        // 初始化进度提示信息
        getExportProgress().feedbackProgress(context.getBillDataCount(), 0);
        // 初始化进度信息
        getExportLogObj().set("total", context.getBillDataCount());
        //导出获取数据
        List<ExportFileInfo> fileList = exportRows();
        //无导出文件时直接返回
        if (CollectionUtils.isEmpty(fileList)) {
            // An empty list comes from a run that produced no file, including a cancellation seen
            // in splitBatchWriteToExcel, so neither a URL nor the log's download URL is written.
            return;
        }
        //批量生成文件
        String url = super.getFinalUrl(exporter, getMainType(), fileList, exportEventArgs.getFileName());
        // getFinalUrl receives every file of the run and returns one URL; it is made absolute here
        // and saved on the log as downloadurl.
        url = UrlService.getAttachmentFullUrl(url);

        String attachId;

        // With file permission checks on, the attachment id is built by PermissionParam from the
        // entity's app, the entity number and the log record; otherwise it is
        // "<logId>@bos_exportlog" encoded in Base64 from its UTF-8 bytes.
        boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
        if (checkFilePermission) {
            String entityNum = context.getBillList().getEntityType().getName();
            String entityAppId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
            String logEntityNum = "bos_exportlog";
            Object logPkId = context.getLogId();
            String fileType = "";

            attachId = PermissionParam.genAttacId(entityAppId, entityNum, logEntityNum, logPkId, fileType);
        } else {
            attachId = context.getLogId() + "@" + "bos_exportlog";
            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
        }
        // The link sent to the client goes through the attachment download endpoint with that id,
        // while the log keeps the full URL from getFinalUrl.
        String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;

        // 反馈导出进度
        getExportProgress().feedbackFileUrl(downloadUrl);
        // 记录日志
        getExportLogObj().set("downloadurl", url);
    }

    /**
     * 导出行数据
     *
     * @return
     */
    private List<ExportFileInfo> exportRows() {
        // A non-null listFields means rows were selected, since buildContext stores null only for
        // an export-all with nothing selected; that path splits the selection itself, the other
        // path pages the list query by offset.
        BillList billList = getBillList();
        MainEntityType listEntityType = getMainType();
        List<ListField> listFields = context.getListFields();

        Set<String> zeroShow = context.getZeroShow();
        List<KeyValue> fieldCaptions = context.getFieldCaptions();

        int complete = 0;
        List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);
        // Shared across every file of the run: complete holds the number of distinct bill ids
        // written, and the summary list gathers each batch's summary results for the final total
        // row.
        ExportSplitFileContext splitFileContext = new ExportSplitFileContext(complete, summaryResultsList);
        List<ExportFileInfo> fileList;
        if (listFields != null) {
            fileList = splitFile();
            fileList = splitBatchWriteToExcel(fileList, splitFileContext, billList, listEntityType, listFields, zeroShow, fieldCaptions);
        } else {
            IListDataProvider provider = billList.getListModel().getProvider();
            // With no provider or the standard ListDataProvider, files are planned from the bill
            // ids and, when an entry field is exported, from each bill's entry row count, so a
            // bill stays in one file unless it alone reaches the file limit.
            if (provider == null || provider.getClass().toString().equals(ListDataProvider.class.toString())) {
                // 获取所有单据Id集合
                List<Object> pkIdList = getAllPkIds();
                boolean hasEntryField = checkHasEntryField();
                log.info("exportRows getAllPkIds result is : " + SerializationUtils.toJsonString(pkIdList) + " ; hasEntryField is " + hasEntryField);
                fileList = splitFile(hasEntryField, pkIdList);
            } else {
                // 导出限制1048576行
                int maxRowSize = 1048576;
                // A custom provider only reports a real row count, so the whole export is planned
                // as a single file after the 1048576-row sheet limit is checked.
                int realCount = billList.getListModel().getRealCount();
                if (realCount > maxRowSize) {
                    throw new KDBizException(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数1048576行，请合理设置过滤条件，分批导出。", "ListDataExporter_0", BOS_EXPORT));
                }
                fileList = new ArrayList<>(1);
                fileList.add(createExportFileInfo(realCount));
            }
            // 总行数上限10000000行
            if (getCurrentBatchTotalRow(fileList) > 10000000) {
                // The sum of all planned batch sizes across every file is capped at 10000000 rows;
                // above that nothing is written and a KDBizException asks for narrower filters.
                throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_8", BOS_EXPORT), 10000000));
            }
            // listFields is null on this path, so the rows come from the list model that
            // buildContext prepared with its filters and fields.
            fileList = splitBatchWriteToExcelWithoutSelect(fileList, splitFileContext, billList, listEntityType, listFields, zeroShow, fieldCaptions);
        }
        // The log records as complete the number of distinct bill ids written, not the number of
        // rows.
        getExportLogObj().set("complete", splitFileContext.getComplete());
        return fileList;
    }

    /**
     * Writes the total row only when the form's export setting asks for one; both batch writers
     * call it just before flushing the last file, so the row ends that file.
     */
    private void exportSummaryLine(BillList billList, List<KeyValue> fieldCaptions, ExportSplitFileContext splitFileContext) {
        if (exportService.getSettingOfExportSummaryLine(billList.getBillFormId())) {
            exportSummaryResult(fieldCaptions, splitFileContext.getSummaryResultsList());
        }
    }

    /**
     * Sums the planned rows of all files; on the offset path this is the total number of rows that
     * will be queried.
     */
    private int getCurrentBatchTotalRow(List<ExportFileInfo> fileList) {
        int batchTotalRow = 0;
        for (ExportFileInfo fileInfo : fileList) {
            batchTotalRow += fileInfo.getBatchSize();
        }
        return batchTotalRow;
    }

    /**
     * 按批次查询分文件导出
     *
     * @param fileList
     * @param splitFileContext
     * @param billList
     * @param listEntityType
     * @param listFields
     * @param zeroShow
     * @param fieldCaptions
     * @return
     */
    private List<ExportFileInfo> splitBatchWriteToExcelWithoutSelect(List<ExportFileInfo> fileList, ExportSplitFileContext splitFileContext, BillList billList, MainEntityType listEntityType, List<ListField> listFields, Set<String> zeroShow, List<KeyValue> fieldCaptions) {
        //偏移位
        int startIndex = 0;
        //行号
        int startSeq = 0;
        // Distinct bill ids seen so far, filled by formatRows; its size is the progress count, so
        // a bill spread over many entry rows counts once.
        Set<Object> idSet = new HashSet<>(16);
        // startIndex and startSeq keep running across files, so each file's first query begins
        // where the previous file stopped and numbering does not restart.
        for (int i = 0; i < fileList.size(); i++) {
            context.setFileFirstRow(true);
            ExportFileInfo exportFileInfo = fileList.get(i);
            //大于最大行，分批输出
            int fileBatchSize = exportFileInfo.getBatchSize();
            // Example with a planned file of 25000 rows: the loop queries 10000 rows at offset 0,
            // 10000 at offset 10000 and 5000 at offset 20000, then fileBatchSize reaches 0 and the
            // file is flushed.
            int curBatchSize = Math.min(fileBatchSize, batchSize);
            //每个excel文件分批对象筛选
            do {
                // Rows come from the list's own query by offset rather than by id, so files follow
                // the list order; a null or empty batch writes nothing but the offsets still
                // advance.
                QueryResult rows = billList.queryBatchData(startIndex, curBatchSize);
                //写Excel表
                if (rows != null && rows.getCollection().size() != 0) {
                    //格式化数据
                    exporter.write(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet, startSeq));
                    // Each batch's summary results are stored separately and merged by
                    // getSummaryMap only when the total row is written.
                    List<List<SummaryResult>> summaryResultsList = splitFileContext.getSummaryResultsList();
                    summaryResultsList.add(rows.getSummaryResults());
                    splitFileContext.setSummaryResultsList(summaryResultsList);
                }
                //序号
                startSeq += curBatchSize;
                //批次
                fileBatchSize = fileBatchSize - curBatchSize;
                //偏移位
                startIndex += curBatchSize;
                //剩余批次未查询的数据
                curBatchSize = Math.min(fileBatchSize, batchSize);
                // Progress is measured in bills and reported against the bill count from
                // buildContext.
                splitFileContext.setComplete(idSet.size());
                getExportProgress().feedbackProgress(context.getBillDataCount(), splitFileContext.getComplete());
            } while (fileBatchSize > 0);
            //最后一个写汇总行
            if (i == fileList.size() - 1) {
                exportSummaryLine(billList, fieldCaptions, splitFileContext);
            }
            // Flushing uploads this file and swaps in a fresh exporter for the next planned file.
            createFile(exportFileInfo);
        }
        return fileList;
    }


    /**
     * 按批次查询分文件导出
     *
     * @param fileList
     * @param splitFileContext
     * @param billList
     * @param listEntityType
     * @param listFields
     * @param zeroShow
     * @param fieldCaptions
     * @return
     */
    private List<ExportFileInfo> splitBatchWriteToExcel(List<ExportFileInfo> fileList, ExportSplitFileContext splitFileContext, BillList billList, MainEntityType listEntityType, List<ListField> listFields, Set<String> zeroShow, List<KeyValue> fieldCaptions) {
        // Numbering keeps running across files, so seq values stay continuous through the whole
        // export.
        int startSeq = 0;
        QueryResult rows = null;
        Set<Object> idSet = new HashSet<>(16);
        for (int i = 0; i < fileList.size(); i++) {
            // Marks the next written row as the file's first, so existParentRow keeps parent data
            // on the top row of every file.
            context.setFileFirstRow(true);
            //每个excel文件分批对象筛选
            ExportFileInfo exportFileInfo = fileList.get(i);
            // 开始查询的记录数
            int start = 0;
            // The planned selection for this file is queried in slices of up to 10000 selected
            // rows; 23000 rows, for example, give slices 0-10000, 10000-20000 and 20000-23000.
            List<ListSelectedRow> selectedRowList = exportFileInfo.getSelectedRowList();
            while (start < selectedRowList.size()) {
                //构造选择器
                ListSelectedRowCollection subRowSelection = new ListSelectedRowCollection();
                //取消了需要提供取消查询的条件
                if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
                    // 清除暂停键
                    this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
                    // Returning an empty list after the suspend key has been cleared makes
                    // export() end without building a download URL, and the cleared key does not
                    // carry over to a later export.
                    return new ArrayList<ExportFileInfo>();
                }
                //设置构造器条件
                //添加选择行
                List<ListSelectedRow> subList = selectedRowList.subList(start, Math.min(start + batchSize, selectedRowList.size()));
                for (ListSelectedRow selectRow : subList) {
                    subRowSelection.add(selectRow);
                }
                //按选择器查询
                rows = billList.getSelectedRowDatas(listFields, subRowSelection);
                //写Excel表
                if (rows != null) {
                    //按主键查询构造的结果集合为随机，需要跟构造器一致
                    sortRows(rows, subRowSelection);
                    //格式化数据
                    exporter.write(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet, startSeq));
                    // Each batch's summary results are kept for the total row, which is merged
                    // only when the last file is finished.
                    List<List<SummaryResult>> summaryResultsList = splitFileContext.getSummaryResultsList();
                    summaryResultsList.add(rows.getSummaryResults());
                    splitFileContext.setSummaryResultsList(summaryResultsList);

                }
                //序号
                start += batchSize;
                // start moves by the full slice width while startSeq moves by the rows actually
                // taken; the two differ only on the last, shorter slice.
                startSeq += subList.size();
                //清空构造器
                subRowSelection.clear();
                // Progress counts distinct bill ids, so selecting several entry rows of one bill
                // advances it by one.
                splitFileContext.setComplete(idSet.size());
                getExportProgress().feedbackProgress(context.getBillDataCount(), splitFileContext.getComplete());
            }
            //最后一个写汇总行
            if (i == fileList.size() - 1) {
                exportSummaryLine(billList, fieldCaptions, splitFileContext);
            }
            createFile(exportFileInfo);
        }
        return fileList;
    }

    /**
     * Plans files from bill ids alone: without entry fields each bill is one row and ids are cut
     * into chunks of ExportFileInfo.maxFileRowSize; with entry fields each bill weighs its entry
     * row count and is kept whole in one file unless it reaches the limit by itself.
     */
    private List<ExportFileInfo> splitFile(boolean hasEntryField, List<Object> pkIdList) {
        List<ExportFileInfo> fileList = new ArrayList<>(10);
        int maxFileRowSize = ExportFileInfo.maxFileRowSize;
        // 有子分录
        if (hasEntryField) {
            String entryEntity = getBillList().getEntryEntity();
            // 表体实体对象
            EntityType entityType = getMainType().getAllEntities().get(entryEntity);
            // The exported entry may sit directly under the bill or under another entry;
            // getEntryRowCountMap chooses the counting call for each case.
            IDataEntityType parent = entityType.getParent();
            //分录的父实体可能是主单据也可能是分录
            Map<Object, Integer> entryRowCount = getEntryRowCountMap(pkIdList, entityType, parent);
            // 当前文件行数
            int curFileRowCount = 0;
            // A bill missing from the count map counts as one row. Example with a limit of 100:
            // bills of 60, 50 and 250 rows plan a file of 60, a file of 50 because 60+50 passes
            // 100, then the 250-row bill's own files, each full except the last, which holds 250
            // minus 100 for every earlier one.
            for (Object pkId : pkIdList) {
                // 当前单据行数
                int curBillRowCount = entryRowCount.getOrDefault(pkId, 1);
                // 单据行数超过文件最大行数
                if (curBillRowCount >= maxFileRowSize) {
                    // 1.独占文件
                    // 2.新单据分文件
                    if (curFileRowCount != 0) {
                        // Rows gathered so far are closed into a file first, so the large bill
                        // starts on a fresh file.
                        fileList.add(createExportFileInfo(curFileRowCount));
                        curFileRowCount = 0;
                    }
                    int fileCount = ExportFileInfo.getFileCount(curBillRowCount);
                    for (int i = 0; i < fileCount; i++) {
                        // Every file but the last is full; the last takes whatever remains of the
                        // bill.
                        int batSize = i == fileCount - 1 ? (curBillRowCount - i * maxFileRowSize) : maxFileRowSize;
                        fileList.add(createExportFileInfo(batSize));
                    }
                } else {
                    // 考虑单据不应该切分
                    if (curFileRowCount + curBillRowCount > maxFileRowSize) {
                        // Adding this bill would pass the limit, so the current file is closed and
                        // the bill opens the next one; a bill is never split on this branch.
                        fileList.add(createExportFileInfo(curFileRowCount));
                        curFileRowCount = 0;
                    }
                    curFileRowCount = curFileRowCount + curBillRowCount;
                }
            }
            // Closes the last, partly filled file.
            if (curFileRowCount != 0) {
                fileList.add(createExportFileInfo(curFileRowCount));
            }
        } else {
            // 无表体 按主表
            int fileCount = ExportFileInfo.getFileCount(pkIdList.size());
            for (int i = 0; i < fileCount; i++) {
                // Every chunk but the last holds maxFileRowSize ids and the last takes the
                // remainder; with a limit of 100 and 250 ids, three files would hold 100, 100 and
                // 50.
                int size = i == fileCount - 1 ? (pkIdList.size() - i * maxFileRowSize) : maxFileRowSize;
                fileList.add(createExportFileInfo(size));
            }
        }
        log.info("exportAll splitFile fileList is " + SerializationUtils.toJsonString(fileList));
        return fileList;
    }

    /**
     * Counts entry rows per bill id: for an entry directly under the bill it counts that entry;
     * for an entry under another entry it passes the parent entry and the child. Any other parent
     * leaves an empty map, so every bill counts as one row.
     */
    private Map<Object, Integer> getEntryRowCountMap(List<Object> pkIdList, EntityType entityType,
        IDataEntityType parent) {
        Map<Object, Integer> entryRowCount = new LinkedHashMap<>(16);
        if (parent instanceof MainEntityType) {
            entryRowCount = super.getEntryRowCount(pkIdList, getMainType(), entityType, null);
        } else if (parent instanceof EntryType) {
            entryRowCount = super.getEntryRowCount(pkIdList, getMainType(), (EntityType)parent, entityType);
        }
        return entryRowCount;
    }

    /**
     * 校验导出字段中是否有分录字段
     *
     * @return
     */
    private boolean checkHasEntryField() {
        // Collects the names of all EntryType entities and every field key under them, then
        // reports whether any top-level caption key, or the part before its first dot, is among
        // them; "entry.material" is checked as "entry".
        List<KeyValue> visibleCol = context.getFieldCaptions();

        Set<String> allEntryFieldSet = new HashSet<>();
        Map<String, EntityType> allEntities = getMainType().getAllEntities();
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
        for (Map.Entry<String, EntityType> entry : entries) {
            if (entry.getValue() instanceof EntryType) {
                //分录entity
                allEntryFieldSet.add(entry.getValue().getName());
                //分录下的字段
                allEntryFieldSet.addAll(entry.getValue().getFields().keySet());
            }
        }
        log.info("checkHasEntryField result start , visibleCol is " + SerializationUtils.toJsonString(visibleCol));
        log.info("checkHasEntryField result start , allEntryFieldSet is " + SerializationUtils.toJsonString(allEntryFieldSet));
        boolean hasEntryField = false;
        for (KeyValue keyValue : visibleCol) {
            String fieldKey = keyValue.key;
            //对于带点号的字段，分录字段key为：entry.name
            if (fieldKey.contains(".")) {
                //先只考虑单选没有多级细分分录
                fieldKey = fieldKey.split("\\.")[0];
            }
            if (allEntryFieldSet.contains(fieldKey)) {
                log.info("checkHasEntryField result is true , fieldKey is " + fieldKey);
                hasEntryField = true;
                break;
            }
        }
        log.info("checkHasEntryField result is " + hasEntryField);
        return hasEntryField;
    }

    private EntityType getFirstEntryType() {
        EntityType firstEntryType = null;
        BillEntityType mainType = getMainType();
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            if (entry.getValue().getParent() instanceof MainEntityType) {
                firstEntryType = entry.getValue();
                break;
            }
        }
        return firstEntryType;
    }

    /**
     * 创建并上传文件
     *
     * @param exportFileInfo
     * @return
     */
    private String createFile(ExportFileInfo exportFileInfo) {
        // The flush gets the list plugin proxy and the export event and returns the file's URL,
        // which is kept on the ExportFileInfo for getFinalUrl in export().
        log.info("kd.bos.mvc.export.ExportListTask exporter.flush start ---------");
        String url = exporter.flush(getListPluginProxy(), exportEventArgs);
        log.info("kd.bos.mvc.export.ExportListTask exporter.flush end url --------- " + url);
        exportFileInfo.setUrl(url);
        // A new exporter with the same sheet title, captions and entity replaces the flushed one,
        // so the next file starts empty with its own header.
        exporter = new ListExporter(
            ResManager.loadKDString("列表数据", "ExportListTask_0", BOS_EXPORT),
            context.getFieldCaptions(),
            true,
            getMainType().getName()
        );
        return url;
    }

    /**
     * 导出文件拆分
     *
     * @return
     */
    private List<ExportFileInfo> splitFile() {
        // Plans files for a selection: at most maxFileRowSize selected rows fit one file, and rows
        // of one bill stay together unless the bill alone reaches the limit, in which case it is
        // cut into consecutive slices that each fill a file.
        int totalRowCount = context.getSelectedRows().size();
        List<ExportFileInfo> fileList = new ArrayList<>(10);
        int maxFileRowSize = ExportFileInfo.maxFileRowSize;
        // 选择行数不超过文件最大行数时只生成一个文件
        if (totalRowCount <= maxFileRowSize) {
            fileList.add(createExportFileInfo(context.getSelectedRows()));
            return fileList;
        }
        // Example with a limit of 100 and bills of 70 and 40 selected rows, 110 in total: the 70
        // rows form one file and, since 70+40 passes 100, the 40 rows open a second.
        Map<Object, List<ListSelectedRow>> selectedRowListMap = createSelectedRowListMap(context.getSelectedRows());
        // 当前文件全部选择行
        List<ListSelectedRow> selectedRowsOfFile = new ArrayList<>();
        // 当前文件行数
        int curFileRowCount = 0;
        for (Map.Entry<Object, List<ListSelectedRow>> entry : selectedRowListMap.entrySet()) {
            List<ListSelectedRow> value = entry.getValue();
            // 当前单据行数
            int curBillRowCount = value.size();
            // 单据行数超过文件最大行数
            if (curBillRowCount >= maxFileRowSize) {
                // 1.独占文件
                // 2.新单据分文件
                if (selectedRowsOfFile.size() > 0) {
                    // Pending rows of earlier bills are closed into their own file before the
                    // large bill is cut.
                    fileList.add(createExportFileInfo(selectedRowsOfFile));
                    selectedRowsOfFile = new ArrayList<>();
                }
                int fileCount = ExportFileInfo.getFileCount(curBillRowCount);
                for (int j = 0; j < fileCount; j++) {
                    // Each slice covers positions j*limit up to min((j+1)*limit, size) of this
                    // bill's rows and becomes its own file; 230 rows with a limit of 100 give
                    // slices 0-100, 100-200 and 200-230.
                    int fromIndex = j * maxFileRowSize;
                    int toIndex = Math.min(fromIndex + maxFileRowSize, curBillRowCount);
                    selectedRowsOfFile.addAll(value.subList(fromIndex, toIndex));
                    fileList.add(createExportFileInfo(selectedRowsOfFile));
                    selectedRowsOfFile = new ArrayList<>();
                    curFileRowCount = 0;
                }
            } else {
                // 单据不拆分导出
                if (curFileRowCount + curBillRowCount > maxFileRowSize) {
                    // The current file would overflow, so it is closed and this bill starts the
                    // next file whole.
                    fileList.add(createExportFileInfo(selectedRowsOfFile));
                    selectedRowsOfFile = new ArrayList<>();
                    curFileRowCount = 0;
                }
                selectedRowsOfFile.addAll(value);
                curFileRowCount = curFileRowCount + curBillRowCount;
            }
        }
        if (selectedRowsOfFile.size() > 0) {
            fileList.add(createExportFileInfo(selectedRowsOfFile));
        }
        return fileList;
    }

    /**
     * 选择行按照单据分类
     *
     * @param selectedRows
     * @return
     */
    private Map<Object, List<ListSelectedRow>> createSelectedRowListMap(ListSelectedRowCollection selectedRows) {
        // A LinkedHashMap keeps bills in the order their first row was selected and gathers a
        // bill's rows together even when they were not adjacent in the selection.
        Map<Object, List<ListSelectedRow>> selectedRowListMap = new LinkedHashMap<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billPkId = selectedRow.getPrimaryKeyValue();
            List<ListSelectedRow> selectedRowList =
                selectedRowListMap.containsKey(billPkId) ? selectedRowListMap.get(billPkId) : new ArrayList<>();
            selectedRowList.add(selectedRow);
            selectedRowListMap.put(selectedRow.getPrimaryKeyValue(), selectedRowList);
        }
        return selectedRowListMap;
    }

    /**
     * 创建导出文件信息对象并初始化选择行
     *
     * @param selectedRowsOfFile
     * @return
     */
    private ExportFileInfo createExportFileInfo(List<ListSelectedRow> selectedRowsOfFile) {
        // Used by the selection path, where a file is described by the exact rows to query.
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setSelectedRowList(selectedRowsOfFile);
        return fileInfo;
    }

    /**
     * 创建导出文件信息对象
     *
     * @param batchSize
     * @return
     */
    private ExportFileInfo createExportFileInfo(int batchSize) {
        // Used by the offset path, where a file is described only by how many rows to query.
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setBatchSize(batchSize);
        return fileInfo;
    }

    @Override
    protected List<String> getListFields() {
        // Overrides the base class hook with the bill list's cached list field keys.
        return getBillList().getCachedListFields();
    }

    /**
     * 导出汇总行
     * @param fieldCaptions
     * @param summaryResultsList
     */
    private void exportSummaryResult(List<KeyValue> fieldCaptions, List<List<SummaryResult>> summaryResultsList) {
        // No total row is written when no batch recorded summary results.
        if (summaryResultsList.isEmpty()) {
            return;
        }
        // Batches are merged first, so each summed field holds one running total before the row is
        // laid out against the captions.
        Map<String, NumberPrecision> summaryMap = getSummaryMap(summaryResultsList);
        List<List<Object>> exportSummaryData = getExportSummaryData(fieldCaptions, summaryMap);
        exporter.write(exportSummaryData);
    }

    /**
     * 获取导出汇总行数据
     * @param fieldCaptions
     * @param summaryMap
     * @return
     */
    private List<List<Object>> getExportSummaryData(List<KeyValue> fieldCaptions, Map<String, NumberPrecision> summaryMap) {
        // Builds a single row: the first caption's cell is replaced by the fixed label, whatever
        // that column holds, and each later caption fills its cells through fillExportData, so a
        // group expands to its children.
        List<Object> sumRes = new ArrayList<>(10);
        for (int i = 0; i < fieldCaptions.size(); i++) {
            if (i == 0) {
                sumRes.add("合计");
            } else {
                KeyValue keyValue = fieldCaptions.get(i);
                fillExportData(summaryMap, sumRes, keyValue);
            }
        }
        List<List<Object>> exportSummaryData = new ArrayList<>(1);
        exportSummaryData.add(sumRes);
        return exportSummaryData;
    }

    /**
     * A group caption with no sum expands into one cell per child, recursively, so the summary row
     * lines up with the flattened data rows. Any other column without a sum gets a null cell.
     * Sensitive fields, and fields the user may not read, show "******".
     */
    private void fillExportData(Map<String, NumberPrecision> summaryMap, List<Object> sumRes, KeyValue keyValue) {
        String fieldName = keyValue.key;
        if (!summaryMap.containsKey(fieldName)) {
            if (checkKeyValueType(keyValue, ListColumnType.ListColumnGroup)) {
                if (keyValue.value instanceof KeyValue) {
                    Object listGroupValue = ((KeyValue) keyValue.value).value;
                    if (listGroupValue instanceof List) {
                        List<Object> listGroup = (List<Object>) listGroupValue;
                        for (Object obj : listGroup) {
                            if (!(obj instanceof KeyValue)) {
                                continue;
                            }
                            KeyValue item = (KeyValue) obj;
                            fillExportData(summaryMap, sumRes, item);
                        }
                    } else {
                        sumRes.add(null);
                    }
                } else {
                    sumRes.add(null);
                }
            } else {
                sumRes.add(null);
            }
            return;
        }
        // Only the part of the key before the first dot is checked, against the rule for org id 0,
        // which merges the rule entries of every org.
        if (isSensitive(fieldName) || !isCanExport(getFieldControlRule(0), fieldName.split("\\.")[0])) {
            sumRes.add("******");
        } else {
            // The NumberPrecision's text form is written, so the total uses its precision
            // settings.
            sumRes.add(summaryMap.get(fieldName).toString());
        }
    }

    /**
     * True when extend[0] equals the given column type; captions without an extend array never
     * match.
     */
    private boolean checkKeyValueType(KeyValue keyValue, ListColumnType listColumnType) {
        return keyValue.extend != null && keyValue.extend.length >= 1 && listColumnType.getValue() == (int) keyValue.extend[0];
    }

    /**
     * Every non-null summary with a precision is merged by field name; quantity fields are set to
     * strip trailing zeros before merging.
     */
    private Map<String, NumberPrecision> getSummaryMap(List<List<SummaryResult>> summaryResultsList) {
        Map<String, NumberPrecision> summaryMap = new HashMap<>(16);
        for (List<SummaryResult> summaryResults : summaryResultsList) {
            summaryResults.forEach(summaryResult -> {
                if (summaryResult != null && summaryResult.getNumberPrecision() != null) {
                    FilterField field = FilterField.create(getBillList().getEntityType(), summaryResult.getFieldName());
                    if (field.getFieldProp() instanceof QtyProp) {
                        summaryResult.getNumberPrecision().setStripTrailingZeros(true);
                    }
                    fillSummaryMap(summaryMap, summaryResult);
                }
            });

        }
        return summaryMap;
    }


    /**
     * The first summary seen for a field is stored as is and later ones add their result into it,
     * so the stored NumberPrecision object changes in place; batches summing 10 and 5.5 for one
     * field leave 15.5 under that key.
     */
    private void fillSummaryMap(Map<String, NumberPrecision> summaryMap, SummaryResult summaryResult) {
        String fieldName = summaryResult.getFieldName();
        NumberPrecision summaryResultNumberPrecision = summaryResult.getNumberPrecision();
        if (summaryResultNumberPrecision == null) {
            return;
        }
        if (!summaryMap.containsKey(fieldName)) {
            summaryMap.put(fieldName, summaryResultNumberPrecision);
        } else {
            NumberPrecision numberPrecision = summaryMap.get(fieldName);
            numberPrecision.addResult(summaryResultNumberPrecision.getResult());
        }
    }

    /**
     * 按选择器选择行对批量结果集重新排序，为了选择导出，排序后列表界面一致并且seq连续
     *
     * @param rows
     * @param subRowSelection
     */
    private void sortRows(QueryResult rows, ListSelectedRowCollection subRowSelection) {
        // Reorders a batch into the order of the selection that queried it, because a query by
        // primary keys returns rows in no fixed order; selection [B, A] with result [A, B] ends as
        // [B, A], and the formatted rows move the same way.
        List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
        DynamicObjectCollection collection = rows.getCollection();
        Map<FormatRowData, Object> sortFormatRowDataMap = new HashMap<>(16);
        Map<Object, Integer> sortRowMap = new HashMap<>(16);
        // A count mismatch is only logged; sorting still runs on whatever rows came back.
        if (collection.size() != subRowSelection.size()) {
            List<Object> pkIds = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            log.warn("列表查询出来的数据有误");
            log.warn("原pkIds:" + Arrays.toString(subRowSelection.getPrimaryKeyValues()) + "-----查询出来的pkIds:" + Arrays.toString(pkIds.toArray()));
        }
        //按选择器选择行顺序构造seq;
        for (int i = 0; i < subRowSelection.size(); i++) {
            // Each selected primary key maps to its position; when several selected rows share a
            // key, the last position wins.
            ListSelectedRow selectedRow = subRowSelection.get(i);
            sortRowMap.put(selectedRow.getPrimaryKeyValue(), i);
        }
        // The pairing of formatted row to primary key is taken before the collection is sorted,
        // while both lists still share positions; after sorting that pairing could no longer be
        // read off.
        for (int i = 0; i < collection.size(); i++) {
            sortFormatRowDataMap.put(formatRowDatas.get(i), collection.get(i).getPkValue());
        }
        collection.sort((row1, row2) -> {
            Integer seq1 = sortRowMap.get(row1.getPkValue());
            Integer seq2 = sortRowMap.get(row2.getPkValue());
            // A row whose key is not in the selection compares as equal to its neighbour, and the
            // pair is logged.
            if (checkNull(seq1, seq2)) {
                log.warn(row1.getPkValue() + ":" + seq1 + "-------" + row2.getPkValue() + ":" + seq2);
                return 0;
            }
            return seq1 - seq2;
        });
        // Formatted rows are sorted by the same positions, looked up through their primary key, so
        // index i in formatRows still matches row i of the collection.
        formatRowDatas.sort((formatRowData1, formatRowData2) -> {
            Object pkId1 = sortFormatRowDataMap.get(formatRowData1);
            Object pkId2 = sortFormatRowDataMap.get(formatRowData2);
            if (checkNull(pkId1, pkId2)) {
                return 0;
            }
            Integer seq1 = sortRowMap.get(pkId1);
            Integer seq2 = sortRowMap.get(pkId2);
            if (checkNull(seq1, seq2)) {
                return 0;
            }
            return seq1 - seq2;
        });
        List<Object> collect = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        log.info("排序后:" + Arrays.toString(collect.toArray()));
    }

    private boolean checkNull(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return true;
        }
        return false;
    }

    /**
     * 是否表头重排过，导出与列表界面一致【有序的】
     *
     * @param billList
     * @param permListColumns
     */
    private void rearrangeListColumns(BillList billList, List<IListColumn> permListColumns) {
        for (Control item : billList.getItems()) {
            if (item instanceof ListGridView) {
                Container container = (Container) item;
                container.getItems().clear();
                for (IListColumn iListColumn : permListColumns) {
                    container.getItems().add((Control) iListColumn);
                }
            }
        }
    }

    /**
     * 构建导出列表上下文信息
     *
     * @return
     */
    private ExportListContext buildContext() {
        // Gathers everything the export needs before any row is read: binds the filter container,
        // collects visible columns and the caption tree, names the file, fires the before-export
        // and before-desensitise plugin events, and counts bills.
        BillList billList = getBillList();
        Set<String> zeroShow = new HashSet<>();

        // 过滤容器绑定数据
        FilterContainer filterContainer = getFilterContainer();
        if (filterContainer != null) {
            filterContainer.bindData(null);
        }

        // 筛选列表字段
        Set<String> columns = prepareListColumns(billList);
        // 列表字段
        List<ListField> listFields = billList.getListFields();
        EntityType dataEntityType = billList.getListModel().getDataEntityType();
        // zeroShow is filled as a side effect with the keys of decimal columns set to show zero.
        List<KeyValue> fieldCaptions = prepareListHeader(billList, dataEntityType, columns, zeroShow);
        // 主实体类型
        MainEntityType listEntityType = getMainType();
        // 获取格式化文件名，视图字符：_，源：列表标题_MMddHHmmss
        String fileName = getExportFileName();
        // exportEventArgs is inherited state; the same event is later passed to every flush and
        // its file name to getFinalUrl.
        exportEventArgs = new ExportFileEvent(getParentView(), getMainType(), fileName);
        SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
        // 准备导出文件头，可能修改的部分：文件名；表头；
        AbstractListViewPluginProxy proxy = getListPluginProxy();
        if (proxy != null) {
            proxy.fireBeforeExportFile(exportEventArgs);
            proxy.fireBeforeDesensitive(sensitiveArgs);
        }
        int billDataCount = 0;
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectIds = selectedRows.getPrimaryKeyValues();
        // An empty selection exports nothing unless the default export-all option is on; then the
        // bill count comes from the list model.
        boolean isNoSelect = (selectIds == null) || (selectIds.length == 0);
        boolean defaultExportAll = isDefaultExportListAll();

        if (!isNoSelect) {
            // Selected rows can repeat a bill, one per entry row, so only distinct primary keys
            // are counted; three selected entry rows from two bills give 2.
            billDataCount = (new HashSet<>(Arrays.asList(selectIds))).size();
        } else if (defaultExportAll) {
            IListModel listModel = billList.getListModel();
            // The list model is given the current filters, the key fields and the list fields
            // before its bill count is read.
            listModel.setFilterParameter(billList.generalFilterParameter());
            listModel.setNeedKeyFields(true);
            listModel.setListFields(listFields);
            IListDataProvider provider = listModel.getProvider();
            // This query builder, for rows 0 to 1, carries the filters that are logged as JSON
            // below; a failure while logging is only warned about.
            QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider());
            qb.setFilters(billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]));

            try {
                log.info("----开始执行列表引出----准备条件----" + JSON.toJSONString(qb.getFilters()));
            } catch (Exception e) {
                log.warn(e);
            }

            billDataCount = billList.getListModel().getBillDataCount();
        }

        String mainEntityDisplayName = getParentView().getFormShowParameter().getCaption();
        // listFields is stored as null exactly when nothing is selected and export-all is on,
        // which exportRows reads as the offset path.
        return new ExportListContext().setLogId(getExportLogObj().getPkValue()).setFileName(
            fileName).setBillDataCount(billDataCount).setMainEntityDisplayName(mainEntityDisplayName).setBillList(
            billList).setListEntityType(listEntityType).setZeroShow(zeroShow).setFieldCaptions(
            fieldCaptions).setListFields(isNoSelect && defaultExportAll ? null : listFields).setSelectedRows(
            selectedRows).setExptType(getExptType()).setListPageId(getParentView().getPageId()).setSensitiveArgs(
            sensitiveArgs).setFillParent(isFillParent()).setSensitiveArgs(sensitiveArgs);
    }

    /**
     * 获取格式化文件名
     *
     * @return
     */
    private String getExportFileName() {
        // The timestamp is month, day, hour, minute and second as ten digits; characters in
        // FileNamePattern are removed from the name and remaining spaces become underscores.
        MainEntityType listEntityType = getMainType();
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        String nowDateFormat = format.format(now);
        String fileName = String.format(ResManager.loadKDString("引出列表_%s_%s", "ExportListTask_1", BOS_EXPORT),
            listEntityType.getDisplayName(), nowDateFormat);
        fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("_");
        return fileName;
    }

    /**
     * 准备列表列头信息
     *
     * @param billList
     * @return
     */
    private Set<String> prepareListColumns(BillList billList) {
        // 列表界面可见字段
        Set<String> listColumns = new HashSet<>();
        // Collects the keys of the columns currently shown, skipping operation columns; dynamic
        // text columns go by control key and others by list field key, the same keys
        // prepareListHeader filters on.
        for (IListColumn col : billList.getShowListColumns()) {
            if (col instanceof ListOperationColumn) {
                continue;
            }
            // 动态列表构建
            if (col instanceof DynamicTextListColumn) {
                listColumns.add(((DynamicTextListColumn) col).getKey());
            } else {
                listColumns.add(col.getListFieldKey());
            }
        }
        return listColumns;
    }

    /**
     * 准备列表表头数据，从列表控件中获取
     *
     * @param billList 列表控件
     * @param entityType   列表视图主实体类型
     */
    private List<KeyValue> prepareListHeader(BillList billList, EntityType entityType,
        Set<String> columns, Set<String> zeroShow) {
        // 获取当前用户配置的列表宽度
        // 如果是第一次，那么没有配置信息
        String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()),
            getParentView().getFormShowParameter().getSettingKey());
        // settings is the user's saved layout for this page, null when none, holding per-container
        // "cw" objects of column widths keyed by field key with dots turned into underscores, so
        // "entry.qty" is read as "entry_qty".
        JSONObject settings = JSON.parseObject(json);

        // listFieldKey->visible
        Map<String, Boolean> userConfigColumnSettings = new LinkedHashMap<>(16);
        // 获取用户设置的列表设置信息
        for (Map<String, Object> listFieldsControlColumn : getListFieldsControlColumns()) {
            // Each saved column entry must carry visible and listFieldKey; the visible flag is
            // resolved through ViewCommonUtil together with whether the list was opened for
            // lookup.
            int visibleValue = Integer.parseInt(listFieldsControlColumn.get("visible").toString());
            userConfigColumnSettings.put(listFieldsControlColumn.get("listFieldKey").toString(),
                ViewCommonUtil.getListColumnVisible(true, isLookup(), visibleValue));
        }
        // 是否隐藏行号
        boolean hideSeq = billList.getListUserOption().isHideSeq();

        // 表格控件
        List<Control> containers = billList.getItems();
        // The last item whose key equals the grid view key wins; with no such item the header is
        // empty and every exported row has no cells.
        Container gridView = null;
        String listGridViewKey = billList.getListGridViewKey();
        for (Control c : containers) {
            if (c.getKey().equals(listGridViewKey)) {
                gridView = (Container) c;
            }
        }
        List<KeyValue> fieldCaptions = new ArrayList<>();
        if (null == gridView) {
            return fieldCaptions;
        }
        List<Control> items = gridView.getItems();
        // id->Control
        Map<String, Control> pluginItems = new LinkedHashMap<>();
        // Columns added by plugins before the list was built are appended when they belong to this
        // grid and are not already in it; the grid's own item list is extended, so they remain
        // there after this call.
        BeforeCreateListColumnsArgs createColumns = billList.getBeforeCreateListColumnsArgs();
        // 添加插件动态添加的字段
        if (createColumns != null) {
            for (IListColumn col : createColumns.getListColumns()) {
                if (col == null) {
                    continue;
                }
                if (col.getParent() != null && !col.getParent().getKey().equalsIgnoreCase(listGridViewKey)) {
                    continue;
                }
                Control c = (Control) col;
                pluginItems.put(c.getKey(), c);
            }
            // 删去已经存在的列
            for (Control c : items) {
                pluginItems.remove(c.getKey());
            }
            // 拼接上去
            items.addAll(pluginItems.values());
        }

        // Produces one caption per column: groups and merged columns carry a nested KeyValue of
        // caption, child captions, extend and seq, while plain columns carry a caption string.
        for (Control col : gridView.getItems()) {
            if (col instanceof ListOperationColumn) {
                continue;
            }
            // 列表分组
            if (col instanceof ListColumnGroup) {
                ListColumnGroup groupColumn = (ListColumnGroup) col;
                // A hidden group is skipped, and so is a group whose children are all dropped, so
                // an empty group adds no cells.
                if (!isListColumnVisible(entityType, userConfigColumnSettings, groupColumn)) {
                    continue;
                }
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings,
                    groupColumn.getItems(), columns, zeroShow, hideSeq);
                if (!captions.isEmpty()) {
                    // A group takes the seq of its first child, so it sorts where that child
                    // would.
                    int seq = getListColumnGroupSeq(groupColumn);

                    fieldCaptions.add(new KeyValue(groupColumn.getKey(),
                        new KeyValue("" + groupColumn.getName(), captions,
                            new Object[] {ListColumnType.ListColumnGroup.getValue()}, seq),
                        (new Object[] {ListColumnType.ListColumnGroup.getValue()}), seq));
                }
            } else if (col instanceof MergeListColumn) {
                // 合并列
                MergeListColumn mergeColumn = (MergeListColumn) col;
                if (!isListColumnVisible(entityType, userConfigColumnSettings, mergeColumn)) {
                    continue;
                }
                // Children of a merged column are not filtered by the visible-column set, since
                // null is passed.
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings,
                    mergeColumn.getItems(), null, zeroShow, hideSeq);
                if (captions.isEmpty()) {
                    continue;
                }
                JSONObject widthObj =
                    (settings != null && mergeColumn.getParent() != null) ? settings.getJSONObject(mergeColumn.getParent()
                        .getKey()) : null;
                if (widthObj != null) {
                    widthObj = widthObj.getJSONObject("cw");
                }
                // Width comes from the saved "cw" value; when missing or 0 it is estimated at 16
                // per character of the child captions, so captions "Name" and "Code" give 128.
                int mLen = (widthObj == null) ? 0 :
                    widthObj.getIntValue(DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_"));

                if (mLen == 0) {
                    for (KeyValue m : captions) {
                        if (m.value instanceof String) {
                            mLen += ((String) m.value).length() * 16;
                        }
                    }
                }
                fieldCaptions.add(new KeyValue(mergeColumn.getListFieldKey(),
                    new KeyValue("" + mergeColumn.getCaption(), captions,
                        new Object[] {ListColumnType.MergeColumn.getValue(), mLen, "default"},
                        mergeColumn.getSeq()),
                    (new Object[] {ListColumnType.MergeColumn.getValue(), mLen, "default"}),
                    mergeColumn.getSeq()));
            } else if (col instanceof IListColumn) {
                // Dynamic text columns are matched by control key, the key prepareListColumns
                // stored for them.
                String fieldKey = ((IListColumn) col).getListFieldKey();
                if (col instanceof DynamicTextListColumn) {
                    fieldKey = col.getKey();
                }
                if (columns != null && !columns.contains(fieldKey)) {
                    continue;
                }

                KeyValue caption = buildFieldCaption(entityType, (IListColumn) col, settings, userConfigColumnSettings,
                    zeroShow, hideSeq);
                if (caption != null) {
                    fieldCaptions.add(caption);
                }
            }
        }

        // 根据位置排序，从小到大
        sort(fieldCaptions);
        return fieldCaptions;
    }

    /**
     * 获取列表分组的顺序
     *
     * @param groupColumn
     * @return
     */
    private int getListColumnGroupSeq(ListColumnGroup groupColumn) {
        // 没有子项，返回最大值，排在后面
        List<Control> groupColumnItems = groupColumn.getItems();
        // An empty group returns Integer.MAX_VALUE so it sorts after every column; otherwise the
        // first child's seq is used, descending through nested groups, and a first child of any
        // other kind also gives Integer.MAX_VALUE.
        if (CollectionUtils.isEmpty(groupColumnItems)) {
            return Integer.MAX_VALUE;
        }
        //取第一个列表项的顺序
        Control control = groupColumnItems.get(0);
        if (control instanceof IListColumn) {
            IListColumn cItem = (IListColumn) control;
            return cItem.getSeq();
        } else if (control instanceof ListColumnGroup) {
            //如果还是分组列表
            ListColumnGroup listItem = (ListColumnGroup) control;
            return getListColumnGroupSeq(listItem);
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * 字段从小到大排序，顺序为空时不调整
     *
     * @param fieldCaptions
     */
    private void sort(List<KeyValue> fieldCaptions) {
        // Captions with a seq compare by it; a pair where either seq is null compares equal. Seqs
        // 3, 1, 2 end as 1, 2, 3.
        fieldCaptions.sort((c1, c2) -> {
            if (c1.seq != null && c2.seq != null) {
                return c1.seq - c2.seq;
            }
            return 0;
        });
        // 子表头也排序
        for (KeyValue sub : fieldCaptions) {
            // Children of groups and merged columns are sorted the same way, recursively; the
            // fields of a dynamic text column keep their metadata order.
            Object subValue = sub.value;
            if (!(subValue instanceof KeyValue)) {
                continue;
            }
            KeyValue castKeyValue = (KeyValue) subValue;
            if (!(castKeyValue.value instanceof List)) {
                continue;
            }
            // 動態文本列，內部不需要再次排序
            if (sub.extend == null || !(ListColumnType.DynamicTextList.getValue() == (int) sub.extend[ExtendColTypeIndex])) {
                sort((List<KeyValue>) castKeyValue.value);
            }
        }
    }

    /**
     * build fieldCaption
     *
     * @param entityType              entityType
     * @param listColumn              list column
     * @param settings                user setting
     * @param zeroShow                fields that show zero
     * @param hideSeq
     * @param userConfigColumnSettings listFieldKey,bool
     * @return
     */
    private KeyValue buildFieldCaption(EntityType entityType, IListColumn listColumn, JSONObject settings,
        Map<String, Boolean> userConfigColumnSettings, Set<String> zeroShow, boolean hideSeq) {
        // Returns null, dropping the column, for the entity seq column when the user hides row
        // numbers, for avatar columns, and for columns that are not visible.
        if (((listColumn.getSeqColType() == SeqColumnType.EntitySeq) && hideSeq) || listColumn instanceof AvatarListColumn ||
            !isListColumnVisible(entityType, userConfigColumnSettings, (Control) listColumn)) {
            return null;
        }
        JSONObject widthObj = (settings != null && listColumn.getParent() != null) ? settings.getJSONObject(
            listColumn.getParent().getKey()) : null;
        if (widthObj != null) {
            widthObj = widthObj.getJSONObject("cw");
        }
        // A dynamic text column becomes a nested caption whose children are its field metas with
        // empty captions; formatRows later fills it with one cell built from its format
        // expression.
        if (listColumn instanceof DynamicTextListColumn) {
            DynamicTextListColumn txtListColumn = (DynamicTextListColumn) listColumn;
            List<KeyValue> items = new ArrayList<>(10);
            for (ListFieldMeta listFld : txtListColumn.getListFieldMetas()) {
                KeyValue keyValue = new KeyValue(listFld.getKey(), "");
                items.add(keyValue);
            }
            return new KeyValue(txtListColumn.getKey(), new KeyValue("" + txtListColumn.getCaption(), items,
                (new Object[] {ListColumnType.DynamicTextList.getValue()}), txtListColumn.getSeq()),
                (new Object[] {ListColumnType.DynamicTextList.getValue()}), txtListColumn.getSeq());
        }

        if (listColumn instanceof TemplateTextListColumn) {
            TemplateTextListColumn templateTextColumn = (TemplateTextListColumn) listColumn;
            // A missing key and caption are set on the column itself, so later reads also see
            // "templatetext" and the localized default caption.
            if (templateTextColumn.getListFieldKey() == null) {
                templateTextColumn.setListFieldKey("templatetext");
            }
            if (templateTextColumn.getCaption() == null) {
                templateTextColumn.setCaption(new LocaleString(ResManager.loadKDString("模式文本列", "ExportListTask_2", BOS_EXPORT)));
            }
            Object[] extend = {
                templateTextColumn.getColType(),
                widthObj == null ? 0 : widthObj.getIntValue(DotPattern.matcher(templateTextColumn.getListFieldKey()).replaceAll("_")),
                templateTextColumn.getTextAlign()
            };
            return new KeyValue(templateTextColumn.getListFieldKey(), "" + templateTextColumn.getCaption(),
                extend, templateTextColumn.getSeq());
        }
        // Voucher number columns are keyed by control key; formatRows and formatNormalColumn fall
        // back to the "$vouchernolistcolumn$" field and data when that key has none.
        if (listColumn instanceof VoucherNoListColumn) {
            VoucherNoListColumn voucherNo = (VoucherNoListColumn) listColumn;
            return new KeyValue(voucherNo.getKey(), "" + voucherNo.getCaption(),
                (new Object[] {ListColumnType.VoucherNo.getValue(),
                    widthObj == null ? 0 : widthObj.getIntValue(DotPattern.matcher(voucherNo.getKey()).replaceAll("_")),
                    voucherNo.getTextAlign()}), voucherNo.getSeq());
        }
        // Decimal columns marked to show zero register their key in zeroShow, which later keeps a
        // 0 instead of a blank.
        if (listColumn instanceof DecimalListColumn && ((DecimalListColumn) listColumn).isZeroShow()) {
            zeroShow.add(listColumn.getListFieldKey());
        }

        // colType is the column's own type, set to 2 when the source field, or the base data field
        // under this key, has client type "number".
        int colType = listColumn.getColType();
        if (listColumn instanceof ListColumn) {
            IDataEntityProperty prop = ((ListColumn) listColumn).getSrcFieldProp();
            if (prop != null && (((prop instanceof FieldProp) && "number".equals(((FieldProp) prop).getClientType())) || (
                (prop instanceof BasedataProp) && "number".equals(((BasedataProp) prop).getClientType(
                    listColumn.getListFieldKey()))))) {
                colType = 2;
            }
        }
        // 固定的KV
        return new KeyValue(listColumn.getListFieldKey(),
            "" + listColumn.getCaption(), (new Object[] {colType,
            widthObj == null ? 0 : widthObj.getIntValue(DotPattern.matcher(listColumn.getListFieldKey()).replaceAll("_")),
            //textAlign 为空时从元数据取
            getAlign(listColumn)
        }), listColumn.getSeq());
    }

    /**
     * 获取列对齐方式
     *
     * @param listColumn
     * @return
     * @desc 优先取页面设置的值，没有取到从元数据取
     */
    private String getAlign(IListColumn listColumn) {
        // An alignment other than blank or "default" is kept; otherwise combos are centred,
        // date-times go left and decimals right, and any other type keeps the original value.
        String align = listColumn.getTextAlign();
        if ((StringUtils.isBlank(align) || "default".equalsIgnoreCase(align)) && listColumn instanceof ListColumn) {
            if (((ListColumn) listColumn).getSrcFieldProp() instanceof ComboProp) {
                align = "center";
            } else if (((ListColumn) listColumn).getSrcFieldProp() instanceof DateTimeProp) {
                // 日期靠左
                align = "left";
            } else if (((ListColumn) listColumn).getSrcFieldProp() instanceof DecimalProp) {
                // 数值靠右
                align = "right";
            }
        }
        return align;
    }

    /**
     * get container caption
     *
     * @param entityType              entityType
     * @param settings                user column width setting
     * @param items                   IListColumn
     * @param zeroShow                fields that show zero
     * @param hideSeq
     * @param userConfigColumnSettings listFieldKey,bool
     * @return
     */
    private List<KeyValue> getContainerCaption(EntityType entityType, JSONObject settings,
        Map<String, Boolean> userConfigColumnSettings, List<Control> items, Set<String> columns, Set<String> zeroShow,
        boolean hideSeq) {
        // 容器内各列的标题
        List<KeyValue> itemCaptions = new ArrayList<>();

        // Same walk as the top level of prepareListHeader, applied to the items of a group or
        // merged column and recursing through nested groups; nested group captions carry no extend
        // in their inner KeyValue, unlike top-level ones.
        for (Control c : items) {
            if (c instanceof ListOperationColumn) {
                continue;
            }
            if (c instanceof ListColumnGroup) {
                ListColumnGroup groupColumn = (ListColumnGroup) c;
                if (!isListColumnVisible(entityType, userConfigColumnSettings, groupColumn)) {
                    continue;
                }
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings,
                    groupColumn.getItems(), columns, zeroShow, hideSeq);
                if (!captions.isEmpty()) {
                    int seq = getListColumnGroupSeq(groupColumn);
                    KeyValue groupCaption = new KeyValue(groupColumn.getKey(),
                        new KeyValue("" + groupColumn.getName(), captions, seq),
                        (new Object[] {ListColumnType.ListColumnGroup.getValue()}),
                        seq);
                    itemCaptions.add(groupCaption);
                }
            } else if (c instanceof MergeListColumn) {
                // 合并列
                MergeListColumn mergeColumn = (MergeListColumn) c;

                // Unlike the top level, a merged column here must also appear in the
                // visible-column set.
                if (!isListColumnVisible(entityType, userConfigColumnSettings, mergeColumn) ||
                    !columns.contains(((IListColumn) c).getListFieldKey())) {
                    continue;
                }
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings,
                    mergeColumn.getItems(), null, zeroShow, hideSeq);
                if (captions.isEmpty()) {
                    continue;
                }
                JSONObject widthObj =
                    (settings != null && mergeColumn.getParent() != null) ? settings.getJSONObject(mergeColumn.getParent()
                        .getKey()) : null;
                if (widthObj != null) {
                    widthObj = widthObj.getJSONObject("cw");
                }
                int mLen = (widthObj == null) ? 0 :
                    widthObj.getIntValue(DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_"));

                if (mLen == 0) {
                    for (KeyValue m : captions) {
                        if (m.value instanceof String) {
                            mLen += ((String) m.value).length() * 16;
                        }
                    }
                }
                KeyValue mergeCaption = new KeyValue(mergeColumn.getListFieldKey(),
                    new KeyValue("" + mergeColumn.getCaption(), captions,
                        new Object[] {ListColumnType.MergeColumn.getValue(), mLen, "default"},
                        mergeColumn.getSeq()),
                    (new Object[] {ListColumnType.MergeColumn.getValue(), mLen, "default"}),
                    mergeColumn.getSeq());
                itemCaptions.add(mergeCaption);
            } else if (c instanceof IListColumn) {
                IListColumn listColumn = (IListColumn) c;
                String fieldKey = listColumn.getListFieldKey();
                if (c instanceof DynamicTextListColumn) {
                    fieldKey = c.getKey();
                }
                if (columns != null && !columns.contains(fieldKey)) {
                    continue;
                }
                KeyValue caption = buildFieldCaption(entityType, (IListColumn) c, settings, userConfigColumnSettings,
                    zeroShow, hideSeq);
                if (caption != null) {
                    itemCaptions.add(caption);
                }
            }
        }
        return itemCaptions;
    }

    /**
     * 返回是否显示列或列分组
     *
     * @param entityType
     * @param userConfigColumnSettings   用户列设置,listFieldKey,bool
     * @param listColumn 列或列分组
     * @return
     */
    private boolean isListColumnVisible(EntityType entityType, Map<String, Boolean> userConfigColumnSettings,
        Control listColumn) {
        // A user setting for the key decides outright; without one the column's own visible value
        // must pass and the column must not be hidden for the entity type. Columns without a list
        // field key are looked up by control key.
        String listFieldKey = null;
        int visibleValue = 0;
        if (listColumn instanceof IListColumn) {
            listFieldKey = ((IListColumn) listColumn).getListFieldKey();
            if (listFieldKey == null) {
                listFieldKey = listColumn.getKey();
            }
            visibleValue = ((IListColumn) listColumn).getVisible();
        } else if (listColumn instanceof MergeListColumn) {
            listFieldKey = ((MergeListColumn) listColumn).getListFieldKey();
            visibleValue = ((MergeListColumn) listColumn).getVisible();
        } else if (listColumn instanceof ListColumnGroup) {
            listFieldKey = ((ListColumnGroup) listColumn).getKey();
            visibleValue = ((ListColumnGroup) listColumn).getVisible();
        }
        Boolean configColumnVisible = userConfigColumnSettings != null ? userConfigColumnSettings.get(listFieldKey) : null;
        if (configColumnVisible != null) {
            return configColumnVisible;
        }
        // Without a user setting, visibility is resolved as not a lookup, unlike the saved
        // settings read in prepareListHeader.
        boolean listColumnVisible = ViewCommonUtil.getListColumnVisible(true, false, visibleValue);
        if (!listColumnVisible) {
            return false;
        }
        boolean lisColumnHidden = false;
        if (listColumn instanceof IListColumn) {
            lisColumnHidden = ((IListColumn) listColumn).isListColumnHidden(entityType, true, false);
        } else if (listColumn instanceof MergeListColumn) {
            lisColumnHidden = ((MergeListColumn) listColumn).isListColumnHidden(entityType, true, false);
        } else if (listColumn instanceof ListColumnGroup) {

        }
        return listColumnVisible && !lisColumnHidden;
    }

    /**
     * 获取列表配置数据
     * @return 用户列表列设置
     */
    private List<Map<String, Object>> getListFieldsControlColumns() {
        // Reads the user's saved settings for the bill form and parses them as a JSON list of
        // maps; a blank setting gives an empty list, so column metadata alone decides visibility.
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), ((IListView) getParentView()).getBillFormId());
        if (StringUtils.isNotBlank(setting)) {
            return SerializationUtils.fromJsonStringToList(setting, Map.class);
        }
        return new ArrayList<>();
    }

    /**
     * 该字段是否显示列
     *
     * @param userListColumnsVisibleMap 用户配置的列是否显示
     * @param listColumn
     * @param isLookUp
     * @return
     */
    private boolean isVisibleColumn(Map<String, Boolean> userListColumnsVisibleMap, IListColumn listColumn, boolean isLookUp) {
        Boolean userListColumnVisible = userListColumnsVisibleMap.get(listColumn.getListFieldKey());
        boolean listColumnVisible = ViewCommonUtil.getListColumnVisible(true, isLookUp, listColumn.getVisible());
        return userListColumnVisible != null ? userListColumnVisible : listColumnVisible;
    }

    /**
     * 过滤掉不需要导出(非数据，特殊字段：选择列)或者隐藏的列
     *
     * @param billList
     * @param col
     * @return
     */
    private boolean isValidListColumn(BillList billList, IListColumn col) {
        boolean isEntrySeq = billList.getListUserOption().isShowEntrySeq();
        if (col.getSeqColType() == SeqColumnType.EntitySeq) {
            return false;
        }
        return isEntrySeq || col.getSeqColType() != SeqColumnType.EntryEntitySeq;
    }

    /**
     * 从控件中过滤出来需要的字段
     *
     * @param items
     * @return
     */
    private List<Control> filterColumns(List<Control> items) {
        List<Control> columns = new ArrayList<>();
        for (Control ctl : items) {
            if (ctl instanceof IListColumn || ctl instanceof ListColumnGroup) {
                columns.add(ctl);
            }
        }
        return columns;
    }

    /**
     * 判断列表是否是F7打开的
     *
     * @return
     */
    private boolean isLookup() {
        // The parent view must be an IListView opened with a ListShowParameter, or the casts fail.
        IListView listView = (IListView) getParentView();
        ListShowParameter listShowParameter = (ListShowParameter) listView.getFormShowParameter();
        return listShowParameter.isLookUp();
    }

    /**
     * 格式化列表查询结果，按照用户设置的表头返回相应的数据结果，key seq
     *
     * @param listEntityType     实体类型
     * @param billList           列表视图
     * @param zeroShow           显示0的字段集合
     * @param rows               结果数据包含分录行数
     * @param startSeq
     * @param fieldCaptions      表头数据
     * @return 行数据
     */
    private List<List<Object>> formatRows(MainEntityType listEntityType, BillList billList, Set<String> zeroShow,
        QueryResult rows, List<KeyValue> fieldCaptions, Set<Object> idSet, int startSeq) {
        // Turns one batch into cell rows: for each row and each top-level caption it formats the
        // value, strips unwanted characters from strings, masks unreadable or sensitive fields,
        // blanks parent data already written, and spreads list values so group children become
        // adjacent cells.
        List<List<Object>> dataRows = new ArrayList<>();
        List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();

        // Captions are matched to list fields by key through the provider's visible select fields.
        Map<String, ListField> fieldMapping = buildFieldMapping(billList.getListModel().getProvider().getVisibleSelectFieldList());
        boolean showSeq = !billList.getListModel().getProvider().getListUserOption().isHideSeq();
        // Row numbers are rewritten only when the user shows them and the result carries a seq or
        // fseq property.
        boolean existSeq = rows.getCollection().getDynamicObjectType().getProperty(SEQ) != null;
        boolean existFSeq = rows.getCollection().getDynamicObjectType().getProperty(FSEQ) != null;
        ListUserOption listUserOption = billList.getListUserOption();
        if (listUserOption == null) {
            listUserOption = new ListUserOption();
        }
        // Trailing zeros are stripped from numbers unless the user option shows zeros.
        boolean stripTrailingZeros = !listUserOption.isShowZero();
        int i = 0;
        FormatObject format = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));

        String mainOrg = listEntityType.getMainOrg();
        // mainOrgId starts at 0, which getFieldControlRule treats as merging every org's rules; it
        // is replaced only by rows that carry a main org value and keeps that value for later
        // rows.
        long mainOrgId = 0;

        for (DynamicObject row : rows.getCollection()) {
            startSeq = setRowSeq(listEntityType, startSeq, showSeq, existSeq, existFSeq, row);
            //添加行主键
            idSet.add(row.get("id"));
            NumberFormatProvider numFormat = rows.getNumberFormatProvider();
            if (StringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg, row)) {
                mainOrgId = (long) row.getDynamicObject(mainOrg).getPkValue();
            }
            FieldControlRule fieldControlRule = getFieldControlRule(mainOrgId);

            List<Object> rowData = new ArrayList<>(10);
            for (KeyValue kv : fieldCaptions) {
                ListField listField = fieldMapping.get(kv.key);
                // A voucher number caption without its own field uses the shared
                // "$vouchernolistcolumn$" field.
                if (listField == null && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()) {
                    listField = fieldMapping.get("$vouchernolistcolumn$");
                }
                Object value = null;
                // Cases in order: a dynamic text caption without a field gives an empty cell; a
                // dynamic text field gives one string from its expression; any other field gives
                // one formatted value; a nested caption without a field gives a list of child
                // values; anything else adds no cell.
                if (listField == null && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == ListColumnType.DynamicTextList.getValue()) {
                    value = "";
                } else if (listField instanceof DynamicTextListField) {
                    String formatExp = ((DynamicTextListField) listField).getFormatExpression();
                    value = formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat,
                        zeroShow, kv, fieldMapping, row, i, formatExp, stripTrailingZeros);
                } else if (listField != null) {
                    value = formatNormalColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv,
                        listField, row, i, stripTrailingZeros);
                } else if (kv.value instanceof KeyValue) {
                    value = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv,
                        fieldMapping, row, i, stripTrailingZeros);
                } else {
                    continue;
                }
                if (value instanceof String) {
                    // 过滤无法识别字符，数据库存在较多异常的字符串
                    value = IgnoreStringPattern.matcher((CharSequence) value).replaceAll("");
                }
                //字段权限控制
                boolean canExport = isCanExport(fieldControlRule, kv.key.split("\\.")[0]);
                //提前脱敏
                value = tryDeSensitiveValue(row, kv, listField, value, canExport);

                //单据转换数据填充
                value = canFillParent(listEntityType, kv, listField, row, value, fieldMapping);

                // 值为 List 时展开填充
                fillRowData(rowData, value);
            }
            // Order matters here: i indexes formatRowDatas, addIdSets records this row only after
            // its cells are built so existParentRow compares against earlier rows, and the
            // first-row flag is cleared after the file's first row.
            dataRows.add(rowData);
            i++;
            addIdSets(listEntityType, row);
            if (context.isFileFirstRow()) {
                context.setFileFirstRow(false);
            }
        }
        return dataRows;
    }

    private Object tryDeSensitiveValue(DynamicObject row, KeyValue kv, ListField listField, Object value,
        boolean canExport) {
        // Fields the rule forbids become "******", one mask per element when the value is a list;
        // readable fields go on to sensitive-field and privacy desensitising.
        if (!canExport) {
            return setDefalutDeSensitiveValue(value);
        }
        // 提前脱敏
        return tryDeSensitive(row, kv, listField, value);
    }

    /**
     * List values from groups and merged columns are spread into separate cells; a merged column
     * arrives as a one-element list, so it takes one cell.
     */
    private void fillRowData(List<Object> rowData, Object value) {
        if (isInstanceofList(value)) {
            rowData.addAll((List) value);
        } else {
            rowData.add(value);
        }
    }

    private Object tryDeSensitive(DynamicObject row, KeyValue kv, ListField listField, Object value) {
        // List values are desensitised element by element into a new list, keeping one output per
        // element.
        if (!isInstanceofList(value)) {
            value = deSensitive(kv.key, listField, row, value);
            return value;
        } else {
            List listValue = (List) value;
            List<Object> res = new ArrayList<>(10);
            for (Object obj : listValue) {
                res.add(deSensitive(kv.key, listField, row, obj));
            }
            return res;
        }
    }

    private boolean isInstanceofList(Object value) {
        return value instanceof List;
    }

    private Object setDefalutDeSensitiveValue(Object value) {
        if (!isInstanceofList(value)) {
            value = "******";
            return value;
        } else {
            List listValue = (List) value;
            List<Object> res = new ArrayList<>(10);
            for (Object obj : listValue) {
                res.add("******");
            }
            return res;
        }
    }

    private int setRowSeq(MainEntityType listEntityType, int startSeq, boolean showSeq, boolean existSeq,
        boolean existFSeq, DynamicObject row) {
        // 当获取的数据包含序号时并且用户配置显示序号时才需要把序号添加到列表中
        if (showSeq) {
            // seq wins when both exist; the counter is incremented before it is set, so a batch
            // starting at startSeq 20000 numbers its rows 20001, 20002 and so on.
            if (existSeq) {
                ++startSeq;
                row.set(SEQ, startSeq);
                return startSeq;
            } else if (existFSeq) {
                ++startSeq;
                row.set(FSEQ, startSeq);
            }
        }
        return startSeq;
    }

    private Object canFillParent(MainEntityType mainEntityType, KeyValue kv, ListField listField, DynamicObject row,
        Object value, Map<String, ListField> fieldMapping) {
        try {
            // Returns the value as is when parent data is filled on every row, and for seq and
            // fseq cells, which are never blanked.
            if (context.isFillParent() || SEQ.equals(kv.key) || FSEQ.equals(kv.key)) {
                return value;
            }
            if (kv.value instanceof KeyValue) {
                // cell is where the next child's run starts in the flattened list value, and
                // countCells gives its length; a group of a mapped field, a nested group of two
                // mapped fields and another mapped field reads cells 0, 1-2 and 3.
                int cell = 0;
                for (int i = 0; i < ((List) ((KeyValue) kv.value).value).size(); i++) {
                    boolean isList = value instanceof List;
                    boolean isSingleton = isList && value.getClass().getName().equals("java.util.Collections$SingletonList");
                    KeyValue child = (KeyValue) ((List) ((KeyValue) kv.value).value).get(i);
                    int width = countCells(child, fieldMapping);
                    // A child with no cells, such as a caption whose key has no field, is skipped
                    // without moving cell.
                    if (isList && !isSingleton && width == 0) {
                        continue;
                    }
                    boolean isSubList = isList && !isSingleton && isNestedGroup(child, fieldMapping);
                    // A group's value is the flattened list of its cells; each child reads its own
                    // run of cells, and a nested group reads its run as a sub-list.
                    // A merged column comes back from formatComplexColumn as
                    // Collections.singletonList, which cannot be set, so every child reads element
                    // 0 and the whole list is replaced; the last child's result is what remains.
                    Object tmpVal = isList ? isSingleton ? ((List) value).get(0) : isSubList ? new ArrayList<Object>(((List) value).subList(cell, cell + width)) : ((List) value).get(cell) : value;
                    Object obj = canFillParent(mainEntityType, child, fieldMapping.get(child.key), row, tmpVal,
                        fieldMapping);
                    if (isList) {
                        if (isSingleton) {
                            value = Collections.singletonList(obj);
                        } else if (isSubList) {
                            for (int j = 0; j < width; j++) {
                                ((List) value).set(cell + j, ((List) obj).get(j));
                            }
                        } else {
                            ((List) value).set(cell, obj);
                        }
                        cell += width;
                    } else {
                        value = obj;
                    }
                }
            }

            // After children are handled, a value whose own field is not dynamic text becomes an
            // empty string when existParentRow finds its parent already written.
            if (null != listField && !(listField instanceof DynamicTextListField)) {

                boolean existParentRow = existParentRow(mainEntityType, listField, row);
                if (existParentRow) {
                    //上一行已存在父行数据，导出空
                    value = "";
                }
            }
        } catch (Exception e) {
            // Any failure is logged and replaced by a KDBizException with a localized message,
            // which stops the export.
            log.error(e.getMessage());
            throw new KDBizException(
                String.format(ResManager.loadKDString("引出失败，请查日志分析", "ExportDataProgressFormPlugin_4",
                        "bos-export"
                )));
        }
        return value;
    }

    private boolean isNestedGroup(KeyValue k, Map<String, ListField> fieldMapping) {
        // A caption is a nested group when it has child captions and is neither a dynamic text
        // field nor a merged column; those two fill a single cell.
        return k.value instanceof KeyValue && !(fieldMapping.get(k.key) instanceof DynamicTextListField)
            && !(k.extend != null && k.extend.length > 0 && ListColumnType.MergeColumn.getValue() == (int) k.extend[ExtendColTypeIndex]);
    }

    /**
     * Counts the cells a caption fills in a row: one for a mapped field or a merged or dynamic
     * caption, none for an unmapped plain caption, and the children's sum for a group.
     */
    private int countCells(KeyValue k, Map<String, ListField> fieldMapping) {
        if (!isNestedGroup(k, fieldMapping)) {
            return (fieldMapping.get(k.key) != null || k.value instanceof KeyValue) ? 1 : 0;
        }
        int count = 0;
        for (KeyValue child : (List<KeyValue>) ((KeyValue) k.value).value) {
            count += countCells(child, fieldMapping);
        }
        return count;
    }

    /**
     * 存在父行，不需要填充
     *
     * @param mainEntityType 主实体类型
     * @param listField      列表字段
     * @param row            数据行对象
     * @return
     */
    private boolean existParentRow(MainEntityType mainEntityType, ListField listField, DynamicObject row) {
        // The first row of each file always keeps its values, so each file carries its own parent
        // data.
        if (context.isFileFirstRow()) {
            return false;
        } else if ((listField.isSeq() || listField.getSrcFieldProp().getParent() instanceof BillEntityType) && (context.getIdSetMap()
            .get(mainEntityType.getName()) == null || !((Set) context.getIdSetMap()
            .get(mainEntityType.getName()))
            .contains(row.getPkValue()))) {

            // Header fields, seq or fields of the bill itself, are kept when the bill id was not
            // yet written in this run, that is, when the row starts a new bill.
            return false;
        } else {
            // Reached by header fields of a bill already written and by all other fields:
            // sub-entry fields are kept, entry fields are blanked only when that entry row's id
            // was already written, and anything else is blanked.
            if (listField.getSrcFieldProp().getParent() instanceof SubEntryType) {
                return false;
            } else if (listField.getSrcFieldProp().getParent() instanceof EntryType) {
                String name = listField.getSrcFieldProp().getParent().getName();
                // The entry row id is read from the row through the property "<entry>.<primary key
                // name>", the same key addIdSets records.
                Object id = row.get(
                    listField.getSrcFieldProp().getParent().getName() + "." + listField.getSrcFieldProp()
                        .getParent()
                        .getPrimaryKey()
                        .getName());
                if (context.getIdSetMap().get(name) == null || !((Set) context.getIdSetMap().get(name)).contains(id)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @param listEntityType
     * @param row
     */
    private void addIdSets(MainEntityType listEntityType, DynamicObject row) {
        //填充上级信息时不需要处理id集合
        if (context.isFillParent()) {
            return;
        }
        // Records per entity name the ids this row carries: the row's primary key for non-entry
        // entities and each entry's row id when the row has its "<entry>.<pk>" property;
        // sub-entries are not recorded.
        Map<String, EntityType> allEntities = listEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            if (entityTypeEntry.getValue() instanceof SubEntryType) {
                continue;
            } else if (entityTypeEntry.getValue() instanceof EntryType) {
                //如果是设置分录的id
                String pkName = entityTypeEntry.getValue().getName() + "." + entityTypeEntry.getValue()
                    .getPrimaryKey()
                    .getName();
                if (null != row.getDataEntityType().getProperties().get(pkName)) {
                    context.addIdSet(entityTypeEntry.getValue().getName(), row.get(pkName));
                }
            } else {
                if (row.getPkValue() != null) {
                    context.addIdSet(entityTypeEntry.getValue().getName(), row.getPkValue());
                }
            }
        }
    }

    /**
     * 判断行数据是否包含指定的主实体字段
     *
     * @param mainOrg 主实体字段名
     * @param row     数据行对象
     * @return true 包含 false 不包含
     */
    private boolean containsMainOrg(String mainOrg, DynamicObject row) {
        // True only when the row type has the main org property and the row's value for it is not
        // null.
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * 格式化列表列数据
     *
     * @param listEntityType   实体对象
     * @param formatRowDatas   原始行数据
     * @param format           客户端界面数值格式对象
     * @param numFormat        列表后台进行四舍五入的结果（客户端界面存在四舍五入行为）
     * @param zeroShow         显示0的字段
     * @param kv               表头数据
     * @param f                字段
     * @param row              数据结果包含分录行数
     * @param i                当前查询结果的数据行索引
     * @param stripTrailingZeros 不显示小数点后置零
     * @return
     */
    private static Object formatNormalColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas,
        FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, ListField f,
        DynamicObject row, int i, boolean stripTrailingZeros) {
        // The raw row value is formatted first; the list's formatted data for the same key then
        // overrides it by column kind: time from seconds, numbers only when the raw value was
        // null, date-times from the element at DateTimeValueIndex, text and voucher numbers
        // always, and any kind when the raw value was null.
        AbstractColumnDesc columnDesc = f.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(f));
        columnDesc.setUserFormat(format);
        Object value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(kv.key), stripTrailingZeros);
        // i must be the row's index in the batch; on the selection path sortRows keeps
        // formatRowDatas aligned with the collection.
        FormatRowData formatRow = formatRowDatas.get(i);
        if (formatRow != null) {
            // For base data the inner column descriptor decides which override applies.
            if (columnDesc instanceof BaseDataColumnDesc) {
                columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
            }
            FormatFieldData formatData = formatRow.get(kv.key);
            if (formatData == null && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()) {
                formatData = formatRow.get("$vouchernolistcolumn$");
            }
            Object fmtval = formatData != null ? formatData.getFieldValue() : null;
            if (!StringUtils.isBlank(fmtval)) {
                if (columnDesc instanceof TimeColumnDesc) {
                    value = formatTimeStr((int) fmtval);
                } else if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc
                    || columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
                    if (value == null && fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
                        value = ((Object[]) fmtval)[DecimalValueIndex];
                    }
                } else if (columnDesc instanceof DateTimeColumnDesc && fmtval != null && fmtval.getClass().isArray()) {
                    if (fmtval instanceof Object[]) {
                        if (((Object[]) fmtval).length >= 2) {
                            fmtval = ((Object[]) fmtval)[DateTimeValueIndex];
                        }
                    }
                    value = fmtval;
                } else if (columnDesc instanceof VoucherNoColumnDesc || columnDesc instanceof TextColumnDesc
                    || value == null) {
                    value = fmtval;
                }
            }
        }

        //脱敏字段处理
        columnDesc.getDesensitizeValue(ResManager.getLanguage(), row, value);
        value = checkAndToGetDesensitizeValue(f, value, row, listEntityType.getMainOrg());
        return value;
    }

    private static Object checkAndToGetDesensitizeValue(ListField listField, Object value, DynamicObject row,
        String mainOrg) {
        // Without a list field the value passes unchanged. Fields the privacy center does not mark
        // for export pass unchanged, except base data, which is unwrapped from a result map and
        // given to its column's own desensitising; marked fields are unwrapped and desensitised by
        // the privacy center for the EXPORT scene.
        if (listField == null) {
            return value;
        }
        IDataEntityProperty fieldProp = listField.getSrcFieldProp();
        if (!PrivacyCenterServiceHelper.isDesensitizeField(fieldProp, ResManager.getLanguage(), "EXPORT",
            row
        )) {
            if (fieldProp instanceof BasedataProp) {
                value = getRealValue(value);
                AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), mainOrg, isSpecialFormat(listField));
                return columnDesc.getDesensitizeValue(ResManager.getLanguage(), row, value);
            }
            return value;
        }
        value = getRealValue(value);
        return PrivacyCenterServiceHelper.getDesensitizeValue(fieldProp, ResManager.getLanguage(), "EXPORT", row, value);
    }

    private static Object getRealValue(Object value) {
        // A Map with a "result" entry is replaced by that entry; any other value, including a Map
        // without it, is returned as is.
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> valueMap = (Map<String, Object>) value;
        if (valueMap.containsKey("result")) {
            return valueMap.get("result");
        }
        return value;
    }

    private static String formatTimeStr(int time) {
        // Negative input gives an empty string. 3725 seconds give second 5, minute 62 % 60 = 2 and
        // hour 1, so "01:02:05"; hours wrap at 24, so 90000 gives "01:00:00".
        if (time < 0) {
            return "";
        }
        int second = time % 60;
        int minute = (time /= 60) % 60;
        int hour = (time /= 60) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 组合列数据
     *
     * @param listEntityType
     * @param formatRowDatas
     * @param format
     * @param numFormat
     * @param zeroShow
     * @param kv
     * @param fieldMapping
     * @param row
     * @param i
     * @return
     */
    private static List<Object> formatComplexColumn(MainEntityType listEntityType,
        List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat,
        Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping, DynamicObject row, int i, boolean stripTrailingZeros) {
        // Walks the child captions of a group or merged column: dynamic text children give one
        // string, nested groups add their own values flat, and plain children add a formatted
        // value or nothing when unmapped.
        List<Object> values = new ArrayList<>();
        for (KeyValue k : (List<KeyValue>) ((KeyValue) kv.value).value) {
            Object dynamicText =
                getDynamicText(listEntityType, formatRowDatas, format, numFormat, zeroShow, k, fieldMapping, row, i, stripTrailingZeros);
            if (dynamicText != null) {
                values.add(dynamicText);
                continue;
            }
            if (k.value instanceof KeyValue) {
                List<Object> subValues = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat,
                    zeroShow, k, fieldMapping, row, i, stripTrailingZeros);
                values.addAll(subValues);
            } else {
                convertValue(listEntityType, formatRowDatas, format, numFormat, k, row, fieldMapping, values,
                    zeroShow, i, stripTrailingZeros);
            }
        }
        // 如果是合并列，那么使用空格来间隔
        if (kv.extend != null && ListColumnType.MergeColumn.getValue() == (int) kv.extend[ExtendColTypeIndex]) {
            // For a merged column the non-blank values are joined with single spaces into one
            // string, returned as a one-element list so it fills one cell; "A", "" and "B" give "A
            // B".
            StringBuilder sb = new StringBuilder();
            for (Object v : values) {
                if (StringUtils.isNotBlank(v)) {
                    if (sb.length() != 0) {
                        sb.append(' ');
                    }
                    sb.append(v);
                }
            }
            return Collections.singletonList(sb.toString());
        }
        return values;
    }

    private static Object getDynamicText(MainEntityType listEntityType,
        List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat,
        Set<String> zeroShow, KeyValue keyValue, Map<String, ListField> fieldMapping, DynamicObject row, int i,
        boolean stripTrailingZeros) {
        // Returns null for any caption whose field is not dynamic text, which tells
        // formatComplexColumn to handle it another way.
        if (fieldMapping.containsKey(keyValue.key) && fieldMapping.get(keyValue.key) instanceof DynamicTextListField) {
            String formatExp = ((DynamicTextListField) fieldMapping.get(keyValue.key)).getFormatExpression();
            return formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, keyValue,
                    fieldMapping, row, i, formatExp, stripTrailingZeros);
        }
        return null;
    }

    private static void convertValue(MainEntityType listEntityType, List<FormatRowData> formatRowDatas,
        FormatObject format, NumberFormatProvider numFormat, KeyValue k, DynamicObject row,
        Map<String, ListField> fieldMapping, List<Object> values, Set<String> zeroShow, int i,
        boolean stripTrailingZeros) {
        // An unmapped caption adds no value, matching the zero cells countCells gives it.
        ListField listField = fieldMapping.get(k.key);
        if (listField == null) {
            return;
        }
        AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(listField));
        columnDesc.setUserFormat(format);
        // The raw row value wins when present; only when it is null does the formatted row data
        // supply the value.
        Object value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(k.key), stripTrailingZeros);
        if (value != null) {
            value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
            values.add(value);
            return;
        }
        value = formatRowDatas.get(i).get(k.key).getFieldValue();
        if (StringUtils.isBlank(value)) {
            value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
            values.add(value);
            return;
        }
        if (columnDesc instanceof BaseDataColumnDesc) {
            columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
        }
        if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc ||
            columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
            if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DecimalValueIndex];
            }
            // A numeric zero from the formatted data becomes null unless the field is in zeroShow.
            if (StringUtils.isNotBlank(value) && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString()))
                == 0 && !zeroShow.contains(k.key)) {
                // 对于没有设置显示0的字段，结果为0时，不显示
                value = null;
            }
        } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()) {
            if (((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DateTimeValueIndex];
            }
        }
        // 返回真实值
        value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
        values.add(value);
    }

    /**
     * 动态列表数据格式化
     *
     * @param listEntityType 实体类型
     * @param formatRowDatas
     * @param format         客户端展示格式
     * @param numFormat      列表后台进行四舍五入的结果（客户端界面存在四舍五入行为）
     * @param zeroShow       显示0的字段
     * @param kv             表头数据
     * @param fieldMapping   字段映射
     * @param row            结果数据，包含分录行数据
     * @param i              当前结果数据的索引
     * @param formatExp
     * @param stripTrailingZeros
     * @return
     */
    private static Object formatDynamicTextListColumn(MainEntityType listEntityType,
        List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat,
        Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping, DynamicObject row, int i,
        String formatExp, boolean stripTrailingZeros) {
        // Each "{key}" in the expression is replaced by that field's value, or by an empty string
        // when the value ends up null; "{a}-{b}" with a = X and b empty gives "X-".
        Object value = null;
        // 按格式表达式替换各字段占位符
        String v = formatExp == null ? "" : formatExp;
        for (KeyValue kValue : (List<KeyValue>) ((KeyValue) kv.value).value) {
            String key = kValue.key;
            ListField listField = fieldMapping.get(key);
            AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(listField));
            columnDesc.setUserFormat(format);
            value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(key), stripTrailingZeros);
            if (value != null) {
                value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
                v = v.replace(String.format("{%s}", key), value.toString());
                continue;
            }
            value = formatRowDatas.get(i).get(key).getFieldValue();
            if (StringUtils.isNotBlank(value)) {
                if (columnDesc instanceof BaseDataColumnDesc) {
                    columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
                }
                if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc ||
                    columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
                    if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[DecimalValueIndex];
                    }
                    if (value != null) {
                        if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString()))
                            == 0 && !zeroShow.contains(key)) {
                            // 对于没有设置显示0的字段，结果为0时，不显示
                            value = null;
                        }
                    }
                } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()) {
                    if (((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[DateTimeValueIndex];
                    }
                }
            }
            // 返回真实值
            value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
            v = v.replace(String.format("{%s}", key), value != null ? value.toString() : "");
        }
        return v;
    }

    private static Object formatExportValue(DynamicObject dr, AbstractColumnDesc col,
        NumberFormatProvider numberFormatProvider, boolean zeroShow, boolean stripTrailingZeros) {
        // Blank raw values are returned unformatted. Otherwise the descriptor picks the handling:
        // flex values become their aliases joined by "; ", combos their item names, times
        // "HH:mm:ss", numbers a rounded or zero-blanked value, icons and pictures "", booleans a
        // mark or title, and base data follows its inner descriptor.
        Object value = col.getValue(dr);
        if (!StringUtils.isNotBlank(value)) {
            return value;
        }
        if (col instanceof FlexColumnDesc) {
            FlexColumnDesc flexColumnDesc = (FlexColumnDesc) col;
            List<Map<String, Object>> flexValues = FlexValueFormatUtils.getListDisplayValue(
                dr, (FlexProp) flexColumnDesc.getFieldProp(), flexColumnDesc.getBasePropKey());
            List<String> displayValues = new ArrayList<>();
            for (Map<String, Object> item : flexValues) {
                String alias = (String) item.get("alias");
                if (StringUtils.isNotBlank(alias)) {
                    displayValues.add(alias);
                }
            }
            value = String.join("; ", displayValues);
            return value;
        } else if (col instanceof ComboColumnDesc) {
            value = formatComboItems((ComboColumnDesc) col, value);
            return value;
        } else if (col instanceof TimeColumnDesc) {
            value = formatTimeStr((int) value);
            return value;
        } else if (col instanceof DecimalColumnDesc || col instanceof AmountColumnDesc ||
            col instanceof BigIntColumnDesc || col instanceof IntegerColumnDesc) {
            // Zero becomes "" unless zeroShow; with a number format provider the field's precision
            // object is used, otherwise trailing zeros may be stripped from the plain value.
            if (value instanceof Object[] && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DecimalValueIndex];
            }
            if (StringUtils.isNotBlank(value)) {
                BigDecimal bigDecimal = new BigDecimal(value.toString());
                if (!zeroShow && BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                    value = "";
                } else if (numberFormatProvider != null) {
                    NumberPrecision numberPrecision = numberFormatProvider.getFormatPrecision(
                        ((ColumnDesc) col).getFieldProp().getName(), dr);
                    if (numberPrecision != null) {
                        boolean groupingUsed = numberPrecision.isGroupingUsed();
                        numberPrecision.setGroupingUsed(false);
                        String numberString = numberPrecision.toString();
                        // Values within 15 digits return the NumberPrecision itself with grouping
                        // restored; longer ones return its plain string only when its result
                        // equals the raw value, and otherwise the raw value stays.
                        if (!isDecimalTooBig(numberString)) {
                            int currLen = numberString.length();
                            if (stripTrailingZeros) {
                                numberPrecision.setResult(new BigDecimal(numberString));
                                numberPrecision.setStripTrailingZeros(stripTrailingZeros);
                                // 去掉末尾零后同步调整精度
                                int diffPrecision = currLen - numberString.length();
                                numberPrecision.setPrecision(numberPrecision.getPrecision() - diffPrecision);
                            }
                            numberPrecision.setGroupingUsed(groupingUsed);
                            value = numberPrecision;
                        } else if (numberPrecision.getResult().compareTo(new BigDecimal(value.toString())) == 0) {
                            numberPrecision.setStripTrailingZeros(stripTrailingZeros);
                            value = numberString;
                        }
                    }
                } else {
                    // Without a provider, 12.500 with stripping on becomes 12.5, and toPlainString
                    // keeps 100 as 100 instead of 1E+2.
                    if (stripTrailingZeros) {
                        value = new BigDecimal(bigDecimal.stripTrailingZeros().toPlainString());
                    }
                }
            }
        } else if (col instanceof DateTimeColumnDesc && value.getClass().isArray()) {
            if (((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DateTimeValueIndex];
            }
        } else if (col instanceof IconColumnDesc || (col instanceof ColumnDesc
            && ((ColumnDesc) col).getSrcFieldProp() instanceof PictureProp)) {
            //do not export icon or picture
            value = "";
            return value;
        } else if (col instanceof BooleanColumnDesc) {
            value = formatBooleanColumn((BooleanColumnDesc) col, value);
        } else if (col instanceof BaseDataColumnDesc) {
            // Base data follows its inner descriptor: a combo is turned into item names first,
            // pictures give "", date-time arrays their value element, and number fields are read
            // from the referenced object, one per element for multi base data.
            AbstractColumnDesc columnDesc = ((BaseDataColumnDesc) col).getColumnDesc();
            if (columnDesc instanceof ComboColumnDesc) {
                value = formatComboItems((ComboColumnDesc) columnDesc, value);
            }
            if (columnDesc instanceof BooleanColumnDesc) {
                value = formatBooleanColumn((BooleanColumnDesc) columnDesc, value);
            } else if (columnDesc instanceof ColumnDesc
                && ((ColumnDesc) columnDesc).getSrcFieldProp() instanceof PictureProp) {
                //do not export icon or picture
                value = "";
                return value;
            } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()) {
                if (((Object[]) value).length >= 2) {
                    value = ((Object[]) value)[DateTimeValueIndex];
                }
            } else if (columnDesc instanceof NumberColumnDesc) {
                if (col instanceof MulBaseDataColumnDesc) {
                    DynamicObjectCollection basedataObjCol =
                        (DynamicObjectCollection) ((MulBaseDataColumnDesc) col).getFieldProp().getValue(dr);
                    value = formatMulBasedataNumberColumn((NumberColumnDesc) columnDesc, basedataObjCol, zeroShow);
                } else {
                    DynamicObject basedataObj = (DynamicObject) ((BaseDataColumnDesc) col).getFieldProp().getValue(dr);
                    value = formatBasedataNumberColumn((NumberColumnDesc) columnDesc, basedataObj, zeroShow);
                }
            }
        }
        return value;
    }

    /**
     * 格式化布尔列值
     *
     * @param columnDesc
     * @param value      原始值
     * @return
     */
    private static Object formatBooleanColumn(BooleanColumnDesc columnDesc, Object value) {
        // Non-boolean values pass through. Show style 0 gives "√" for true and "" for false; other
        // styles use the column's on and off titles, or localized defaults when those are null.
        if (value instanceof Boolean) {
            if (columnDesc.getCheckBoxItemShowStyle() == 0) {
                return Boolean.TRUE.equals(value) ? "√" : "";
            }
            Object otitle = columnDesc.getOTitle();
            if (otitle == null) {
                otitle = ResManager.loadKDString("是", "ExportBooleanProp_0", BOS_EXPORT);
            }
            Object xtitle = columnDesc.getXTitle();
            if (xtitle == null) {
                xtitle = ResManager.loadKDString("否", "ExportBooleanProp_1", BOS_EXPORT);
            }
            return Boolean.TRUE.equals(value) ? otitle : xtitle;
        }
        return value;
    }

    /**
     * 多基础资料的数值转换
     *
     * @param basedataObjCol
     * @param zeroShow
     * @return
     */
    private static Object formatMulBasedataNumberColumn(NumberColumnDesc numberCol,
        DynamicObjectCollection basedataObjCol, boolean zeroShow) {
        // Each referenced object under "fbasedataid" is formatted and the results joined with ";",
        // so values 1.5 and 2 give "1.5;2"; the trailing separator is removed, and an empty
        // collection gives "".
        StringBuilder valueBuilder = new StringBuilder();
        for (int i = 0; i < basedataObjCol.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) basedataObjCol.get(i).get("fbasedataid");
            Object result = formatBasedataNumberColumn(numberCol, dynamicObject, zeroShow);
            if (result instanceof Map) {
                result = ((Map) result).get("result");
            }
            valueBuilder.append(result).append(";");
        }
        if (valueBuilder.length() > 0) {
            valueBuilder = valueBuilder.deleteCharAt(valueBuilder.lastIndexOf(";"));
        }
        return valueBuilder.toString();
    }

    /**
     * 基础资料转换（仅支持精度，没有考虑用户声明式转换）
     *
     * @param numberCol 数值字段
     * @param dr
     * @param zeroShow  是否显示0
     * @return
     */
    private static Object formatBasedataNumberColumn(NumberColumnDesc numberCol, DynamicObject dr,
        boolean zeroShow) {
        // A missing property or object, a blank value, or a zero without zeroShow gives "";
        // otherwise formatCell's output is used, taking the element at DecimalValueIndex from an
        // array result.
        IDataEntityProperty prop = numberCol.getFieldProp();
        Object value = null;
        // 通常不管做为基础资料字段还是主表字段其引用的是同一个 PropInfo，getValueFast 时都可以取到值
        if (prop != null && dr != null) {
            value = prop.getValueFast(dr);
        }
        if (StringUtils.isBlank(value) || (!zeroShow && BigDecimal.ZERO.compareTo(
            new BigDecimal(value.toString())) == 0)) {
            value = "";
        } else {
            value = numberCol.formatCell(dr, value, true);
            if (value instanceof Object[] && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DecimalValueIndex];
            }
        }
        return value;
    }

    /**
     * 转换
     *
     * @param col   ComboColumnDesc
     * @param value 用户原始值
     * @return
     */
    private static Object formatComboItems(ComboColumnDesc col, Object value) {
        List<String> desc = new ArrayList<>();
        boolean isMulCombo = col.getComboProp() instanceof MulComboProp;
        for (ValueMapItem item : col.getComboProp().getComboItems()) {
            // A multi-select value is cast to String and matches every item whose value is one of
            // its comma-separated parts. Item names join with one space. With no match the raw value
            // is returned.
            if (isMulCombo ? Arrays.asList(((String) value).split(",")).contains(item.getValue()) : item.getValue().equals(value)) {
                desc.add(item.getName().toString());
            }
        }
        return !desc.isEmpty() ? String.join(" ", desc) : value;
    }

    private static Map<String, ListField> buildFieldMapping(List<ListField> listFields) {
        // A later field replaces an earlier one with the same key.
        Map<String, ListField> mapping = new HashMap<>(16);
        for (ListField f : listFields) {
            mapping.put(f.getKey(), f);
        }
        return mapping;
    }

    private static boolean isSpecialFormat(ListField listField) {
        // Decimal, icon, picture and flex source fields get the special-format flag passed to
        // getColumnDesc.
        IDataEntityProperty srcProp = listField.getSrcFieldProp();
        return srcProp instanceof DecimalProp ||
            srcProp instanceof IconProp ||
            srcProp instanceof PictureProp ||
            srcProp instanceof FlexProp;
    }

    /***
     * 判断数值有效位数是否超过15位（忽略小数末尾的0和负号）
     * @param decimalStr
     * @return
     */
    public static boolean isDecimalTooBig(String decimalStr) {
        // Counts digits: trailing zeros after a dot are dropped, and the dot and a leading minus
        // are not counted, while leading zeros are. "-123.4500" leaves j at 5 for 12345; a
        // 16-digit integer gives 16 and returns true.
        int i = decimalStr.lastIndexOf('.');
        int j = decimalStr.length();
        if (i >= 0) {
            j--;
            while (j > i && decimalStr.charAt(j) == '0') {
                j--;
            }
        }
        if (decimalStr.startsWith("-")) {
            j--;
        }
        return j > 15;
    }

    /**
     * 获取指定appId和entityName权限规则
     *
     * @param appId      指定应用appId
     * @param formId     业务表单ID
     * @return 返回权限规则
     */
    private static FieldControlRules getFieldControlRules(String appId, String formId) {
        // Returns null, meaning no field restriction, when the app id is blank or the permission
        // service has no rule entries for this user and form.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (StringUtils.isBlank(appId)) {
            return null;
        }
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId,
            appId, formId
        );
        if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos() == null
            || fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
            return null;
        }
        return fieldControlRules;
    }

    /**
     * 获取指定组织的字段权限规则
     *
     * @param orgId 主业务组织ID
     * @return 返回指定组织的字段权限规则
     */
    private FieldControlRule getFieldControlRule(long orgId) {
        // Merges rule entries into one fresh FieldControlRule: with org id 0 every entry is
        // merged; otherwise only entries whose main org equals the id, or whose sub-org list
        // contains it when sub-orgs are included. No matching entry leaves empty sets, so every
        // field may be read.
        FieldControlRules fieldControlRules = context.getFieldControlRules();
        if (fieldControlRules == null) {
            return null;
        }
        FieldControlRule fieldControlRule = new FieldControlRule();
        fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
        fieldControlRule.setCanNotReadFields(new HashSet<>());
        fieldControlRule.setCanNotWriteFields(new HashSet<>());
        if (orgId != 0) {
            for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                if (Objects.equals(ruleDto.getMainOrgId(), orgId) || (ruleDto.getIncludeSubOrg() && ruleDto.getSubOrgId()
                    .contains(orgId))) {
                    FieldControlRule dtoRule = ruleDto.getFieldControlRule();
                    if (dtoRule != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(dtoRule.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(dtoRule.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(dtoRule.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(dtoRule.getCanNotWriteFields());
                    }
                }
            }
        } else {
            for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                FieldControlRule dtoRule = ruleDto.getFieldControlRule();
                if (dtoRule != null) {
                    fieldControlRule.getCanNotReadRuleFields().addAll(dtoRule.getCanNotReadRuleFields());
                    fieldControlRule.getCanNotWriteRuleFields().addAll(dtoRule.getCanNotWriteRuleFields());
                    fieldControlRule.getCanNotReadFields().addAll(dtoRule.getCanNotReadFields());
                    fieldControlRule.getCanNotWriteFields().addAll(dtoRule.getCanNotWriteFields());
                }
            }
        }
        return fieldControlRule;
    }

    /**
     * 返回指定权限规则下是否可导出
     *
     * @param fieldControlRule 字段权限规则
     * @param fieldKey         fieldKey
     * @return
     */
    private boolean isCanExport(FieldControlRule fieldControlRule, String fieldKey) {
        // A null rule allows export; otherwise the key, which callers cut before its first dot,
        // must not be in the cannot-read set.
        if (fieldControlRule == null) {
            return true;
        } else {
            return !fieldControlRule.getCanNotReadFields().contains(fieldKey);
        }
    }

    private boolean isSensitive(String field) {
        // Without SensitiveArgs on the context no field counts as sensitive.
        SensitiveArgs sensitiveArgs = context.getSensitiveArgs();
        if (sensitiveArgs == null) {
            return false;
        }
        return sensitiveArgs.contain(field);
    }

    /**
     * 获取脱敏字段, 如果该字段设置了需要脱敏,发事件
     *
     * @param field     字段fieldKey 包含['.']
     * @param listField
     * @param row
     * @return
     */
    private Object deSensitive(String field, ListField listField, DynamicObject row, Object value) {
        // Null stays null. Fields not declared sensitive go to privacy center desensitising; for
        // sensitive ones the text is rewritten with the rule's regex and replacement when the
        // whole text matches, otherwise by the handler function on SensitiveArgs.
        if (value == null) {
            return value;
        }
        if (!isSensitive(field)) {
            return checkAndToGetDesensitizeValue(listField, value, row, getMainType().getMainOrg());
        }
        SensitiveArgs sensitiveArgs = context.getSensitiveArgs();
        SensitiveArgs.SensitiveRule rule = sensitiveArgs.getRule(field);
        String exportVal = value.toString();
        if (rule != null && Pattern.matches(rule.regex, exportVal)) {
            exportVal = exportVal.replaceAll(rule.regex, rule.replacement);
        } else {
            exportVal = sensitiveArgs.getDesensitiveFun().handle(field, exportVal);
        }
        return exportVal;
    }

    private boolean isFillParent() {
        // Read once and cached for the rest of the export.
        if (isFillParent == null) {
            isFillParent = isFillParentFromDB();
        }
        return isFillParent;
    }

    private boolean isFillParentFromDB() {
        // Without an entitynumber parameter, or without a stored setting, parent data is filled on
        // every row, which turns off the blanking in canFillParent and the id tracking in
        // addIdSets.
        Object entityNumber = getParams().get("entitynumber");
        if (entityNumber == null) {
            isFillParent = true;
            return true;
        }

        Optional<Boolean> autoFullSuperInfoAtList =
            exportService.getSettingOfAutoFullSuperInfoAtList(entityNumber.toString());
        return autoFullSuperInfoAtList.orElse(true);
    }
}
