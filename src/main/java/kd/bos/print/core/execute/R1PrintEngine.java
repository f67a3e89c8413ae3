package kd.bos.print.core.execute;

import java.util.Date;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.service.InteTimeZone;

/**
 * 打印引擎公用入口
 */
public class R1PrintEngine {

    private R1PrintEngine() {
    }

    /**
     * 计算系统数据源的绑定表达式，如 "=now()"、"=getPageNumber()"
     * <p>
     * Only an expression that starts with "=" or "$" is evaluated, by the helper and without that
     * prefix; anything else, or null, gives null. A date result is turned into text in the
     * system time zone.
     */
    public static Object runFormula(IWidgetExecuteHelper helper, IPrintWidget widget, String expression) {
        if (expression == null || !(expression.startsWith("=") || expression.startsWith("$"))) {
            return null;
        }
        Object result = helper.runFormula(widget, expression.substring(1));
        if (result instanceof Date) {
            return InteTimeZone.getSysTimeZone().format((Date) result);
        }
        return result;
    }
}
