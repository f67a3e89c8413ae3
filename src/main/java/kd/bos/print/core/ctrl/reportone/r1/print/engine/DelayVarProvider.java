/*
 * Defers system variables whose value is known only after a whole bill has been paged. Expression
 * evaluation calls getVarSign, which hands back a fixed marker to write into a text widget's
 * output and records that widget under the variable name. Once the value is known, fillValue
 * replaces the marker in every recorded widget and then forgets them, so it has to run after the
 * output text holds the marker. isBindDelayVar lets layout code find widgets bound to such
 * variables.
 */
package kd.bos.print.core.ctrl.reportone.r1.print.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.model.IBindFieldSupport;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;
import kd.bos.print.core.model.widget.IPrintWidget;

/**
 * 延迟变量：值要等整张单据排完页才知道的系统变量，如总页数 pageTotal
 * (节约纸张时页码 pageNumber 也要到拼页后才知道)。
 * <p>
 * 计算表达式时先用 getVarSign 得到一个占位符写进控件的输出文本，并记下该控件；
 * 值知道后 fillValue 把记下的控件输出文本里的占位符换成值。
 */
public class DelayVarProvider {

    public static final String PAGE_TOTAL = "pageTotal";

    public static final String PAGE_NUMBER = "pageNumber";

    /**
     * The datasource text a widget must carry for its bind field to count as a system expression.
     */
    private static final String SYSTEM_DS = "$DsKey=[System]";

    /**
     * 变量名 -> 输出文本中含该变量占位符、等待填值的控件。
     */
    private final Map<String, List<IPrintWidget>> waitingWidgets = new HashMap<>();

    /**
     * 变量在输出文本中的占位符，如 pageTotal 为 "#{$pageTotal$}#"。
     */
    public static String makeVarSign(String varName) {
        // Wrapping the name in "#{$" and "$}#" keeps markers distinct per variable, so the replace
        // in fillValue for pageTotal leaves a pageNumber marker alone.
        return "#{$" + varName + "$}#";
    }

    /**
     * 控件绑定的是系统数据源，且表达式用到延迟变量：总页数 getPageTotal()，
     * 以及节约纸张时的页码 getPageNumber()。这种控件的文本不能按字符拆分到几页。
     */
    public static boolean isBindDelayVar(IPrintWidget widget) {
        if (!(widget instanceof IBindFieldSupport)) {
            return false;
        }
        IBindFieldSupport bind = (IBindFieldSupport) widget;
        String bindField = bind.getBindField();
        // Any other datasource, or no bind field at all, means the widget is not a
        // delayed-variable binding.
        if (!SYSTEM_DS.equals(bind.getDatasource()) || bindField == null) {
            return false;
        }
        if (bindField.contains("getPageTotal()")) {
            return true;
        }
        // A page number only counts as delayed when pages are combined; otherwise it is known
        // during paging and the widget can be split like any other.
        return bindField.contains("getPageNumber()") && isEconomizePaper();
    }

    /**
     * 节约纸张(横向或纵向拼页)时页码要到拼页后才知道。
     */
    public static boolean isEconomizePaper() {
        ExecuteContext context = ExecuteContext.get();
        return context != null && (context.isHorEconomizePaper() || context.isVerEconomizePaper());
    }

    /**
     * 取变量的占位符，并记下 widget 等待 fillValue 填值。widget 为 null 时只返回占位符。
     */
    public String getVarSign(String varName, IPrintWidget widget) {
        if (widget != null) {
            // A widget is listed once per variable even if its expression uses the variable
            // several times; one replace later fixes every marker in its text.
            List<IPrintWidget> widgets = waitingWidgets.computeIfAbsent(varName, k -> new ArrayList<>());
            if (!widgets.contains(widget)) {
                widgets.add(widget);
            }
        }
        return makeVarSign(varName);
    }

    /**
     * 变量值已知：把记下的控件输出文本中该变量的占位符换成 value 的文本，然后不再记着这些控件。
     */
    public void fillValue(String varName, Field value) {
        // The list is removed before filling, so a second fillValue for the same name finds
        // nothing and returns.
        List<IPrintWidget> widgets = waitingWidgets.remove(varName);
        if (widgets == null) {
            return;
        }
        String sign = makeVarSign(varName);
        // A null field or a field with a null value gives empty text, so the marker disappears
        // instead of printing "null".
        String text = value == null || value.getValue() == null ? "" : value.toString();
        for (IPrintWidget widget : widgets) {
            // Only text widgets have output text to patch; recorded widgets of other kinds are
            // dropped unchanged.
            if (widget instanceof AbstractPrintWidgetText) {
                AbstractPrintWidgetText textWidget = (AbstractPrintWidgetText) widget;
                String outputText = textWidget.getOutputText();
                if (outputText != null && outputText.contains(sign)) {
                    textWidget.setOutputText(outputText.replace(sign, text));
                }
            }
        }
    }

    /**
     * 不再等待任何变量。
     */
    public void clear() {
        // Markers already written into output text stay there; only the records of waiting widgets
        // are dropped.
        waitingWidgets.clear();
    }
}
