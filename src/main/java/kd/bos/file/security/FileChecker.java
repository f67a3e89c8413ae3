/*
 * Screens uploaded streams for spreadsheet formula payloads and zip bombs before they are stored.
 * fileSecurityVerification picks a check by file extension, reads the whole upload into memory and
 * wraps it in a BufferedInputStream, whose mark lets each check read the bytes and then reset to
 * the start. Spreadsheets that are not zip packages are scanned as text for command and link
 * keywords, zip-based workbooks are scanned part by part, and archives have their
 * decompressed-to-compressed ratio measured. A failed check raises a KDException with code
 * CSVERROR; read errors inside a check count as passing, and the caller receives the rewound
 * stream.
 */
package kd.bos.file.security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;

public class FileChecker {
    private static Log log = LogFactory.getLog(FileChecker.class);

    /**
     * Extensions routed to checkExcelFile, matched against the lower-cased text after the last
     * dot.
     */
    private static List<String> excelFileTypeList = new ArrayList<>(5);

    /**
     * Extensions routed to checkZipFile.
     */
    private static List<String> zipFileTypeList = new ArrayList<>(2);

    /**
     * Built-in formula entry; getCsvFormulaList copies it before adding tenant entries, so this
     * list keeps its single element.
     */
    private static List<String> csvFormulaList = new ArrayList<>();

    static {
        excelFileTypeList.add("xls");
        excelFileTypeList.add("xlsx");
        excelFileTypeList.add("xlsm");
        excelFileTypeList.add("xlsb");
        excelFileTypeList.add("csv");
        zipFileTypeList.add("zip");
        zipFileTypeList.add("rar");
        csvFormulaList.add("=1+cmd|' /C calc'!A0");
    }

    public static InputStream fileSecurityVerification(InputStream in, String fileName) {
        if (fileName == null) {
            return in;
        }
        // With no dot lastIndexOf is -1, so the whole name becomes the extension, e.g. "readme"
        // stays "readme" and is passed through unchecked.
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        // Other types are returned untouched, without being read.
        if (!excelFileTypeList.contains(fileExt) && !zipFileTypeList.contains(fileExt)) {
            return in;
        }

        boolean checkResult = true;

        BufferedInputStream buffInputStream = null;
        try {
            byte[] data = IOUtils.toByteArray(in);
            // The buffer is one byte larger than the data so a single fill holds the whole upload;
            // each check's mark then stays valid and reset can always return to the first byte.
            buffInputStream = new BufferedInputStream(new ByteArrayInputStream(data), data.length + 1);
        } catch (IOException e) {
            log.error("excelSecurityVerification create BufferedInputStream error is " + e);
            // If reading fails, the original stream is returned without any check.
            return in;
        }
        if (excelFileTypeList.contains(fileExt)) {
            checkResult = checkExcelFile(buffInputStream, fileExt);
        } else if (zipFileTypeList.contains(fileExt)) {
            checkResult = checkZipFile(buffInputStream, fileName);
        }
        if (!checkResult) {
            String errorMessage = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0", "bos-attachment");
            throw new KDException(new ErrorCode("CSVERROR", errorMessage));
        }
        // Every check resets the buffer before returning, so the caller reads the upload from its
        // first byte.
        return buffInputStream;
    }

    /**
     * 将流写入到临时文件
     */
    private static File writeToTempFile(InputStream sourceInputStream, String fileExt) {
        File tempFile = null;
        try {
            // A random UUID name keeps concurrent calls from sharing a file; the .zip suffix is
            // fixed whatever fileExt holds.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            // The inflate ratio is a static POI setting, so this changes it for every later
            // ZipSecureFile use in the process.
            ZipSecureFile.setMinInflateRatio(-1.0d);
            FileUtils.copyInputStreamToFile(sourceInputStream, tempFile);
        } catch (IOException e) {
            log.error("excelSecurityVerification writeToTempFile error is " + e);
        }
        // Null when the file could not be created; if only the copy fails, the file is still
        // returned.
        return tempFile;
    }

