package kd.bos.print.core.model.widget.runner;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.IPrintWidget;

/**
 * 控件执行器：按数据把设计控件输出为打印控件
 */
public interface IRunner {

    /**
     * 绑定要输出的控件。执行器按类型缓存复用，每次取用时重新绑定。
     */
    void setWidget(IPrintWidget widget);

    /**
     * 相对布局上下文：记录位置、缓存输出页
     */
    void setRelativeContext(RelativeContext relativeContext);

    /**
     * 执行输出
     */
    void execute(IWidgetExecuteHelper helper);
}
