package kd.bos.print.core.ctrl.reportone.r1.print.engine;

import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.model.widget.IPrintWidget;

/**
 * 控件执行(runner)时可用的服务：取数据、计算系统数据源的表达式、延迟变量(如总页数)。
 */
public interface IWidgetExecuteHelper {

    /**
     * 取数据的入口。
     */
    IDataHelper getDataHelper();

    /**
     * 计算表达式(不带前缀 "=" 或 "$")，如 "now()"、"getPageNumber()"。widget 为表达式所在的控件。
     */
    Object runFormula(IPrintWidget widget, String expression);

    /**
     * 本次执行的延迟变量，值要到整张单据的页面都排完才知道。
     */
    DelayVarProvider getDelayVarProvider();

    /**
     * 按数据源取当前行的值。
     */
    interface IDataHelper {

        /**
         * 数据源 ds 当前行字段 field 的值；取不到时为 null 或空值字段。
         */
        Field getFieldValue(String ds, String field);

        /**
         * 按图片地址取图片数据；取不到时为 null。
         */
        byte[] getImageByte(String url);

        /**
         * 数据源 ds 的数据访问：表单的，或其分录("formId.entry")所属表单的；数据源未用到时为 null。
         */
        R1PDataVisitor getDataVisitor(String ds);
    }
}
