package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.AbstractPrintWidgetField;
import kd.bos.print.core.model.widget.StyleKey;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 设置打印输出前事件，可以修改./{@link AbstractPrintWidget}默认属性
 *
 * @param <T>
 */
@SdkPublic
public class BeforeOutputWidgetEvent<T extends AbstractPrintWidget> implements Serializable {


    /**
     * The event keeps the widget it was given, and every setter below writes straight to it, so
     * changes show up in the output.
     */
    @SdkInternal
    protected T widget;

    @SdkInternal
    public BeforeOutputWidgetEvent(T widget) {
        this.widget = widget;
    }

    /*****************************API*****************************/

    /**
     * 获取控件key
     *
     * @return
     */
    public String getWidgetKey() {
        return widget.getKey();
    }

    /**
     * Defaults to true, so formatting stays on unless a plugin calls setNeedFormat(false).
     */
    private boolean needFormat = true;

    /**
     * 设置字段样式
     * ./{@link StyleKey}
     *
     * @param styleKey
     * @param value
     */
    public void setStyle(StyleKey styleKey, Object value) {
        // The key string of styleKey becomes the widget property name, so styleKey must not be
        // null.
        widget.setProperty(styleKey.getKey(), value);
    }

    /**
     * 设置是否隐藏
     *
     * @param isHidden true:隐藏 false:显示
     */
    public void setHidden(boolean isHidden) {
        widget.setHide(isHidden);
    }

    /**
     * 是否隐藏
     *
     * @return true:隐藏 false:显示
     */
    public boolean isHidden() {
        return widget.isHide();
    }

    /**
     * 设置渲染值
     *
     * @param field 输出值
     */
    public void setOutputValue(Field field) {
        widget.setOutputValue(field);
    }

    /**
     * 设置绑定字段,widget必须为./{@link AbstractPrintWidgetField}
     *
     * @param dataSource   数据源
     * @param bindProperty 绑定字段
     */
    public void bindField(String dataSource, String bindProperty) {
        // Widgets that are not AbstractPrintWidgetField are left unchanged and nothing is thrown.
        if (widget instanceof AbstractPrintWidgetField) {
            AbstractPrintWidgetField widgetField = (AbstractPrintWidgetField) widget;
            widgetField.setDatasource(dataSource);
            widgetField.setBindField(bindProperty);
        }
    }

    /**
     * 是否需要对该widget的值进行格式化
     *
     * @return true:需要  false:不需要
     */
    public boolean isNeedFormat() {
        return needFormat;
    }

    /**
     * 是否需要对该widget的值进行格式化
     *
     * @param needFormat true:需要  false:不需要
     */
    public void setNeedFormat(boolean needFormat) {
        this.needFormat = needFormat;
    }

}
