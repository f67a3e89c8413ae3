package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputRowEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.print.core.plugin.event.ExpFileEvent;
import kd.sdk.annotation.SdkPlugin;

/**
 * 打印模板插件。Every event has an empty default, so a plug-in handles only what it needs.
 */
@SdkPlugin(name = "IPrintPlugin")
public interface IPrintPlugin {

    /**
     * 加载数据前
     */
    default void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    /**
     * 加载数据后
     */
    default void afterLoadData(AfterLoadDataEvent evt) {
    }

    /**
     * 初始化主数据访问前
     */
    default void beforeInitDataVisitor(DataVisitorEvent evt) {
    }

    /**
     * 控件输出前，表格控件为 BeforeOutputGridEvent
     */
    default void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }

    /**
     * 控件输出后，表格控件为 AfterOutputGridEvent
     */
    default void afterOutputWidget(AfterOutputWidgetEvent evt) {
    }

    /**
     * 表格行输出前
     */
    default void beforeOutputRow(BeforeOutputRowEvent evt) {
    }

    /**
     * 表格行输出后
     */
    default void afterOutputRow(AfterOutputRowEvent evt) {
    }

    /**
     * 输出文件前
     */
    default void beforeExpFile(ExpFileEvent evt) {
    }

    /**
     * 输出结束
     */
    default void endOutput(EndExportEvent evt) {
    }
}
