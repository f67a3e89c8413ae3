/*
 * Runs the entry import dialog against an open bill and checks three effects together: the good
 * sheet rows are appended to the bill's entry, the returned log counts and explains each failure
 * by sheet row, and a workbook of the failed rows is stored. The xlsx helper writes the sheet the
 * dialog reads, and rowTexts reads the failed workbook back as space-joined display texts for
 * comparison. Settings and input are loaded before the form opens, because the parent bill 5001
 * comes from that input.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.HostRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.SessionManager;

/**
 * Entry rows imported into the open bill 5001 of demo_imp_bill (examples/watermark.json, one entry
 * row) from an .xlsx, the import dialog started as the host runner starts it.
 */
public class ImportEntryInsertRowsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void goodRowsAreInsertedAndFailedRowsReportedAndWrittenToTheFailedFile() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/watermark.json");
        // sheet of the entry: field keys, captions, then data; an unknown material and an unknown colour
        File file = xlsx(new String[][] {{"material", "qty", "color", "urgent"}, {"物料", "数量", "颜色", "加急"},
                {"M101", "10", "红", "是"}, {"M102", "2.5", "绿", "否"}, {"M999", "3", "蓝", "是"},
                {"M101", "5", "紫", "否"}, {"M103", "7", "蓝", "TRUE"}});

        // The dialog is opened as a child of bill 5001 and confirmed in the same call; report
        // holds the actions the run produced, and the second of them carries the import result
        // read below.
        JSONObject report = FormHost.form(new ArrayList<>(Arrays.asList("bos_importentry",
                "kd.bos.form.plugin.importentry.ImportEntryPlugin", "--parent", "demo_imp_bill:5001",
                "--param", "file=" + file, "--click", "btnok")));

        List<String> rows = new ArrayList<>();
        // The view root is the parent bill after the import: its first entry row is the one the
        // input already had, and the accepted sheet rows follow it in sheet order.
        for (DynamicObject row : SessionManager.getCurrent().getView("root").getModel().getEntryEntity("entryentity")) {
            rows.add(row.getDynamicObject("material").getString("number") + " " + row.getBigDecimal("qty")
                    .stripTrailingZeros().toPlainString() + " " + row.get("color") + " " + row.get("urgent"));
        }
        // The captions 红, 绿 and 蓝 come back as the stored values R, G and B, and 是, 否 and TRUE as
        // booleans; the numeric qty cell 10.0 reads as 10 once trailing zeros are stripped. The
        // M999 and 紫 rows are absent.
        assertEquals(Arrays.asList("M103 1 G false", "M101 10 R true", "M102 2.5 G false", "M103 7 B true"), rows);

        JSONObject result = report.getJSONArray("actions").getJSONObject(1).getJSONObject("data");
        JSONObject log = result.getJSONObject("entryentity").getJSONObject("log");
        assertEquals(3, log.getIntValue("success"));
        assertEquals(2, log.getIntValue("failed"));
        // Failures are keyed by 1-based sheet row: the M999 line sits at index 4 of the sheet, so
        // its key is "5", and the 紫 line gets "6".
        assertTrue(log.toString(), log.getJSONObject("logs").getJSONArray("5").getString(0).contains("M999"));
        assertTrue(log.toString(), log.getJSONObject("logs").getJSONArray("6").getString(0).contains("紫"));

        String failedUrl = result.getJSONObject("importLogger").getString("errFileUrl");
        // The failed file takes the source name plus _failed with an optional (n) suffix, so
        // entries.xlsx gives entries_failed.xlsx or, for example, entries_failed(1).xlsx.
        assertTrue(failedUrl, failedUrl.matches(".*/" + file.getName().replace(".xlsx", "") + "_failed(\\(\\d+\\))?\\.xlsx"));
        Sheet failed;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(failedUrl)) {
            failed = WorkbookFactory.create(in).getSheet("entryentity");
        }
        // The failed sheet repeats the key row unchanged, adds 错误信息 as a last caption, and appends
        // each failed row's log message to that row; the qty cells 3.0 and 5.0 display as 3 and 5.
        assertEquals(Arrays.asList("material qty color urgent", "物料 数量 颜色 加急 错误信息",
                "M999 3 蓝 是 " + log.getJSONObject("logs").getJSONArray("5").getString(0),
                "M101 5 紫 否 " + log.getJSONObject("logs").getJSONArray("6").getString(0)), rowTexts(failed));
    }

    /**
     * Writes the rows to a sheet named entryentity, the same name the failed workbook's sheet is
     * read by; try-with-resources closes the workbook and stream, so the file is complete before
     * the dialog reads it.
     */
    private File xlsx(String[][] rows) throws Exception {
        File file = folder.newFile("entries.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("entryentity");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Only data rows, from index 2 on, write qty as a number, so the import sees
                    // numeric cells there while the key and caption rows stay text.
                    if (r > 1 && c == 1) {
                        row.createCell(c).setCellValue(Double.parseDouble(rows[r][c]));
                    } else {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /**
     * DataFormatter gives each cell as a spreadsheet would display it, and iterating a row visits
     * only cells that exist, so the joined text has no entries for absent cells.
     */
    private static List<String> rowTexts(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            for (Cell cell : row) {
                cells.add(formatter.formatCellValue(cell));
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }
}
