/*
 * Builds each PDF in memory and, in endOne, passes the finished bytes to the attach service's
 * savePrtFile, keeping the returned path in the attachment entry.
 */
package kd.bos.print.core.execute.render.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.service.PrtAttach;

public class PdfPrtExport extends AbstractPrtExport {

    @Override
    protected OutputStream createOs() {
        // A fresh buffer per begin keeps each file's bytes separate.
        return new ByteArrayOutputStream();
    }

    @Override
    public void endOne() {
        try {
            if (document == null) {
                return;
            }
            String fileName = getFileName();
            document.addTitle(fileName);
            document.close();
            os.flush();

            // 构建附件并保存文件
            PrtAttach.AttachDetail attachDetail = new PrtAttach.AttachDetail();
            attachDetail.setFileName(fileName);
            attachDetail.setSource("B");
            attachDetail.setSeq(pdfIndex);
            // The bytes are read after close and flush, so the buffer holds the complete PDF; the
            // path returned by the service becomes the attachment's file path.
            String filePath = ExecuteService.getAttachService()
                            .savePrtFile(attachDetail.getFileName(), ((ByteArrayOutputStream)os).toByteArray());
            attachDetail.setFilePath(filePath);

            attachList.add(attachDetail);

            os.close();
            // Clearing document makes the next export open a new file.
            document = null;
        } catch (IOException e) {
            log.error(e);
        }
    }
}
