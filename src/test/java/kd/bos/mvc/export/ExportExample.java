package kd.bos.mvc.export;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.HostRunner;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.print.PrintSelectExample;

/**
 * The example input examples/export.json of the export tests, loaded as the host runner loads it
 * (bills 3001..3003 with four entry lines in all, template 501, setting 601 with the summary line
 * on, web export data exp-web-1, user 1001's entry grid settings; bill demo_amtbill 7001 whose amounts
 * take the precision of their currency), and readers of the results.
 */
public final class ExportExample {

    /** Settings, then the example's definitions and rows (each call: back to the input). */
    public static void load() throws Exception {
        HostRunner.loadSettings("host.properties");
        // rows by REPLACE: the setting row loses what a test set on it
        HostRunner.loadInput("examples/export.json");
    }

    /** Runs the task (on the list page FORMID PLUGIN [options] opened first, if given); its published progress. */
    public static JSONObject task(Class<?> task, String params, String... list) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(task.getName(), params));
        if (list.length > 0) {
            args.add("--form");
            args.addAll(Arrays.asList(list));
        }
        JSONObject r = FormHost.task(args);
        JSONObject progress = ExportProgressImpl.load(r.getString("taskId"));
        progress.put("exception", r.get("exception"));
        return progress;
    }

    /** expttype|total|complete of the export log row the progress names. */
    public static String logRow(JSONObject progress) throws Exception {
        return PrintSelectExample.sql("select fexpttype, ftotal, fcomplete from t_bos_exportlog where fid = ?",
                progress.getLong("logId")).get(0);
    }

    /** The rows of the log row's workbooks: the one xlsx, or each xlsx of the zip in turn. */
    public static List<List<String>> logFiles(JSONObject progress) throws Exception {
        String url = PrintSelectExample.sql("select fdownloadurl from t_bos_exportlog where fid = ?",
                progress.getLong("logId")).get(0);
        List<List<String>> books = new ArrayList<>();
        for (byte[] file : files(url)) {
            books.add(rows(file));
        }
        return books;
    }

    /** The workbooks of a file service url (…?path=…): the xlsx, or those in the zip. */
    public static List<byte[]> files(String url) throws Exception {
        String path = URLDecoder.decode(url.substring(url.indexOf("path=") + 5), "UTF-8");
        byte[] bytes;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            bytes = IOUtils.toByteArray(in);
        }
        List<byte[]> books = new ArrayList<>();
        if (!path.endsWith(".zip")) {
            books.add(bytes);
            return books;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                books.add(IOUtils.toByteArray(zip));
            }
        }
        return books;
    }

    /** The rows of the first sheet, each its cells as shown joined by "|" (a missing cell: ""). */
    public static List<String> rows(byte[] xlsx) throws Exception {
        List<String> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = wb.getSheetAt(0);
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                List<String> cells = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
                }
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }
}
