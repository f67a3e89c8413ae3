/*
 * Serves spreadsheet and attachment downloads for a form. The servlet entry reads request
 * parameters and hands them to the core doExportAction, which caps concurrent exports with a
 * bounded queue, checks permission, then builds either a streaming Excel workbook or a zip
 * batch-download request. Workbook content comes from paged calls to the app's QueryService,
 * either raw list rows or template-formatted bills, and each paged read ends by asking the service
 * to release the export id. dealExportActionResult streams the result to the response, and every
 * servlet request is written to the application log as success or failure.
 */
package kd.bos.mservice.svc.expt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportActionResult;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出工具类
 */
public class ExportActionImpl {
    /** 日志类 */
    private static Log log = LogFactory.getLog(ExportActionImpl.class);

    /** 资源文件uri 统一前缀 */
    private static final String BOS_WEBACTIONS = "bos-webactions";

    /** 资源文件uri 统一前缀 */
    private static final String BOS_MSERVICE_SVC = "bos-mservice-svc";

    /** 统一使用UTF-8对内容进行编码 */
    private static final String UTF_8 = "UTF-8";

    /** 查询服务 - 对ServiceName */
    private static final String QUERY_SERVICE = "QueryService";

    /**
     * QueryService method that frees the server-side data held for an export id; it is called
     * after the last page is read, or when no attachment was found.
     */
    private static final String RELEASE_EXPORT_DATA = "releaseExportData";

    /** 判断是否还有下一页 */
    private static final String HAS_NEXT_PAGE = "hasNextPage";

    /** 限定同时进行的导出请求数量 */
    private static BlockingQueue<String> ExportAccessQueue = new ArrayBlockingQueue<>(getMaxDownloadTemplateCountProperty());

