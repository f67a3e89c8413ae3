/*
 * Rebuilds a failed-rows workbook while the uploaded import file is read sheet by sheet:
 * beginSheet picks the entry logger for a sheet, handleRow keeps rows that logger did not mark as
 * deleted, endSheet copies them with their messages into a new sheet, and endDocument uploads the
 * workbook only if a data row failed.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryResolver;
import kd.bos.impt.ParsedRow;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 失败数据表：重读上传的引入文件，把各分录页签中未引入成功的行（不在 ImportLogger.delRows 范围内的行）
 * 连同模板的表头行抄到一个新文件，末列写上该行的错误信息；有失败的数据行时，把文件存入文件服务，
 * 路径记到总日志（errFileUrl）。用户改正后可以直接再引入这个文件。
 */
public class ImportEntryFailedSheetHandler extends SheetHandler {

    private static final Log log = LogFactory.getLog(ImportEntryFailedSheetHandler.class);

    private static final String ERR_COLUMN_CAPTION = "错误信息";

    private final ImportEntryContext ctx;
    private final Map<String, ImportLogger> importLoggerMap;
    private final BidiMap<String, String> entryNameBindSheetNames;
    private final FileService fileService;
    /**
     * Built up across sheets and closed in endDocument, so one handler serves only one file.
     */
    private final XSSFWorkbook workbook = new XSSFWorkbook();

    // 当前页签对应分录的日志，null 表示该页签不是分录页签
    private ImportLogger sheetLogger;
    private final List<ParsedRow> keptRows = new ArrayList<>();
    /**
     * Counts data rows only, across all sheets; header rows are excluded.
     */
    private int failedRows;

    public ImportEntryFailedSheetHandler(ImportEntryContext ctx, Map<String, ImportLogger> importLoggerMap,
            BidiMap<String, String> entryNameBindSheetNames, FileService fileService) {
        this.ctx = ctx;
        this.importLoggerMap = importLoggerMap;
        this.entryNameBindSheetNames = entryNameBindSheetNames;
        this.fileService = fileService;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        String entryName = entryNameBindSheetNames.getKey(sheetName);
        // A sheet name not bound to an entry, or an entry without a logger, gives null, and every
        // row of that sheet is then skipped.
        sheetLogger = entryName == null ? null : importLoggerMap.get(entryName);
        keptRows.clear();
    }

    @Override
    public void handleRow(ParsedRow row) {
        // 引入成功的行不进失败文件
        if (sheetLogger == null || sheetLogger.isDelRow(row.getRowNum())) {
            return;
        }
        keptRows.add(row);
    }

    @Override
    public void endSheet(String sheetName) {
        if (sheetLogger == null) {
            return;
        }
        // The error column sits right after the widest kept row: if cells reach column index 7 in
        // any row, messages go to column 8.
        int errColumn = 0;
        for (ParsedRow row : keptRows) {
            for (Integer column : row.getData().keySet()) {
                errColumn = Math.max(errColumn, column + 1);
            }
        }
        Sheet sheet = workbook.createSheet(sheetName);
        int at = 0;
        for (ParsedRow row : keptRows) {
            // Rows are packed from row 0 in kept order, so skipped rows leave no gaps and row
            // numbers differ from the source file.
            Row target = sheet.createRow(at++);
            for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
                target.createCell(cell.getKey()).setCellValue(cell.getValue());
            }
            // Rows before DATA_START_ROW are header rows; they are not counted as failures and get
            // no message.
            if (row.getRowNum() < ImportEntryResolver.DATA_START_ROW) {
                // 表头：标识行保持原样以便再次引入，标题行加上错误信息列的标题
                if (row.getRowNum() > ImportEntryResolver.KEY_ROW) {
                    target.createCell(errColumn).setCellValue(ERR_COLUMN_CAPTION);
                }
                continue;
            }
            failedRows++;
            List<String> msgs = sheetLogger.getLogs(row.getRowNum());
            // A failed row with no logged messages gets no error cell.
            if (!msgs.isEmpty()) {
                target.createCell(errColumn).setCellValue(String.join("；", msgs));
            }
        }
        keptRows.clear();
        sheetLogger = null;
    }

    @Override
    public void endDocument() {
        try {
            if (failedRows == 0) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            String url = ctx.getFileUrl();
            // The extension is stripped only if the last dot follows the last slash: "a/b.xlsx"
            // becomes "a/b_failed.xlsx", while "a.d/b" becomes "a.d/b_failed.xlsx".
            int dot = url.lastIndexOf('.');
            String path = (dot > url.lastIndexOf('/') ? url.substring(0, dot) : url) + "_failed.xlsx";
            String name = path.substring(path.lastIndexOf('/') + 1);
            FileItem item = new FileItem(name, path, new ByteArrayInputStream(out.toByteArray()));
            // Asks the file service to store a new file rather than overwrite one at the same
            // path.
            item.setCreateNewFileWhenExists(true);
            String saved = fileService.upload(item);
            ctx.getImportLogger().setErrFileUrl(saved);
            log.info("import entry failed rows: " + failedRows + ", file: " + saved);
        } catch (IOException e) {
            // IO failures from writing or uploading are rethrown unchecked; the finally block
            // still closes the workbook.
            throw new UncheckedIOException(e);
        } finally {
            try {
                workbook.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
