/*
 * Gives each thread one lazily created factory. The factory creates its exporter on the first
 * request and reuses it after that, so every painter on the same thread shares one exporter.
 */
package kd.bos.print.core.execute;

import kd.bos.print.core.execute.exporter.R1PrintW2VExporter;
import kd.bos.util.ThreadLocals;

/**
 * 执行期工作对象的工厂，每个线程一份(画板在消费线程上取用)。
 */
public class ExecuteWorkFactory {

    private static ThreadLocal<ExecuteWorkFactory> current = ThreadLocals.create();

    private R1PrintW2VExporter w2vExporter;

    public static ExecuteWorkFactory get() {
        ExecuteWorkFactory factory = current.get();
        if (factory == null) {
            factory = new ExecuteWorkFactory();
            current.set(factory);
        }
        return factory;
    }

    /**
     * 输出控件转视图画板的导出器
     */
    public R1PrintW2VExporter getW2VExporter() {
        if (w2vExporter == null) {
            w2vExporter = new R1PrintW2VExporter();
        }
        return w2vExporter;
    }
}
