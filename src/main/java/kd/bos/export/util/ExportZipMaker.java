/*
 * Downloads each listed export file through the writer, streams them into a zip in a temp file,
 * uploads the zip and returns its address. The temp file is removed on every path out.
 */
package kd.bos.export.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.mvc.export.ExcelWriter;

/**
 * 把已上传的多个引出文件打成一个 zip 上传：文件依次命名为 "文件名_1.xlsx"、"文件名_2.xlsx"……
 */
public class ExportZipMaker {

    private static final String BOS_EXPORT = "bos-export";

    /**
     * Only the static method is used.
     */
    private ExportZipMaker() {
    }

    /** 返回 zip 的地址；各文件由 writer 从文件服务读出，zip 也由它上传 */
    public static String createZip(ExcelWriter writer, IDataEntityType entityType, List<ExportFileInfo> fileList,
        String fileName) {
        File temp = null;
        try {
            temp = File.createTempFile("export", ".zip");
            // Both streams close before the temp file is reopened for upload, so the zip's central
            // directory is written first.
            try (OutputStream out = new FileOutputStream(temp); ZipOutputStream zip = new ZipOutputStream(out)) {
                int i = 1;
                for (ExportFileInfo fileInfo : fileList) {
                    // Entries are numbered from 1 in list order; three files with fileName
                    // "orders" give orders_1.xlsx to orders_3.xlsx.
                    zip.putNextEntry(new ZipEntry(fileName + "_" + i++ + ".xlsx"));
                    try (InputStream in = writer.download(fileInfo.getUrl())) {
                        IOUtils.copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
            try (InputStream in = new FileInputStream(temp)) {
                return writer.upload(entityType, fileName + ".zip", in);
            }
        } catch (IOException e) {
            // Each IOException raised in the try block becomes a KDException with a localized
            // message holding the cause's text.
            throw new KDException(e, new ErrorCode("bos.export", String.format(
                ResManager.loadKDString("生成引出文件失败：%s", "ExportDataTask_7", BOS_EXPORT), e.getMessage())));
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp.toPath());
                } catch (IOException e) {
                    // If deletion fails, the file is left to be removed when the JVM exits.
                    temp.deleteOnExit();
                }
            }
        }
    }
}
