package kd.bos.form.plugin.importentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;

/**
 * Host stand-in: the plug-in of the entry-import dialog (form bos_importentry), opened from a
 * bill (the parent page). Custom parameters: "file", the file the user picked (a local path: the
 * upload control's part is to store it in the attachment file service), and "type", the import
 * type (default "insertEntryRows"). OK (btnok) uploads the file and runs the import
 * (ImportEntryService.start), then shows the import's log that the worker left in the bill's page
 * cache and the per-entry results, returns them to the bill and closes.
 */
public class ImportEntryPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String CACHE_LOGGER = "Cached_Import_Entry_Logger_DATA";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        if (!(evt.getSource() instanceof Control) || !BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String file = getView().getFormShowParameter().getCustomParam("file");
        String type = getView().getFormShowParameter().getCustomParam("type");
        if (file == null || !new File(file).isFile()) {
            getView().showTipNotification("请选择要引入的文件");
            return;
        }
        String topPageId = getView().getFormShowParameter().getParentPageId();
        IFormView bill = getView().getView(topPageId);
        String url = upload(new File(file), topPageId);
        ImportEntryContext ctx = ImportEntryService.start(getView(), topPageId, url, type == null ? "insertEntryRows" : type);

        Map<String, Object> result = new LinkedHashMap<>();
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, ImportLogger> e : ctx.getImportLoggerMap().entrySet()) {
            ImportLogger logger = e.getValue();
            msg.append(String.format("%s：共 %d 行，成功 %d 行，失败 %d 行；", e.getKey(), logger.getTotal(),
                    logger.getSuccess(), logger.getFailed()));
            appendLogs(msg, logger);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("log", JSON.parse(JSON.toJSONString(logger)));
            entry.put("rowsInBill", bill.getModel().getEntryRowCount(e.getKey()));
            result.put(e.getKey(), entry);
        }
        // the worker leaves the import's log in the bill's page cache for the bill to show
        String cached = bill.getPageCache().get(CACHE_LOGGER);
        ImportLogger whole = ctx.getImportLogger();
        if (whole.getErrFileUrl() != null) {
            msg.append("失败数据：").append(whole.getErrFileUrl());
        }
        appendLogs(msg, whole);
        result.put("importLogger", cached == null ? null : JSON.parse(cached));
        result.put("progress", ctx.getProgress());
        getView().showMessage(msg.toString());
        getView().returnDataToParent(result);
        getView().close();
    }

    /** Appends the logger's messages by row: "第N行 message，message；". */
    private static void appendLogs(StringBuilder msg, ImportLogger logger) {
        for (Map.Entry<Integer, List<String>> log : logger.getLogs().entrySet()) {
            msg.append(String.format("第%d行 %s；", log.getKey(), String.join("，", log.getValue())));
        }
    }

    /** Stores the picked file in the attachment file service, as the upload control does. */
    private static String upload(File file, String pageId) {
        try (InputStream in = new FileInputStream(file)) {
            FileItem item = new FileItem(file.getName(), "/importentry/" + pageId + "/" + file.getName(), in);
            item.setCreateNewFileWhenExists(true);
            return FileServiceFactory.getAttachmentFileService().upload(item);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
