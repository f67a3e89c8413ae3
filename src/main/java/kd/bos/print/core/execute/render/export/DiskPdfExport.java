/*
 * Stores each PDF on local disk in a temp folder named after the task id from ExecuteContext, one
 * file per pdfIndex, and records that path in the attachment entry. createOs opens the file stream
 * at each begin and endOne closes it.
 */
package kd.bos.print.core.execute.render.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kd.bos.print.core.ExecuteContext;
import com.dornemex.bos.ctrl.common.util.FileUtil;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.render.painter.pwpainer.PaperPainter;
import kd.bos.print.core.service.PrtAttach;

public class DiskPdfExport extends AbstractPrtExport<PaperPainter> {
    private String path = null;

    /**
     * 创建输出流，并赋值给this.os
     */
    @Override
    protected OutputStream createOs() {
        // The path is rebuilt at every createOs call, e.g. task id T with pdfIndex 2 gives
        // temp/T/2.pdf under the file system root.
        path = File.separator + "temp" + File.separator + ExecuteContext.get().getTaskId();
        // 创建文件夹路径
        try {
            FileUtil.createFolder(path);
            path = path + File.separator + pdfIndex + ".pdf";
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            // A path that cannot be opened for writing becomes a PrintException with code "-1".
            throw new PrintException("-1", e);
        }
    }

    @Override
    public void export(PaperPainter painter) {
        super.export(painter);
    }

    @Override
    public void endOne() {
        try {
            if (document == null) {
                // No open document means nothing to finish, so endOne does nothing, e.g. when end
                // follows an earlier endOne.
                return;
            }
            // getFileName may fire the plugin rename event; the resulting name serves as both the
            // PDF title and the attachment name.
            String fileName = getFileName();
            document.addTitle(fileName);
            document.close();
            os.flush();

            //构建附件
            PrtAttach.AttachDetail attachDetail = new PrtAttach.AttachDetail();
            attachDetail.setFileName(fileName);
            attachDetail.setSource("B");
            attachDetail.setSeq(pdfIndex);
            // The attachment points at the local file written above rather than at a stored copy.
            attachDetail.setFilePath(path);
            attachList.add(attachDetail);

            os.close();
            // Clearing document makes the next export open a new file.
            document = null;
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public void end() {
        super.end();
    }
}
