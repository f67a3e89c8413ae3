package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 控件输出后事件：控件已按数据输出，插件可以替换其输出值
 *
 * @param <T>
 */
@SdkPublic
public class AfterOutputWidgetEvent<T extends AbstractPrintWidget> implements Serializable {

    /**
     * The widget as output.
     */
    @SdkInternal
    protected T widget;

    /**
     * Null unless a plug-in sets a new output value.
     */
    private Field modifyValue;

    @SdkInternal
    public AfterOutputWidgetEvent(T widget) {
        this.widget = widget;
    }

    /**
     * 获取控件key
     */
    public String getWidgetKey() {
        return widget.getKey();
    }

    /**
     * 修改输出值。A TextField on a text widget becomes its output text.
     *
     * @param field 输出值
     */
    public void setOutputValue(Field field) {
        this.modifyValue = field;
    }

    /**
     * 插件修改后的输出值，未修改时为null
     */
    public Field getModifyValue() {
        return modifyValue;
    }
}