    /**
     * 导出Action方法
     *
     * @param request
     * @param response
     * @throws IOException
     */
    public ExportActionResult doExportAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Stays FALSE if the export throws, so the finally block still logs a failure before the
        // exception propagates.
        Boolean success = Boolean.FALSE;
        String formId = request.getParameter("formid");
        String fileName = request.getParameter("filename");
        ExportActionResult result = new ExportActionResult();
        try {
            String type = request.getParameter("type");
            String exportId = request.getParameter("exportid");
            String templateId = request.getParameter("templateid");
            boolean fillParent = Boolean.parseBoolean(request.getParameter("fillparent"));
            String routeAppId = request.getParameter("routeappid");
            String encodePlugin = request.getParameter("plugin");
            String plugin = "";
            // The plugin parameter arrives Base64-encoded and is decoded as UTF-8; an absent
            // parameter leaves an empty string, and malformed Base64 throws
            // IllegalArgumentException out of this method.
            if(encodePlugin !=null){
                plugin = new String(Base64.getDecoder().decode(encodePlugin), StandardCharsets.UTF_8);
            }
            String extenddata = request.getParameter("extenddata");

            result = doExportAction(type, exportId, templateId, fillParent, routeAppId, formId, fileName, plugin, extenddata);
            // The body is written here, after the core method has returned, so its queue slot is
            // already freed while the file streams to the client.
            success = dealExportActionResult(result, response, fileName);
        } finally {
            // formId doubles as the business object id of the log entry.
            doExportLog(success, formId, fileName);
        }
        return result;
    }

    /**
     * Turns a result into the HTTP reply and reports success: a workbook streams as an
     * octet-stream attachment, a batch request streams through the attachment file service, an
     * error string is sent as JSON, and a bare failure resets the response. A successful result
     * with neither workbook nor request still returns TRUE with an empty body.
     */
    private Boolean dealExportActionResult(ExportActionResult result, HttpServletResponse response, String fileName) throws IOException {
        Boolean success = Boolean.FALSE;
        if (result.isSuccess()) {
            SXSSFWorkbook wb = result.getWorkbook();
            BatchDownloadRequest attachReq = result.getAttachRequest();
            if (wb != null) {
                response.setCharacterEncoding(UTF_8);
                response.setContentType("application/octet-stream");
                // The filename*=UTF-8'' form with URL-encoding carries non-ASCII file names in the
                // header.
                response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + URLEncoder.encode(fileName, UTF_8));
                try {
                    wb.write(response.getOutputStream());
                } finally {
                    // dispose deletes the temporary row files SXSSF wrote to disk; it runs even if
                    // writing to the client fails, and this is where the workbook built by the
                    // core method is released.
                    wb.dispose();
                    wb.close();
                }
            } else if (attachReq != null) {
                response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + URLEncoder.encode(fileName, UTF_8));
                FileService service = FileServiceFactory.getAttachmentFileService();
                service.batchDownload(attachReq, response.getOutputStream(), "application");
            }
            success = Boolean.TRUE;
        } else if (StringUtils.isNotBlank(result.getError())) {
            ActionUtil.writeResponseJson(response, result.getError());
        } else {
            // Reached when the queue was full or formId or fileName was blank: no error text
            // exists, so the response is cleared.
            response.reset();
        }
        return success;
    }

    /**
     * Records one application log entry per servlet request, using the localized operation name
     * and a description holding fileName and the outcome.
     */
    private void doExportLog(Boolean sucess, String entityNum, String fileName) {

        String opName = ResManager.loadKDString("下载引入模板", "ExportActionImpl_0", BOS_MSERVICE_SVC);
        if (sucess) {
            String opDesc = String.format(ResManager.loadKDString("下载引入模板文件%s成功", "ExportActionImpl_1", BOS_MSERVICE_SVC), fileName);
            createAppLog(entityNum, opName, opDesc);
        } else {
            String opDesc = String.format(ResManager.loadKDString("下载引入模板文件%s失败", "ExportActionImpl_2", BOS_MSERVICE_SVC), fileName);
            createAppLog(entityNum, opName, opDesc);
        }
    }

    /**
     * The app id is resolved from the form number, so the entry is filed under the app owning
     * bizObjID.
     */
    private void createAppLog(String bizObjID, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addLog(appLogInfo);
    }

    /**
     * 导出方法
     *
     * @param type
     * @param exportId
     * @param templateId
     * @param fillParent
     * @param routeAppId
     * @throws IOException
     */
    public ExportActionResult doExportAction(String type, String exportId, String templateId, boolean fillParent,
        String routeAppId, String formId, String fileName, String plugin, String extenddata) throws IOException {
        ExportActionResult result = new ExportActionResult();
        // The queue acts as a counting semaphore: offer fails at once when every slot is taken, so
        // with the default capacity of 20 a 21st concurrent export gets an unsuccessful result
        // with no error text.
        if (!ExportAccessQueue.offer("")){
            // 用户申请失败，返回空文件
            result.setSuccess(false);
            return result;
        }

        try {
            // Returning here still runs the finally below, which gives the slot back.
            if (StringUtils.isBlank(formId) || StringUtils.isBlank(fileName)) {
                result.setSuccess(false);
                return result;
            }
            // Removes every ../ and ..\ sequence from the name passed to the writers; the response
            // header uses the unmodified request parameter.
            fileName = fileName.replace("../", "");
            fileName = fileName.replace("..\\", "");

            //下载权限校验
            Boolean hasPermission = hasExportPermission(routeAppId, formId);
            // Permission is checked against the route app first and then against each app linked
            // to the form.
            if (!hasPermission){
                String errorMessage =
                        ResManager.loadKDString("无访问权限!", "AttachmentAction_11", BOS_WEBACTIONS);
                result.setSuccess(false);
                result.setError(errorMessage);
                return result;
            }

            SXSSFWorkbook wb = null;
            try {
                // Any type other than attachment builds a workbook; with neither templateId nor
                // exportId it holds one empty sheet.
                if (!"attachment".equals(type)) {
                    // SXSSF keeps a window of 5000 rows in memory and flushes older rows to
                    // gzip-compressed temporary files, which stay on disk until dispose is called.
                    wb = new SXSSFWorkbook(5000);
                    wb.setCompressTempFiles(true);
                    SXSSFSheet sheet = wb.createSheet("sheet1");
                    SXSSFSheet tempSheet = null; // 临时表
                    ExportSheetStyle styles = new ExportSheetStyle(wb);
                    if (StringUtils.isNotBlank(templateId)) {// 上传模版，导入使用
                        // With fillParent the template header goes to a second sheet whose field
                        // codes are copied as captions onto the first; that helper sheet is
                        // removed again below.
                        if (fillParent) {
                            tempSheet = wb.createSheet("sheet2");
                        }
                        prepareExportData(wb, sheet, styles, routeAppId, formId, exportId, templateId, plugin, extenddata, fileName,
                            tempSheet);
                    } else if (StringUtils.isNotBlank(exportId)) {
                        // 动态或者未开启上传模版，导出使用，导出列表字段数据
                        prepareListData(wb, sheet, styles, routeAppId, formId, exportId);
                    }
                    if (tempSheet != null) {
                        // Dropping the helper sheet after the data is written leaves only sheet1
                        // in the file.
                        wb.removeSheetAt(wb.getSheetIndex(tempSheet));
                    }
                    // From here the workbook belongs to the caller, which must dispose and close
                    // it.
                    result.setWorkbook(wb);
                } else {
                    // 下载附件
                    BatchDownloadRequest attachReq = downloadAttachment(routeAppId, formId, exportId, fileName);
                    result.setAttachRequest(attachReq);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // On failure the workbook never reaches the caller, so its temporary files are
                // cleared here before the exception is rethrown.
                if (wb != null) {
                    wb.dispose();
                    wb.close();
                }
                throw e;
            }
        }finally {
            // Frees the slot taken by offer on every path past admission, including early returns
            // and exceptions.
            ExportAccessQueue.poll();
        }
        return result;
    }

    /**
     * 获得导出模板请求允许的最大数量。
     */
    private static int getMaxDownloadTemplateCountProperty() {
        // Runs during static initialization of the queue field; log is declared before that field,
        // so it is set when a bad value is logged. A non-numeric value falls back to 20, but zero
        // or a negative number makes ArrayBlockingQueue reject the capacity and class
        // initialization fails.
        try {
            return Integer.parseInt(System.getProperty("max.download.template.count", "20"));
        } catch (NumberFormatException e) {
            log.warn(e);
            return 20;
        }
    }

    /**
     * 查询导出标识对应的附件
     *
     * @param appId
     * @param formId
     * @param exportId
     * @param fileName
     * @return
     * @throws IOException
     */
    private BatchDownloadRequest downloadAttachment(String appId, String formId, String exportId, String fileName) throws IOException {
        // The zip gets one directory per bill, named pk- plus the pkId of the bill's first
        // attachment, holding each attachment's name and url.
        BatchDownloadRequest attachReq = new BatchDownloadRequest("attachments.zip");
        int pageIndex = 0, pageSize = 200;
        JSONArray attachArr = null;
        JSONObject retObj = null;
        List<BatchDownloadRequest.Dir> dirs = new ArrayList<BatchDownloadRequest.Dir>();
        do {
            // Pages of 200 bills are requested until a page reports a billCount other than 200;
            // for 450 bills, pages 0 and 1 report 200 and page 2 reports 50, ending the loop.
            String retJson = (String)DispatchServiceHelper.invokeBOSService(appId, QUERY_SERVICE,
                "getExportAttachment", new Object[] {exportId, formId, pageIndex, pageSize});
            retObj = JSON.parseObject(retJson);
            attachArr = retObj.getJSONArray("attachs");
            for (int i = 0; i < attachArr.size(); i++) {
                JSONArray attachs = attachArr.getJSONArray(i);
                // A bill with no attachments gets no directory.
                if (attachs.isEmpty()) {
                    continue;
                }
                BatchDownloadRequest.Dir dir =
                    new BatchDownloadRequest.Dir("pk-" + attachs.getJSONObject(0).getString("pkId"));
                BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[attachs.size()];
                for (int j = 0; j < files.length; j++) {
                    JSONObject att = attachs.getJSONObject(j);
                    files[j] = new BatchDownloadRequest.File(att.getString("name"), att.getString("url"));
                }
                dir.setFiles(files);
                dirs.add(dir);
            }
            pageIndex += 1;
        } while (retObj.getIntValue("billCount") == pageSize);
        // The export id is released here only when no directory was collected, and null is then
        // returned.
        if (!dirs.isEmpty()) {
            attachReq.setDirs(dirs.toArray(new BatchDownloadRequest.Dir[0]));
        } else {
            // 没有附件时，要释放导出ID
            DispatchServiceHelper.invokeBOSService(appId, QUERY_SERVICE, RELEASE_EXPORT_DATA,
                new Object[] {exportId, formId});
            return null;
        }
        return attachReq;
    }

    /**
     * 获得列表数据
     *
     * @param wb
     * @param sheet
     * @param styles
     * @param appId
     * @param formId
     * @param exportId
     */
    private void prepareListData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String appId, String formId,
        String exportId) {
        int rowCount = 0;
        // Rows come in pages of 2000. The first request passes true so the service also returns
        // ListFieldCaptions, written as row 0; later requests pass false because titles is set by
        // then.
        int pageIndex = 0, pageSize = 2000;
        JSONObject dataAll = null;
        JSONArray dataArr = null;
        JSONArray titles = null;
        boolean hasNextPage = false;

        // 导出列表数据，分页取数
        do {
            String dataJson = (String)DispatchServiceHelper.invokeBOSService(appId, QUERY_SERVICE,
                "getExportDataByList", new Object[] {exportId, formId, titles == null, pageIndex, pageSize});
            dataAll = JSON.parseObject(dataJson);
            if (titles == null) {
                titles = JSON.parseArray(dataAll.getString("ListFieldCaptions"));
                ExportWriter.writeLine(wb, sheet, styles, titles, rowCount++);
            }
            // hasNextPage changes only on pages that carry the key; otherwise the value from an
            // earlier page is reused.
            if (dataAll.containsKey(HAS_NEXT_PAGE)) {
                hasNextPage = dataAll.getBooleanValue(HAS_NEXT_PAGE);
            }
            dataArr = dataAll.getJSONArray("Data");
            for (int i = 0; i < dataArr.size(); i++) {
                ExportWriter.writeLine(wb, sheet, styles, titles, dataArr.getJSONArray(i), rowCount++);
            }
            pageIndex += 1;
        } while (dataArr.size() == pageSize || hasNextPage);

        // Runs only after the paging loop completes normally.
        DispatchServiceHelper.invokeBOSService(appId, QUERY_SERVICE, RELEASE_EXPORT_DATA,
            new Object[] {exportId, formId});
    }

    /**
     * 获得待导出数据
     *
     * @param wb
     * @param sheet
     * @param styles
     * @param appId
     * @param formId
     * @param exportId
     * @param templateId
     * @param plugin
     * @param fileName
     * @param tempSheet
     */
    private void prepareExportData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String appId, String formId,
        String exportId, String templateId, String plugin, String extenddata, String fileName, SXSSFSheet tempSheet) {
        int pageIndex = 0, rowIndex;
        // Fetches the column layout from MetadataService; templateId must parse as a long, and a
        // null plugin is sent as an empty string.
        String exportJSon = (String)DispatchServiceHelper.invokeBOSService(appId, "MetadataService", "getExportWriter",
            new Object[] {formId, Long.parseLong(templateId), plugin == null ? "" : plugin, extenddata});
        List<ExportWriterFormat> format = JSON.parseArray(exportJSon, ExportWriterFormat.class);

        // 表头写入
        ExportWriter.writeHeader(wb, tempSheet != null ? tempSheet : sheet, styles, format);
        JSONArray billArr = null;
        JSONArray pkArr = null;
        JSONObject dataAll = null;
        boolean hasNextPage = false;

        // Without an export id only the header is written.
        if (StringUtils.isNotBlank(exportId)) {
            if (tempSheet != null) {
                // Row 0 of the visible sheet receives captions built from row 2 of the helper
                // sheet, cell by cell in the same columns.
                SXSSFRow row = sheet.createRow(0);
                int i = 0;
                String cellVal = null;
                StringBuilder displayCellVal = null;
                // Language suffixes are a dot plus each Lang constant name, tried in enum order;
                // the first one that ends the cell text is appended.
                List<String> langs = getLangEndFix();
                // 写入隐藏表中编码，名称
                for (Cell cell : tempSheet.getRow(2)) {
                    // 取字段number
                    cellVal = cell.getStringCellValue();
                    //开启多语动态字段，此处cellVal直接取编码，展示多语，所以特殊处理
                    String cellVal0 = cellVal.split(" # ")[0];
                    // The caption is the text before the first " # ", or the whole text when there
                    // is none, followed by a localized name suffix for cells ending in .name, a
                    // localized number suffix for cells ending in .number, or else the matching
                    // language suffix.
                    if (cellVal0 != null){
                        displayCellVal = new StringBuilder(cellVal0);
                    }else {
                        displayCellVal = new StringBuilder();
                    }
                    if (cellVal != null) {
                        if (cellVal.endsWith(".name")) {
                            displayCellVal.append(ResManager.loadKDString(".名称", "FormAction_0", BOS_WEBACTIONS));
                        }  else if (cellVal.endsWith(".number")){
                            displayCellVal.append(ResManager.loadKDString(".编码", "FormAction_1", BOS_WEBACTIONS));
                        } else {
                            // 多语言字段，追加对应的语言后缀
                            for (String lang : langs) {
                                if (cellVal.endsWith(lang)) {
                                    displayCellVal.append(lang);
                                    break;
                                }
                            }
                        }
                        // The copied cell keeps the helper cell's type and style.
                        Cell tempCell = ((Row)row).createCell(i, cell.getCellType());
                        tempCell.setCellStyle(cell.getCellStyle());
                        tempCell.setCellValue(displayCellVal.toString());
                    }
                    // i advances for every source cell, so captions stay in the same columns as
                    // the helper sheet.
                    i++;
                }
            }
            // The page size below comes from Export_Page_Size, default 300; a non-numeric value
            // throws NumberFormatException.
            pageIndex = 0;
            // 分页导出数据
            int pageSize = Integer.parseInt(System.getProperty("Export_Page_Size", "300"));
            // With a helper sheet data starts at row 1, under the copied captions; otherwise at
            // row 3, below the header rows on the same sheet.
            rowIndex = tempSheet != null ? 1 : 3;
            do {
                // Only the field list of the first format entry is requested, joined with commas.
                String dataJson = (String)DispatchServiceHelper.invokeBOSService(appId, QUERY_SERVICE,
                    "getExportData", new Object[] {exportId, formId,
                        String.join(",", format.get(0).listFields(new ArrayList<>())), pageIndex, pageSize});
                dataAll = JSON.parseObject(dataJson);
                billArr = dataAll.getJSONArray("data");
                pkArr = dataAll.getJSONArray("attachPkIds");
                if (dataAll.containsKey(HAS_NEXT_PAGE)) {
                    hasNextPage = dataAll.getBooleanValue(HAS_NEXT_PAGE);
                }
                // One trace span covers writing each page and is closed even when writing fails.
                try (TraceSpan span = Tracer.create("formaction", "export")) {
                    for (int i = 0; i < billArr.size(); i++) {
                        // The attachment flag is true only when attachPkIds has a non-null entry
                        // at the bill's index.
                        int offset =
                            ExportWriter.writeData(wb, sheet, styles, billArr.getJSONObject(i), rowIndex, format.get(0),
                                pkArr != null && pkArr.size() > i && pkArr.get(i) != null, fileName, tempSheet != null);
                        // writeData returns the rows a bill used: a return of 3 moves rowIndex
                        // from 5 to 8, while 0 or 1 moves it to 6.
                        if (offset > 1) {
                            rowIndex += offset;
                        } else {
                            rowIndex++;
                        }
                    }
                }
                pageIndex += 1;
            } while (billArr.size() == pageSize || hasNextPage);

            // Releases the export id once all pages are read.
            DispatchServiceHelper.invokeBOSService(appId, QUERY_SERVICE, RELEASE_EXPORT_DATA,
                new Object[] {exportId, formId});
        }
    }

    /**
     * Builds the list fresh on each call; 10 is only an initial capacity.
     */
    private List<String> getLangEndFix(){
        List<String> langs = new ArrayList<>(10);
        for (Lang lang : Lang.values()){
            langs.add("." + lang.name());
        }
        return langs;
    }

    /**
     * 检查当前用户是否有导出权限
     *
     * @return
     */
    protected Boolean hasPermission(String appId, String formId) {
        // 系统参数检查导出权限
        if (!Boolean.parseBoolean(System.getProperty("check.export.permission", "false")))
            return Boolean.TRUE;
        // Reached only when check.export.permission is true, since otherwise every user passes; a
        // current user id of -1 also bypasses the checks.
        Long curUserId = RequestContext.get().getCurrUserId();
        log.info("curUserId : " + curUserId + " ; appId : " + appId + " ; formId : " + formId);
        if (curUserId == -1L)
            return Boolean.TRUE;
        Boolean hasPermission = Boolean.FALSE;
        // With an app id, a specific permission item is checked within that app; without one, view
        // permission on the form is enough.
        if (StringUtils.isNotBlank(appId)) {
            if (PermissionServiceHelper.hasSpecificPerm(curUserId, appId, formId, "47150e89000000ac")) {
                hasPermission = Boolean.TRUE;
            }
        } else {
            if (PermissionServiceHelper.hasViewPermission(curUserId, formId)) {
                hasPermission = Boolean.TRUE;
            }
        }
        log.info("hasPermission : " + hasPermission + " ; curUserId : " + curUserId);
        return hasPermission;
    }

    /**
     * Tries the route app first; if that fails, loads the perm_bizobjapp records linking the form
     * to apps and accepts the first app that grants permission. Because hasPermission is
     * protected, a subclass that overrides it changes both steps.
     */
    private Boolean hasExportPermission(String appId, String formId){
        //首先检查页面所在的应用有无权限，没有权限遍历所有应用
        Boolean hasExportPermission = Boolean.FALSE;
        if (!hasPermission(appId,formId)){
            QFilter[] filters = new QFilter[] {new QFilter("bizobj.number", "=", formId)};
            DynamicObject[] apps = BusinessDataServiceHelper.load("perm_bizobjapp","bizapp",filters);
            // The loop runs only when the first record has an app number; if that is null, no
            // other record is tried.
            if(apps != null && apps.length>0 && apps[0].get("bizapp.number")!=null){
                for (DynamicObject app : apps) {
                    if (hasPermission(app.getString("bizapp.number"),formId)) {
                        hasExportPermission = Boolean.TRUE;
                        break;
                    }
                }
            }
        }else{
            hasExportPermission = Boolean.TRUE;
        }

        return hasExportPermission;
    }
}
