/*
 * Exports the rows of one entry grid on another page to spreadsheet files from a background
 * thread, while this form shows the progress. When the form's data is created, it reads the entry
 * key, page id and column-setting key passed to it. It counts the rows, which is only the selected
 * rows when any are selected, and submits a task to a shared pool. The task writes rows page by
 * page into one file per batch, converting each cell to display text. It records progress, an
 * error message or the final download URL in the page cache. The progress bar callback polls that
 * cache, and closing the form before the URL arrives first asks the user to confirm.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.util.ExportZipMaker;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextBasedataEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.list.ListColumnType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListExporter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class ExportEntryConfigPlugin  extends AbstractFormPlugin implements ProgresssListener {

    private Log log = LogFactory.getLog(this.getClass().getName());

    private static final String PROGRESS_BAR = "progressbarap";
    protected List<UploadListener> uploadListeners = new ArrayList<UploadListener>();

    private static final String PARAM_ENTRYKEY = "entrykey";
    private static final String PARAM_PAGEID = "pageid";
    private static final String PARAM_SETTING = "settingkey";

    private static final String FLEX_PROGRESS = "exportpanel";
    private static final String FLEX_OPERATEPANEL = "operatepanel";

    private static final String LABEL_ROWCOUNT = "rowcount";
    private static final String LABEL_PROGRESS_TOTAL = "total";
    private static final String LABEL_PROGRESS_EXPORTED = "complete";

    /**
     * Page cache keys through which the background task and the progress callback talk to each
     * other: total rows, rows written so far, the finished file URL, and an error message.
     */
    private static final String CACHE_TOTAL = "total";
    private static final String CACHE_EXPORTED = "exported";
    private static final String CACHE_URL = "url";
    private static final String ERRMSG = "errmsg";

    private static final String DATA_ROWS = "rows";
    private static final String DATA_INDEX = "dataindex";
    /**
     * Values of the CLOSE_CONFIRM cache entry: Comfirmed lets the form close without asking, and
     * the literal Comfirming marks a confirmation dialog that is still open.
     */
    private static final String COMFIRMED = "Comfirmed";
    private static final String CLOSE_CONFIRM = "CLOSE_CONFIRM";

    private static final String BOS_EXPORT = "bos-export";

    /**
     * Static, so one pool of three threads named ExportEntryThreadPool serves every instance of
     * this plugin.
     */
    protected static ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("ExportEntryThreadPool", 3);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the progress bar so the framework calls onProgress for that
        // bar.
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView currView = this.getView();
        FormShowParameter showParameter = currView.getFormShowParameter();
        String entryKey = (String)showParameter.getCustomParam(PARAM_ENTRYKEY);
        String pageid = (String)showParameter.getCustomParam(PARAM_PAGEID);
        // Without both parameters there is nothing to export, so the bar is not started and no
        // task is submitted.
        if (StringUtils.isEmpty(entryKey) || StringUtils.isEmpty(pageid)) {
            return;
        }

        // The page id names the page that owns the entry grid; its grid and model supply the rows,
        // not this form's own model.
        IFormView view = currView.getView(pageid);
        // 进度条启动
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        progressbar.start();

        // setTotal runs before startExport so the total and exported cache entries exist before
        // onProgress parses them with Integer.parseInt.
        setTotal(view, entryKey);
        startExport(currView);
    }

    private void setTotal(IFormView view, String entryKey) {
        String total = String.valueOf(getTotal(view, entryKey));

        Label progressTotal = this.getControl(LABEL_PROGRESS_TOTAL);
        progressTotal.setText(total);
        // Exported starts at 0 so the first poll shows no progress; saveChanges persists both
        // entries so later requests can read them.
        this.getPageCache().put(CACHE_TOTAL, total);
        this.getPageCache().put(CACHE_EXPORTED, "0");
        this.getPageCache().saveChanges();

    }

    /**
     * Returns the entry's row count, or the number of selected rows when at least one row is
     * selected; for example 250 rows with 3 selected gives 3.
     */
    private int getTotal(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int row = view.getModel().getEntryRowCount(entryKey);
        if(grid.getEntryState().getSelectedRows().length > 0){
            row = grid.getEntryState().getSelectedRows().length;
        }
        return row;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // An error message stored by the background task ends the progress: the bar stops, is set
        // to 100 and the failure is shown, and the URL check below is not reached.
        String errMsg = this.getPageCache().get(ERRMSG);
        if (errMsg != null) {
            String msg = ResManager.loadKDString("引出失败，请联系管理员。", "ExportDataProgressFormPlugin_14", BOS_EXPORT);
            ProgressBar progressbar = this.getControl("progressbarap");
            progressbar.stop();
            evt.setProgress(100);
            this.getView().showErrorNotification(msg);
            return;
        }

        int total = Integer.parseInt(this.getPageCache().get(CACHE_TOTAL));
        int exported = Integer.parseInt(this.getPageCache().get(CACHE_EXPORTED));
        Label totalexport = this.getControl(LABEL_PROGRESS_EXPORTED);
        totalexport.setText(String.valueOf(exported));
        // Progress is capped at 99 so the bar does not show completion before the file URL
        // arrives; for example 4500 of 10000 gives 45. With a total of 0 the division gives NaN,
        // Math.min passes it through and the int cast yields 0.
        evt.setProgress((int) Math.min(99, (double) exported / total * 100));

        // A stored URL means the export finished: the file is downloaded, the action is pushed to
        // the client, and Comfirmed is set before close so beforeClosed lets it through without a
        // dialog.
        String url = this.getPageCache().get(CACHE_URL);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().download(UrlService.getAttachmentFullUrl(url));
            this.getView().sendFormAction(this.getView());
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.getView().close();
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Any close not already confirmed is cancelled and replaced by a confirmation dialog;
        // Comfirming is stored so close() can tell that the dialog is still pending.
        if (!COMFIRMED.equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            this.getPageCache().put(CLOSE_CONFIRM, "Comfirming");
            this.getView().showConfirm(ResManager.loadKDString("正在执行引出数据，关闭将终止引出数据，您确认关闭吗？",
                    "ExportEntryConfigPlugin_0", BOS_EXPORT), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes result closes; Comfirmed is set before close() so its guard passes and the
        // resulting beforeClosed does not ask again.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.close();
        }
    }

    private void close() {
        // Does nothing while the cache holds Comfirming. Otherwise it shows the parent page a
        // notice that the export was terminated, pushes that notice to the parent's client and
        // closes this form.
        if (!"Comfirming".equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager.loadKDString("引出数据已被终止。",
                        "ExportDataProgressFormPlugin_9", BOS_EXPORT));
                getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }


    /**
     * Reads the column layout the user saved for the entry under settingkey and builds the field
     * list and headers on the calling thread, then hands the row writing to the pool. Errors
     * before submission are thrown to the caller, while errors inside the task are reported
     * through the page cache.
     */
    private void startExport(IFormView currView) {
        FormShowParameter showParameter = currView.getFormShowParameter();
        String entryKey = (String)showParameter.getCustomParam(PARAM_ENTRYKEY);
        String pageid = (String)showParameter.getCustomParam(PARAM_PAGEID);
        String settingkey = (String)showParameter.getCustomParam(PARAM_SETTING);

        try {
            IFormView view = currView.getViewNoPlugin(pageid);
            String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()),
                    settingkey);
            // The setting JSON is keyed by entry key; under it, cs lists the visible column keys
            // and cwg holds the header tree, nested through children entries, that prepareCaptions
            // walks.
            JSONObject settings = JSON.parseObject(json).getJSONObject(entryKey);
            JSONArray visibleFields = settings.getJSONArray("cs");
            List<String> fieldNames = visibleFields.toJavaList(String.class);
            //去掉序号
            fieldNames.remove("seq");
            JSONArray cwgJsonArray = settings.getJSONArray("cwg");
            // Columns whose control is an OperationColumn are dropped before the captions are
            // built, so they get neither a header nor cells.
            fieldNames.removeIf(field -> isOperationColumn(view, field));
            List<KeyValue> captions = prepareCaptions(cwgJsonArray, fieldNames);
            EntryGrid grid = view.getControl(entryKey);
            // Selected row indexes of the grid; an empty array means every row is exported. The
            // paging treats this array as ascending, because each page's grid range ends just
            // after its last selected index.
            int[] selectRows = grid.getSelectRows();
            int total = getTotal(view, entryKey);
            // Exports above ten million rows are refused before any task is queued, with the limit
            // formatted into the message.
            if(total > 10000000){
                throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。",
                        "ExportDataTask_8", BOS_EXPORT), 10000000));
            }
            // The task runs on a pool thread after this method returns, so it reports back only
            // through the page cache that onProgress polls.
            threadPool.submit(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        String url;
                        ListExporter exporter = new ListExporter(getEntryName(entryKey, view.getModel()), captions, true);
                        //每页行数，最多50000
                        int pageRows = ExportFileInfo.maxFileRowSize >= 50000 ? 50000 : ExportFileInfo.maxFileRowSize;

                        // One-element arrays act as counters that exportEntry advances: the next
                        // spreadsheet row, which starts after the rows the exporter already holds,
                        // and in progress[0] the number of rows written so far.
                        int[] excelRowIndexs = new int[] {exporter.getRowCount() + 1};
                        int[] progress = new int[] {0, total}; /* 引出行数进度 */
                        //excel文件数
                        int fileCount = ExportFileInfo.getFileCount(total);
                        //生成文件信息
                        List<ExportFileInfo> fileList = new ArrayList<>(fileCount);
                        for (int i = 0; i < fileCount; i++) {
                            // Every file but the last is full, and the last takes the remainder;
                            // for example, if getFileCount gives 3 for a total of 250000 with
                            // maxFileRowSize 100000, the batch sizes are 100000, 100000 and 50000.
                            int batchSize = i == fileCount - 1 ? total - i * ExportFileInfo.maxFileRowSize : ExportFileInfo.maxFileRowSize;
                            ExportFileInfo exportFileInfo = createExportFileInfo(batchSize);
                            fileList.add(exportFileInfo);
                        }
                        /*获取数据*/
                        int startIndex = 0;
                        // startIndex is the grid row where the next page begins and curPage counts
                        // pages across all files; both carry over from one file to the next.
                        int curPage = 1;
                        //选择行
                        int selectRowsStartIndex = 0;
                        // These are positions in selectRows, not grid rows, and mark which
                        // selected rows the current page covers.
                        int selectRowsEndIndex = 0;
                        for (ExportFileInfo fileInfo : fileList) {
                            // Ceiling division: a batch of 120000 with pageRows 50000 gives 2 + 1
                            // = 3 pages, the last holding 120000 - 2 * 50000 = 20000 rows.
                            int pages = fileInfo.getBatchSize() / pageRows + (fileInfo.getBatchSize() % pageRows == 0 ? 0 : 1);
                            for (int i = 1; i <= pages; i++) {
                                int endIndex = 0;
                                if(i == pages){
                                    if (selectRows.length > 0){
                                        // With a selection, the page takes the next run of
                                        // selected rows, and its grid range ends one past the last
                                        // of them. For example, selectRows {2, 5, 9, 14} with two
                                        // rows per page gives position 2 and endIndex 6 for the
                                        // first page, then position 4 and endIndex 15 for the
                                        // second.
                                        selectRowsEndIndex = selectRowsStartIndex + (fileInfo.getBatchSize() - (i - 1) * pageRows);
                                        endIndex = selectRows[selectRowsEndIndex - 1] + 1;
                                    } else {
                                        // Without a selection the page covers consecutive grid
                                        // rows, and the last page's size is the batch minus the
                                        // full pages before it.
                                        endIndex = startIndex + (fileInfo.getBatchSize() - (i - 1) * pageRows);
                                    }

                                } else {
                                    if (selectRows.length > 0){
                                        selectRowsEndIndex = selectRowsStartIndex + pageRows;
                                        endIndex = selectRows[selectRowsEndIndex - 1] + 1;
                                    } else {
                                        endIndex = startIndex + pageRows;
                                    }
                                }
                                // Fetches the grid's data for rows startIndex up to endIndex;
                                // exportEntry reads the returned rows list by offset from
                                // startIndex.
                                EntryData entrydata = grid.getEntryData(fileInfo.getBatchSize(), startIndex, endIndex, curPage, pageRows, i,Boolean.TRUE);
                                // The slice of selected indexes for this page, so that exportEntry
                                // writes only those rows of the fetched range.
                                int[] subSelectRows = splitSelectRows(selectRows, selectRowsStartIndex, selectRowsEndIndex);
                                //引出
                                exportEntry(view, grid, exporter, entrydata, fieldNames, excelRowIndexs, progress, subSelectRows);
                                // Both cursors move on so the next page, even in the next file,
                                // starts where this one ended.
                                startIndex = endIndex;
                                selectRowsStartIndex = selectRowsEndIndex;
                                curPage++;
                            }
                            // Each file is flushed once its batch is complete. It is named after
                            // the entry caption, or a default prefix when the caption is blank,
                            // plus a two-digit month and day, and a fresh exporter then starts the
                            // next file.
                            LocalDate now = LocalDate.now();
                            String entryName = getEntryName(entryKey, view.getModel());
                            if(StringUtils.isBlank(entryName)){
                                url = exporter.flush(view.getModel().getDataEntityType(), ResManager.loadKDString("引出分录数据_",
                                        "ExportEntryConfigPlugin_1", BOS_EXPORT, new Object[0]) + String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
                            }else {
                                url = exporter.flush(view.getModel().getDataEntityType(), entryName + String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
                            }
                            fileInfo.setUrl(url);
                            exporter = new ListExporter(getEntryName(entryKey, view.getModel()), captions, true);
                        }
                        // An empty list means fileCount was 0: a tip is shown on the entry's page
                        // and neither a URL nor an error is cached for onProgress to find.
                        if (fileList.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("暂无数据可以引出。", "ExportList_0", "bos-form-business"));
                            return null;
                        } else if (fileList.size() > 1) {
                            String fielName = ResManager.loadKDString("引出分录数据_", "ExportEntryConfigPlugin_1", BOS_EXPORT, new Object[0]) +
                              String.format("%02d%02d", LocalDate.now().getMonthValue(), LocalDate.now().getDayOfMonth());
                            // Several files are packed into one zip named with the default prefix
                            // and the month and day digits; the exporter passed here is the fresh
                            // one created after the last file.
                            url = ExportZipMaker.createZip(exporter, (BillEntityType) getView().getParentView().getModel().getDataEntityType(), fileList, fielName);
                        } else {
                            url = fileList.get(0).getUrl();
                        }
                        // Publishing the URL is the signal onProgress waits for to download the
                        // file and close the form.
                        ExportEntryConfigPlugin.this.getPageCache().put(CACHE_URL, url);
                        ExportEntryConfigPlugin.this.getPageCache().saveChanges();
                        return null;
                    } catch (Exception e) {
                        // A failure inside the task is logged and its message is stored under
                        // errmsg, which onProgress turns into an error notification.
                        ExportEntryConfigPlugin.this.log.error(e);
                        ExportEntryConfigPlugin.this.getPageCache().put(ERRMSG, e.getMessage());
                        ExportEntryConfigPlugin.this.getPageCache().saveChanges();
                        return null;
                    }
                }

                // Copies positions startIndex up to endIndex of selectRows, and returns an empty
                // selection unchanged; for example, {2, 5, 9, 14} with 2 and 4 gives {9, 14}.
                private int[] splitSelectRows(int [] selectRows, int startIndex, int endIndex) {
                    if(selectRows.length == 0){
                        return selectRows;
                    }
                    int[] subSelectRows = new int[endIndex - startIndex];
                    int index = 0;
                    for(int i = 0; i< selectRows.length; i++){
                        if (i < startIndex || i >= endIndex) {
                            continue;
                        }
                        subSelectRows[index] = selectRows[i];
                        index++;
                    }
                    return subSelectRows;
                }
            });
        } catch (KDBizException e) {
            // Business exceptions such as the row limit reach the user unchanged. Others are
            // logged and rethrown, either wrapped with their stack trace or as a generic message,
            // depending on the system parameter.
            throw e;
        } catch (Exception e) {
            this.log.error(e);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                throw new RuntimeException(e);
            }
            throw new KDBizException(ResManager.loadKDString("引出异常，请查日志分析", "ExportEntryConfigPlugin_2", BOS_EXPORT));
        }
    }

    /**
     * 创建文件信息
     *
     * @param batchSize 大小
     * @return ExportFileInfo
     */
    private ExportFileInfo createExportFileInfo(int batchSize) {
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setBatchSize(batchSize);
        return fileInfo;
    }

    //分录实体名称
    private String getEntryName(String entryKey, IDataModel dataModel) {
        // A caption whose text is empty yields the entry key, a non-empty one its localized value,
        // and a missing caption a localized placeholder text.
        LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
        if(caption != null){
            return StringUtils.isEmpty(caption.toString()) ? entryKey : caption.getLocaleValue();
        }
        return ResManager.loadKDString("无单据体名称。", "ExcortEntry_1", BOS_EXPORT);
    }

    /**
     * Writes the selected rows, or all rows, of one fetched page to the exporter. It converts each
     * field that the page's data index knows and records the running row count in the page cache.
     */
    private void exportEntry(IFormView view, EntryGrid grid, ListExporter exporter, EntryData entrydata,
                             List<String> fields, int[] excelRowIndexs, int[] progress, int[] selectRows) {
        List<Object> rowdata = new ArrayList<>();
        List<Object> rows = (List<Object>)entrydata.getData().get(DATA_ROWS);

        boolean hasSelectRows = selectRows.length > 0;

        int startIndex = entrydata.getStartIndex();
        int endIndex = entrydata.getEndIndex();
        if(hasSelectRows){
            // A page whose range lies wholly before the first selected index or after the last one
            // writes nothing and returns without touching the progress cache.
            if(endIndex < selectRows[0] || startIndex > selectRows[selectRows.length-1]){
                return;
            }
        }

        Map<String, Integer> dataindex = (Map<String, Integer>)entrydata.getData().get(DATA_INDEX);
        Map<String, Object> fmtinfo = entrydata.getFmtInfo();
        for (int i = startIndex; i < endIndex; i++) {
            int temp = i;
            if(hasSelectRows){
                // Rows of the fetched range that are not in this page's selection slice are
                // skipped; the check scans the slice once for each row.
                if(IntStream.of(selectRows).noneMatch(value -> value == temp)){
                    continue;
                }
            }
            // rows holds only the fetched range, so grid row i sits at offset i - startIndex, and
            // the same offset picks the data entity used for amount and quantity formatting.
            int realIndex = i - startIndex;
            List<Object> row = (List<Object>)rows.get(realIndex);
            for (String fieldname : fields) {
                // A field that the page data has no column for is skipped for this row.
                Integer index = dataindex.get(fieldname);
                if (index == null) {
                    continue;
                }
                Object val = row.get(index);
                val = getExportValue(view, grid, entrydata, dataindex, fmtinfo, realIndex, row, fieldname, val);
                rowdata.add(val);
            }
            // The same list is reused for every row and is cleared once the line is written.
            exporter.writeLine(rowdata);
            excelRowIndexs[0]++;
            rowdata.clear();
            progress[0]++;
            // Progress is saved when the grid index is a multiple of 1000, not after every 1000
            // written rows, so the interval depends on which indexes are written; the save after
            // the loop records each page's final count.
            if (i % 1000 == 0) {
                this.getPageCache().put(CACHE_EXPORTED, String.valueOf(progress[0]));
                this.getPageCache().saveChanges();
            }
        }
        this.getPageCache().put(CACHE_EXPORTED, String.valueOf(progress[0]));
        this.getPageCache().saveChanges();
    }

    private boolean isOperationColumn(IFormView view, String fieldName) {
        // 查找 fieldName 对应的列
        Control control = view.getControl(fieldName);
        // A key with no control on the view gives null, which is not an OperationColumn, so that
        // field is kept.
        if (control instanceof OperationColumn) {
            return true;
        }
        return false;
    }

    private Object getExportValue(IFormView view, EntryGrid grid, EntryData entrydata, Map<String, Integer> dataindex, Map<String, Object> fmtinfo,
                                  int realIndex, List<Object> row, String fieldname, Object val) {
        // Turns one raw grid cell into the value written to the file. Attachment and picture
        // fields and fields marked not exportable export empty, and a null value stays null.
        // Fields the privacy service marks for desensitizing on export go to getDesensitizeValue;
        // otherwise the property type picks the conversion, in the order checked below.
        IDataEntityProperty prop = view.getModel().getProperty(fieldname);
        if (prop instanceof AttachmentProp || prop instanceof PictureProp || (prop instanceof IFieldHandle && !((IFieldHandle) prop).isExportable())) {
            return null;
        }
        boolean isDesensitizeField = PrivacyCenterServiceHelper.isDesensitizeField(prop, ResManager.getLanguage(), "EXPORT", null);
        // 处理不同类型的属性
        if (null == val) {
            // 数据为空，不处理
            return null;
        } else if (isDesensitizeField) {
            // 值脱敏处理
            return getDesensitizeValue(grid, val, prop, isDesensitizeField);
        } else if (prop instanceof BooleanProp) {
            // 如果是布尔值类型,是"是",否则为"否"
            return getExportBooleanValue(val);
        } else  if (prop instanceof ComboProp) {
            // 如果带有下拉框的字段，导出的时候显示name
            return getExportComboValue((ComboProp) prop, val);
        } else if (prop instanceof MulBasedataProp) {
            return getDisplayNameFromBasedata(grid, prop, val);
        } else if (prop instanceof FlexProp) {
            // 如果是辅助属性类型，辅助属性中包含了多个项目，获取每个项目的alias 使；分隔
            return getExportFlexValue(val);
        } else if (prop instanceof BasedataProp && !(prop instanceof MulBasedataProp)) {
            return getDisplayNameFromBasedata(grid, prop, val);
        } else if (prop instanceof DecimalProp) {
            return getExportDecimalValue(entrydata, dataindex, fmtinfo, realIndex, row, prop, val);
        }

        // Types not handled above fall through here: a value array of two or more takes element 1,
        // a TimeProp's seconds count becomes a clock time, and a field with no property is tried
        // as a time or date range.
        if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
            /* 取值如果是object[], 可能是基础资料的值，取第二个值 */
            val = ((Object[])val)[1];
        } else if (prop instanceof TimeProp) {
            val =  formatTimeStr((Integer) val);
        } else if (prop == null) {
            // 没有属性时按时间范围或日期范围字段处理
            val =  getExportTimeOrDateRangeValue(view, fieldname, val);
        }
        return val;
    }


    private Object getDesensitizeValue(EntryGrid grid, Object val, IDataEntityProperty prop, boolean isDesensitizeField) {
        // For masked values, booleans and combos are not mapped to display text, and number arrays
        // are reduced to element 0. Base data and flex values are still resolved as in
        // getExportValue, and other arrays of two or more take element 1.
        if (prop instanceof BooleanProp && isDesensitizeField) {
            // 脱敏的布尔值字段直接显示
            return val;
        } else  if (prop instanceof ComboProp && isDesensitizeField) {
            // 脱敏的下拉框字段直接显示
            return val;
        } else if (prop instanceof MulBasedataProp) {
            return getDisplayNameFromBasedata(grid, prop, val);
        } else if (prop instanceof FlexProp) {
            // 如果是辅助属性类型，辅助属性中包含了多个项目，获取每个项目的alias 使；分隔
            return getExportFlexValue(val);
        } else if (prop instanceof BasedataProp) {
            return getDisplayNameFromBasedata(grid, prop, val);
        } else if (prop instanceof DecimalProp && isDesensitizeField) {
            // 脱敏的数值字段取第一个值
            if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
                return ((Object[]) val)[0];
            }
            return val;
        }
        if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
            /* 取值如果是object[], 可能是基础资料的值，取第二个值 */
            val = ((Object[])val)[1];
        } else if (prop instanceof TimeProp && isDesensitizeField) {
            // 脱敏时间字段
            val =  val;
        } else if (prop == null) {
            val =  val;
        }
        return val;
    }

    private Object getExportBooleanValue(Object val) {
        // Only Boolean.TRUE gives the localized yes; false and any non-Boolean value give no.
        val = Boolean.TRUE.equals(val) ? ResManager.loadKDString("是", "ExportEntryConfigPlugin_3", BOS_EXPORT) : ResManager.loadKDString("否", "ExportEntryConfigPlugin_4", BOS_EXPORT);
        return val;
    }

    private Object getExportTimeOrDateRangeValue(IFormView view, String fieldname, Object val) {
        // Range fields have no model property, so the control type decides. A time range such as
        // 3600,7200 becomes 01:00:00~02:00:00, and ,7200 becomes ~02:00:00, while a lone comma or
        // two negative or empty ends gives null. A date range a,b becomes a ~b, and other controls
        // leave the value unchanged.
        Control c = view.getControl(fieldname);
        // 判断是否时间范围或日期范围字段
        String valStr = val.toString().trim();
        if(c instanceof TimeRangeEdit){
            if(valStr.equals(",")){
                return  null;
            }
            // Whitespace is stripped, and the split keeps empty parts because of the limit -1, so
            // a missing end still yields two elements.
            String[] strs = valStr.replaceAll("\\s*", "").split(",", -1);
            int start = StringUtils.isEmpty(strs[0]) ? -1 : Integer.parseInt(strs[0].trim());
            int end = StringUtils.isEmpty(strs[1]) ? -1 : Integer.parseInt(strs[1].trim());
            if(start < 0 && end < 0 ) {
                val = null;
                return  val;
            }
            val = StringUtils.isEmpty(strs[0]) ? "" : formatTimeStr(Integer.valueOf(start));
            val += "~"+(StringUtils.isEmpty(strs[1]) ? "" : formatTimeStr(Integer.valueOf(end)));
        }else if (c instanceof DateRangeEdit){
            if(valStr.equals(",")){
                return  null;
            }
            val = valStr.replace(",", " ~");
        }
        return val;
    }

    private Object getExportDecimalValue(EntryData entrydata, Map<String, Integer> dataindex, Map<String, Object> fmtinfo, int realIndex, List<Object> row, IDataEntityProperty prop, Object val) {
        // Amounts and quantities take element 0 of an array value and get currency or unit
        // precision; other decimals are formatted at the field's scale, with a blank value read as
        // 0.
        if (prop instanceof AmountProp) {
            // 如果是金额类型，取第一个值
            if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
                val = ((Object[])val)[0];
            }
            // 金额精度处理
            val = formatAmount(prop, row, dataindex, fmtinfo, entrydata.getDataEntitys()[realIndex], val);
        } else if (prop instanceof QtyProp) {
            // 如果是数量类型，取第一个值
            if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
                val = ((Object[])val)[0];
            }
            // Quantity precision first looks at the format info carried by the cprop column of the
            // same row, which is passed to formatQty as the material format.
            Integer cppropIndex = dataindex.get("cprop");
            Map<String, Object> cpprop = (Map<String, Object>) row.get(cppropIndex);
            Map<String, Object> materialFmtinfo = (Map<String, Object>) cpprop.get("fmtinfo");
            // 数量精度处理 参数单据body，单据fmtinfo
            val = formatQty(prop, row, dataindex, materialFmtinfo, fmtinfo, entrydata.getDataEntitys()[realIndex], val);
        } else {
            // 其他类型按字段精度转为字符串
            String valString = val.toString();
            if ("".equals(valString.trim())) {
                valString = "0";
            }
            NumberPrecision number = new NumberPrecision(((DecimalProp)prop).getScale(), null, false, new BigDecimal(valString));
            val = number.toString();
        }
        //值为0如果不显示，导出时不导出
        if(!((DecimalProp)prop).isZeroShow()){
            int compareTo = BigDecimal.ZERO.compareTo(new BigDecimal(val.toString().replace(",", "")));
            if(compareTo == 0){
                val = null;
            }
        }
        return val;
    }

    private Object getExportComboValue(ComboProp prop, Object val) {
        // 如果是下拉框类型，取name
        List<String> values = Arrays.asList(val.toString().split(","));
        List<ValueMapItem> items = prop.getComboItems();
        if (items != null && !items.isEmpty()) {
            List<String> vals = new ArrayList<>();
            for (ValueMapItem item : items) {
                if (values.contains(item.getValue())) {
                    vals.add(null == item.getName() ? "" : item.getName().toString());
                }
            }
            // 拼接options的值
            val = String.join(" ", vals);
        }
        return val;
    }

    private Object getExportFlexValue(Object val) {
        // 如果是辅助属性类型，辅助属性中包含了多个项目，获取每个项目的alias 使；分隔

        // 提取 alias 属性
        List<String> valStrs = new ArrayList<>();
        // The value is a list of maps: each non-empty alias is kept, and the aliases are joined by
        // semicolons, so two items with aliases p and q give p;q.
        for (Object obj: (List<Object>) val) {
            String alias = (String) ((Map<Object, Object>) obj).get("alias");
            if (!StringUtils.isEmpty(alias)) {
                valStrs.add(alias);
            }
        }
        // 拼接options的值
        val = String.join(";", valStrs);
        return val;
    }

    private Object getDisplayNameFromBasedata(EntryGrid grid, IDataEntityProperty prop, Object val) {
        // 如果是基础资料类型，范型处理
        Object[] result = new Object[]{val};
        replaceValAtBasedataProp(grid.getItems(), prop, val, result);
        val = result[0];
        return val;
    }

    /**
     * 判断控件是否是容器,
     * 是的话继续原来过程判断容器内的控件
     */
    private void replaceValAtBasedataProp(List<Control> items, IDataEntityProperty prop, Object valObj, Object[] result) {
        // These two patterns mark where element 0 and element 1 of a value go into the
        // display-property template.
        Pattern replaceNumber = Pattern.compile("number");
        Pattern replaceName = Pattern.compile("name");
        // Searches the grid's controls for the base data edit bound to prop, descending into
        // containers, and skips text base data edits; when several edits match, the last one
        // visited sets the result.
        for (Control item : items) {
            if(item instanceof Container){
                replaceValAtBasedataProp(((Container)item).getItems(), prop, valObj, result);
            }
            if (item instanceof TextBasedataEdit) {
                continue;
            } else if (item instanceof MulBasedataEdit && prop.getName().equals(((BasedataEdit)item).getFieldKey())) {
                // With a display property, only a List value is rewritten, so a single array
                // leaves the result as the raw value.
                String displayProp = ((BasedataEdit)item).getDisplayProp();
                if (displayProp == null || "".equals(displayProp)) {
                    // With no display property, element 1 of each value is shown.
                    if (valObj instanceof List) {
                        List<String> valStrs = new ArrayList<>();
                        for (Object val: (List<Object>) valObj) {
                            if (val instanceof Object[] && ((Object[]) val).length >= 2) {
                                valStrs.add(String.valueOf(((Object[]) val)[1]));
                            }
                        }
                        result[0] = String.join(";", valStrs);
                    } else {
                        result[0] = ((Object[])valObj)[1];
                    }
                } else {
                    // 多基础资料按显示属性拼接，多个值使；分隔
                    if (valObj instanceof List) {
                        List<String> valStrs = new ArrayList<>();
                        for (Object val: (List<Object>) valObj) {
                            if (val instanceof Object[]) {
                                if (val.getClass().isArray() && ((Object[])val).length >= 2) {
                                    String resultTmp = displayProp;
                                    // number is replaced before name, at every occurrence in the
                                    // template; for example, template number-name with value {01,
                                    // red} gives 01-red, and two values join as 01-red;02-blue.
                                    resultTmp = replaceNumber.matcher(resultTmp).replaceAll(((Object[]) val)[0].toString());
                                    resultTmp = replaceName.matcher(resultTmp).replaceAll(((Object[]) val)[1].toString());
                                    valStrs.add(resultTmp);
                                }
                            }
                        }
                        result[0] = String.join(";", valStrs);
                    }
                }
            } else if (item instanceof BasedataEdit && prop.getName().equals(((BasedataEdit)item).getFieldKey())) {
                // For a single base data value, element 1 is exported when there is no display
                // property; otherwise the template is filled the same way from elements 0 and 1
                // with String.replaceAll.
                String displayProp = ((BasedataEdit)item).getDisplayProp();
                if (displayProp == null || "".equals(displayProp)) {
                    result[0] = ((Object[])valObj)[1];
                } else {
                    // 基础资料按显示属性拼接
                    if (valObj instanceof Object[]) {
                        if (valObj.getClass().isArray() && ((Object[]) valObj).length >= 2) {
                            result[0] = displayProp;
                            result[0] = result[0].toString().replaceAll("number",((Object[])valObj)[0].toString());
                            result[0] = result[0].toString().replaceAll("name",((Object[])valObj)[1].toString());
                        }
                    }
                }
            }
        }
    }

    private String formatAmount(IDataEntityProperty prop, List<Object> row, Map<String, Integer> dataindex, Map<String, Object> fmtinfo, DynamicObject dyn, Object val) {
        // Finds the precision for an amount or price. It tries the column's own format under
        // colfmt, keyed by its control property, then the currency format for the currency value
        // from the row (element 0 of an array) or from the entity's referenced object via its
        // number property, then the main-currency format. Without any format the value is returned
        // as it is.
        String ctrlKey = ((DecimalProp)prop).getControlPropName();
        Map<String, Object> colfmt = (Map<String, Object>)fmtinfo.get("colfmt");
        Map<String, Object> fmt = (Map<String, Object>) colfmt.get(ctrlKey);
        if (fmt == null) {
            Integer index = dataindex.get(ctrlKey);
            Object ctrlVal = null;
            if (index == null) {
                if (dyn.getDataEntityType().getProperty(ctrlKey) != null) {
                    DynamicObject ctrl = (DynamicObject)dyn.get(ctrlKey);
                    if (ctrl != null) {
                        ctrlVal = ctrl.get(((BasedataEntityType)ctrl.getDataEntityType()).getNumberProperty());
                    }
                }
            } else {
                ctrlVal = row.get(index);
                if (ctrlVal != null && ctrlVal.getClass().isArray() && ((Object[])ctrlVal).length >= 2) {
                    ctrlVal = ((Object[])ctrlVal)[0];
                }
            }
            if (ctrlVal != null) {
                Map<String, Object> currencyfmt = (Map<String, Object>)fmtinfo.get("currencyfmt");
                fmt = (Map<String, Object>) currencyfmt.get(ctrlVal);
            }
        }
        if (fmt == null) {
            fmt = (Map<String, Object>) colfmt.get("_MainCurrency_");
        }
        if (fmt != null) {
            // Price fields use pp and other amounts ap as the scale, rounding away from zero; for
            // example, 12.341 at scale 2 becomes 12.35 and -12.341 becomes -12.35.
            val = new BigDecimal(val.toString()).setScale((int)fmt.get((prop instanceof PriceProp) ? "pp" : "ap"), BigDecimal.ROUND_UP).toPlainString();
        }
        return (String) val;
    }

    private Object formatQty(IDataEntityProperty prop, List<Object> row, Map<String, Integer> dataindex, Map<String, Object> materialFmtinfo, Map<String, Object> fmtinfo, DynamicObject dyn, Object val) {
        // Looks for a quantity precision in order: the material unit format keyed by the control
        // property, then the column format, then the unit format for the unit value from the row
        // or the entity. A RefEntityType reference is read by number, and others by their number
        // property. The ps entry gives the scale for NumberPrecision, and without a format the
        // value is unchanged.
        String ctrlKey = ((DecimalProp)prop).getControlPropName();
        Map<String, Object> fmt = null;
        if (materialFmtinfo != null && !materialFmtinfo.isEmpty()) {
            Map<String, Object> unitfmt = (Map<String, Object>)materialFmtinfo.get("unitfmt");
            fmt = (Map<String, Object>) unitfmt.get(ctrlKey);
        }
        if (fmt == null) {
            Map<String, Object> colfmt = (Map<String, Object>)fmtinfo.get("colfmt");
            fmt = (Map<String, Object>) colfmt.get(ctrlKey);
            if (fmt == null) {
                Integer index = dataindex.get(ctrlKey);
                Object ctrlVal = null;
                if (index == null) {
                    if (dyn.getDataEntityType().getProperty(ctrlKey) != null) {
                        DynamicObject ctrl = (DynamicObject)dyn.get(ctrlKey);
                        if (ctrl != null) {
                            if (ctrl.getDataEntityType() instanceof RefEntityType) {
                                ctrlVal = ctrl.get("number");
                            } else {
                                ctrlVal = ctrl.get(((BasedataEntityType)ctrl.getDataEntityType()).getNumberProperty());
                            }
                        }
                    }
                } else {
                    ctrlVal = row.get(index);
                    if (ctrlVal != null && ctrlVal.getClass().isArray() && ((Object[])ctrlVal).length >= 2) {
                        ctrlVal = ((Object[])ctrlVal)[0];
                    }
                }
                if (ctrlVal != null) {
                    Map<String, Object> unitfmt = (Map<String, Object>)fmtinfo.get("unitfmt");
                    fmt = (Map<String, Object>) unitfmt.get(ctrlVal );
                }
            }
        }
        if (fmt != null) {
            NumberPrecision number = new NumberPrecision((int)fmt.get("ps"), null, false, new BigDecimal(val.toString()));
            val = number.toString();
        }
        return val;
    }

    private List<KeyValue> prepareCaptions(JSONArray cwgNames, List fieldNames) {
        // 设置分录表头
        List<KeyValue> captions = new ArrayList<>();
        ReferenceInteger referenceInteger = new ReferenceInteger(0);
        createCaptions(captions, cwgNames, referenceInteger, fieldNames);
        return captions;
    }

    private void createCaptions(List<KeyValue> captions, JSONArray cwgNames, ReferenceInteger index, List<String> fieldNames) {
        for (Object cwgName :cwgNames){
            JSONObject cwgNameJsonObject = (JSONObject) cwgName;
            String colId = cwgNameJsonObject.getString("colId");
            String name = cwgNameJsonObject.getString("name");
            // A leaf becomes a header only when its colId is still in the visible field list; the
            // index it gets is its position in this level's list.
            if (cwgNameJsonObject.get("children") == null && StringUtils.isNotEmpty(colId) && fieldNames.contains(colId)) {
                captions.add(new KeyValue(colId, name, new Object[]{ListColumnType.EntryEntitySeq.getValue(), 0, "default"}, index.getValue()));
                index.increase();
            }

            if (cwgNameJsonObject.get("children") != null){
                // A node with children is always added, even if none of them survive, and carries
                // a nested KeyValue whose list receives those children. It is found again with
                // captions.get(index) because every add here is paired with one increase, so index
                // equals the list size before each add.
                captions.add(new KeyValue(colId, new KeyValue(name, new ArrayList<KeyValue>(), index.getValue()), index.getValue()));
                createCaptions((List) ((KeyValue) captions.get(index.getValue()).value).value, cwgNameJsonObject.getJSONArray("children"), new ReferenceInteger(0), fieldNames);
                index.increase();
            }
        }
    }

    // 用于存储引用整数的类
    static class ReferenceInteger {
        /**
         * A mutable Integer holder lets createCaptions advance one counter across loop iterations,
         * and each recursion level gets its own.
         */
        Integer value;
        public ReferenceInteger(Integer value) {
            this.value = value;
        }
        public Integer getValue() {
            return value;
        }
        public void setValue(Integer value) {
            this.value = value;
        }
        public Integer increase() {
            this.value++;
            return this.value;
        }
    }

    private List<Set<Integer>> intStep(int[] numbers, int size){
        int count = 1;
        List<Set<Integer>> setList = new ArrayList<>();
        Set<Integer> integerSet = new TreeSet<>();
        for(int i =0;i<numbers.length;i++){
            if (numbers[i] <= size * count){
                integerSet.add(numbers[i]);
            }else {
                setList.add(new TreeSet<>(integerSet));
                integerSet.clear();
                count = (numbers[i]/size) + 1;
                --i;
            }
        }
        setList.add(integerSet);
        return setList;
    }

    private static String formatTimeStr(Integer timeObj) {
        // Turns a count of seconds into HH:mm:ss, wrapping hours at 24; for example, 3725 gives
        // 01:02:05 and 90000 gives 01:00:00. Null or negative input gives null.
        if (timeObj == null || timeObj < 0) {
            return null;
        }
        int time = (int)timeObj;
        int second = time % 60;
        int minute = (time /= 60) % 60;
        int hour =  (time /= 60) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
