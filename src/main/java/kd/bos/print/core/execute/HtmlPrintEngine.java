/*
 * Passes all models to a single PDF execute engine; a null or empty list skips the engine and
 * returns the task id already held by the current execute context.
 */
package kd.bos.print.core.execute;

import java.util.List;

import kd.bos.print.core.ExecuteContext;

/**
 * 含富文本控件的模型的打印。富文本由其执行器(RichTextRunner)按控件宽度排成 PDF，
 * 画板(RichTextPainter)把排好的 PDF 页复制到纸张上，所以这些模型走边计算边渲染的流程，
 * 输出为 PDF；结果与其它模型一样记在当前任务下。
 */
public class HtmlPrintEngine {

    /**
     * 打印各模型，返回任务 id
     */
    public String execute(List<RuntimeModel> runModelList) {
        if (runModelList == null || runModelList.isEmpty()) {
            return ExecuteContext.get().getTaskId();
        }
        return new ExecuteEngine("pdf").execute(runModelList);
    }
}
