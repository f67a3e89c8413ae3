/*
 * Default page handling: each page is wrapped in its own PaperPainter with the given paper info
 * and queued on the render captain at once. endProcess does nothing here; subclasses that hold
 * pages back override it to queue what remains.
 */
package kd.bos.print.core.execute.compute;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.execute.render.painter.pwpainer.PaperPainter;
import kd.bos.print.core.model.widget.PWPage;

public class PaperProcess {
    protected static Log log = LogFactory.getLog(PaperProcess.class);

    public void addPage(RenderCaptain renderCaptain, PWPage pwPage, PaintPaperInfo paperInfo) throws InterruptedException {
        PaperPainter paperPainter = new PaperPainter(paperInfo);
        paperPainter.addPaintObj(pwPage);
        renderCaptain.put(paperPainter);
    }

    public void endProcess(RenderCaptain renderCaptain) throws InterruptedException {

    }
}