    private static boolean checkExcelFile(BufferedInputStream in, String fileExt) {
        // 标记当前读取位置
        in.mark(0);
        // A stream with no zip entry is treated as a CSV or legacy XLS and scanned as a whole
        // instead of part by part.
        if (isCsvOrXls(in)) {
            return checkCsvAndXlsFile(in, fileExt);
        }

        // Each matching part is read in chunks of 5 MiB, i.e. 5,242,880 bytes.
        int byteCount = 5 * 1024 * 1024;
        try {
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (null != zipEntry) {
                String fileName = zipEntry.getName();
                // External-link parts are rejected when they declare a DDE service named cmd.
                if (!zipEntry.isDirectory() && fileName.contains("xl/externalLinks/externalLink")
                        && fileName.endsWith(".xml")) {
                    if (entryContains(zipIn, byteCount, "ddeService=\"cmd\"")) {
                        return false;
                    }
                    zipIn.closeEntry();
                } else if (!zipEntry.isDirectory() && fileName.contains("xl/worksheets/sheet")
                        && fileName.endsWith(".xml")) {
                    // Worksheet parts are rejected when a cell formula starts with HYPERLINK or is
                    // an always-recalculated IMPORTXML call.
                    if (entryContains(zipIn, byteCount, "<f>HYPERLINK", "<f ca=\"1\">IMPORTXML")) {
                        return false;
                    }
                    zipIn.closeEntry();
                }
                zipEntry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            log.error("checkExcelFile bufferedInputStream read excel error is " + e);
            // An unreadable package is accepted; the finally block still rewinds the stream.
            return true;
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is " + e);
            }
        }

        return true;
    }

    private static boolean entryContains(InputStream in, int byteCount, String... keys) throws IOException {
        // A fresh buffer of byteCount bytes is allocated on each call, i.e. once per matching
        // part.
        byte[] bufArr = new byte[byteCount];
        String tail = "";
        int readCount;
        while ((readCount = in.read(bufArr)) != -1) {
            // ISO-8859-1 maps each byte to exactly one char, so no byte sequence fails to decode
            // and ASCII keys match regardless of the file's encoding.
            String content = tail + new String(bufArr, 0, readCount, StandardCharsets.ISO_8859_1);
            for (String key : keys) {
                if (content.contains(key)) {
                    return true;
                }
            }
            // The last 64 chars are carried into the next round so a key split across two reads is
            // still found, e.g. the 16-char ddeService key cut after 10 chars is rejoined; this
            // holds while every key is at most 64 chars.
            tail = content.substring(Math.max(0, content.length() - 64));
        }
        return false;
    }

