/*
 * Base for export writers that build one xlsx sheet with a streaming POI workbook, keeping only
 * the last 1000 rows in memory and spilling older ones to compressed temporary files. Subclasses
 * write rows through wb, sheet and styles, then call flushWorkbook once. That call writes the
 * workbook to a local temp file, uploads it to the attachment file service under a per-account,
 * per-entity, per-day folder and releases the workbook. The public upload and download methods use
 * the same file service without touching the workbook.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.web.actions.export.ExportSheetStyle;

/**
 * 引出 Excel 的写入器基类：一个工作簿一个工作表，流式写行（只在内存中保留最近的行）；
 * 写完后存为 xlsx 上传到附件文件服务。一个写入器写一个文件，上传后不能再写。
 */
public abstract class ExcelWriter {

    protected static final String BOS_EXPORT = "bos-export";

    /** 内存中保留的行数，更早的行写入临时文件 */
    private static final int ROW_WINDOW = 1000;

    /** 工作表名最长 31 个字符，且不能含 \ / ? * [ ] : */
    private static final int MAX_SHEET_NAME = 31;

    protected final SXSSFWorkbook wb;

    protected final Sheet sheet;

    protected final ExportSheetStyle styles;

    /** 引出的实体标识，文件按它存放 */
    protected final String entityName;

    protected ExcelWriter(String sheetName, String entityName) {
        this.entityName = entityName;
        wb = new SXSSFWorkbook(ROW_WINDOW);
        wb.setCompressTempFiles(true);
        // A null or blank name becomes "sheet1"; otherwise the characters Excel forbids in sheet
        // names are dropped and the result is cut to 31 characters, so "a/b:c" becomes "abc".
        String name = sheetName == null || sheetName.trim().isEmpty() ? "sheet1" : sheetName.replaceAll("[\\\\/?*\\[\\]:]", "");
        sheet = wb.createSheet(name.length() > MAX_SHEET_NAME ? name.substring(0, MAX_SHEET_NAME) : name);
        styles = new ExportSheetStyle(wb);
    }

    /** 已写的行数（含表头） */
    public abstract int getRowCount();

    /** 把工作簿存为 "fileName.xlsx" 上传，返回文件路径；之后工作簿释放 */
    protected String flushWorkbook(String entityNumber, String fileName) {
        File temp = null;
        try {
            // The workbook is fully written and its output stream closed before the file is
            // reopened for upload.
            temp = File.createTempFile("export", ".xlsx");
            try (OutputStream out = new FileOutputStream(temp)) {
                wb.write(out);
            }
            try (InputStream in = new FileInputStream(temp)) {
                return upload(entityNumber, fileName + ".xlsx", in);
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("bos.export", String.format(
                ResManager.loadKDString("生成引出文件失败：%s", "ExportDataTask_7", BOS_EXPORT), e.getMessage())));
        } finally {
            // Runs on success and on failure; dispose removes the streaming temp files, so the
            // workbook cannot be written again after this call.
            wb.dispose();
            try {
                wb.close();
            } catch (IOException e) {
                // 临时文件已释放，关闭失败不影响结果
            }
            // If the temp file cannot be deleted now, it is scheduled for deletion when the JVM
            // exits.
            if (temp != null && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    /** 把 in 作为实体 entityType 的引出文件 fileName 上传到附件文件服务，返回文件路径 */
    public String upload(IDataEntityType entityType, String fileName, InputStream in) {
        // With no entity type, the writer's own entityName names the folder.
        return upload(entityType != null ? entityType.getName() : entityName, fileName, in);
    }

    private String upload(String entityNumber, String fileName, InputStream in) {
        RequestContext rc = RequestContext.get();
        String account = rc == null || rc.getAccountId() == null ? "default" : rc.getAccountId();
        // The path holds the account (or "default"), the entity (or "unknown"), the current day as
        // yyyyMMdd, 12 hex characters of a random UUID that keep same-named files apart, and the
        // file name with \ / : * ? " < > | turned into "_".
        String path = "/" + account + "/export/" + (entityNumber == null ? "unknown" : entityNumber) + "/"
            + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
            + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "/"
            + fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
    }

    /** 读出已上传的文件；url 可以是文件路径，也可以是带 path 参数的完整下载地址 */
    public InputStream download(String url) {
        String path = url;
        // Only the first "path=" is read, up to the next '&', and then URL-decoded:
        // "...?path=%2Fa%2Fb.xlsx&x=1" gives "/a/b.xlsx". A url without "path=" is used as the
        // path itself.
        int at = url.indexOf("path=");
        if (at >= 0) {
            path = url.substring(at + "path=".length());
            int end = path.indexOf('&');
            path = end < 0 ? path : path.substring(0, end);
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }
}
