/*
 * Page computing for jobs whose pages show a total page count. It renders through a
 * DiskRenderCaptain, and while importing each model's pages it gathers page-number widgets into
 * one map that is handed to the captain's page-number record after the loop. For each model it
 * builds a paper process, forces a 15000 height on dynamic paper before importing, records total
 * widgets using that model's margins and paper size, and then computes the model. Any throwable
 * marks the compute step failed and is rethrown wrapped in a RuntimeException.
 */
package kd.bos.print.core.execute.compute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.execute.render.DiskRenderCaptain;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PageNumUtil;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PageNumWidget;
import kd.bos.print.core.model.widget.PWPage;

public class DiskPageCompute extends PrintPageCompute {
    private static Log log = LogFactory.getLog(DiskPageCompute.class);

    public DiskPageCompute(List<RuntimeModel> runModelList) {
        super(runModelList);
    }

    @Override
    protected RenderCaptain createPainterCaptain() {
        return new DiskRenderCaptain(getExecuteLife());
    }

    @Override
    protected void compute() throws Exception {
        try {
            Map<String, PageNumWidget> pageNumWidgets = new HashMap<>();
            for (RuntimeModel runtimeModel : runModelList) {
                // A stop request skips the remaining models, but the map is still recorded and
                // endProcess still runs once a model has been handled.
                if (executeLife.isStop()) {
                    log.info("外部强制终止，计算线程将停止运行。");
                    break;
                }
                R1PrintInfo r1PrintInfo = runtimeModel.getReportModel().getR1PrintInfo();
                // paperProcess is replaced for every model, so the endProcess call below reaches
                // only the process of the last model handled.
                paperProcess = createPaperProcess(r1PrintInfo);
                if (r1PrintInfo.isDynamicPaper()) {
                    // The height is set before importPage, so the import sees 15000 instead of the
                    // designed paper height.
                    r1PrintInfo.setPaperHeight(15000);
                }

                List<PWPage> pwPages = importPage(runtimeModel);
                PageNumUtil.recoreTotalWidget(pwPages, r1PrintInfo.getMarginLeft(), r1PrintInfo.getMarginTop(), r1PrintInfo.getPaperSize().width, r1PrintInfo.getPaperSize().height, pageNumWidgets);

                PaintPaperInfo paperInfo = getPaperInfo(runtimeModel);
                compute(runtimeModel, paperInfo);
            }
            // 记录页码类型组件的id
            ((DiskRenderCaptain) renderCaptain).getPageNumRecord().setPageNumWidgetMap(pageNumWidgets);
            if (paperProcess != null) {
                paperProcess.endProcess(renderCaptain);
            }
        } catch (Throwable throwable) {
            log.error("计算线程异常", throwable);
            executeLife.setComputeErr();
            throw new RuntimeException(throwable);
        }
    }
}