    private static boolean isCsvOrXls(BufferedInputStream in) {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(in);
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            // ZipInputStream returns null instead of throwing when the bytes do not start with a
            // zip entry header, so null marks a non-zip file.
            return nextEntry == null;
        } catch (IOException e) {
            log.warn("checkExcelFile bufferedInputStream isCsvOrXls error is " + e);
            // A read error is treated as a zip package, which sends the stream to the part-by-part
            // scan.
            return false;
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is " + e);
            }
        }
    }

    private static boolean checkCsvAndXlsFile(BufferedInputStream in, String fileExt) {
        try {
            // The whole stream is decoded as UTF-8 and searched as one string.
            String content = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            // The list always holds at least the built-in entry, so the checks below run at least
            // once; the entry itself only appears in the log.
            for (String csvFormula : getCsvFormulaList()) {
                // For XLS, any case-sensitive occurrence of cmd, _PID_HLINKS or IMPORTXML anywhere
                // in the file rejects it.
                if ("xls".equals(fileExt) && contentContainFormulaKeyForXls(content)) {
                    log.info("checkExcelFile .xls file contains csvFormula : " + csvFormula);
                    return false;
                } else if ("csv".equals(fileExt)) {
                    String[] cellValues;
                    if (content.contains(",") || content.contains("\n")) {
                        // Cells are split on commas, CR and LF without regard to quotes, e.g.
                        // a,=HYPERLINK("x") gives the cells a and =HYPERLINK("x").
                        cellValues = content.split("[,\\r\\n]");
                    } else {
                        cellValues = new String[] {content};
                    }
                    for (int i = 0; i < cellValues.length; i++) {
                        String cellValue = cellValues[i];
                        cellValue = cellValue.trim();
                        // A cell needs a formula lead character after trimming and a keyword: -5
                        // passes, while =cmd|' /C x'!A0 or @HYPERLINK(...) is rejected.
                        boolean startWithFormulaTag = cellValue.startsWith("+") || cellValue.startsWith("-")
                                || cellValue.startsWith("=") || cellValue.startsWith("@");
                        if (startWithFormulaTag && contentContainFormulaKeyForCsv(cellValue)) {
                            log.info("checkExcelFile .csv file contains csvFormula : " + cellValue);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("checkExcelFile checkCsvFile error is " + e);
            // Errors count as passing, as in the zip-based scan.
            return true;
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is " + e);
            }
        }

        return true;
    }

    private static boolean contentContainFormulaKeyForXls(String content) {
        return content.contains("cmd") || content.contains("_PID_HLINKS") || content.contains("IMPORTXML");
    }

    private static boolean contentContainFormulaKeyForCsv(String content) {
        // Upper-casing makes the CSV match case-insensitive, unlike the XLS match.
        content = content.toUpperCase();
        return content.contains("CMD") || content.contains("HYPERLINK") || content.contains("IMPORTXML");
    }

    private static List<String> getCsvFormulaList() {
        // csv.formula.list is read on each call for the tenant of the current request context.
        String csvFormulaString = SystemPropertyUtils.getProptyByTenant("csv.formula.list",
            RequestContext.get().getTenantId());
        // 在副本上追加租户配置，避免共享的静态列表随每次调用不断增长
        List<String> formulaList = new ArrayList<>(csvFormulaList);
        // A value is split only when it contains a comma; a single entry without one is not added.
        if (csvFormulaString != null && csvFormulaString.contains(",")) {
            String[] csvFormulaArray = csvFormulaString.split(",");
            formulaList.addAll(Arrays.asList(csvFormulaArray));
        }
        return formulaList;
    }

    /**
     * @return 文件安全校验返回true，不安全返回false
     */
    private static boolean checkZipFile(BufferedInputStream in, String fileName) {
        // 标记当前读取位置
        in.mark(0);
        // Totals accumulate across entries, so the ratio is checked for the archive read so far,
        // not per entry.
        long originalSize = 0;
        long compressedSize = 0;
        try {
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry zipEntry = zipIn.getNextEntry();
            while (null != zipEntry) {
                if (!zipEntry.isDirectory()) {
                    // Skipping decompresses the entry and returns its real size, which is used
                    // when the header declares a smaller or unknown (-1) size.
                    long entrySize = IOUtils.skip(zipIn, Long.MAX_VALUE);
                    originalSize += Math.max(entrySize, zipEntry.getSize());
                    compressedSize += Math.max(0L, zipEntry.getCompressedSize());
                    // Integer division: 2,100 bytes from 100 compressed gives 21 and is rejected,
                    // 2,099 gives 20 and passes; with no known compressed size, any content is
                    // rejected.
                    boolean compressedRatio = compressedSize > 0 ? (originalSize / compressedSize > 20)
                            : originalSize > 0;
                    if (compressedRatio) {
                        log.info("checkZipFile find zipboom : file originalSize is " + originalSize
                                + " , compressedSize is " + compressedSize);
                        return false;
                    }
                    zipIn.closeEntry();
                }
                zipEntry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            log.error("checkZipFile bufferedInputStream read excel error is " + e);
            // An unreadable archive passes, as in the spreadsheet scan.
            return true;
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkZipFile bufferedInputStream reset error is " + e);
            }
        }
        return true;
    }
}
