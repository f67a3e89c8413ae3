/*
 * Image control bound through BaseDsControl, with a display mode and a border stored per language.
 * Implementing IBorderSupport lets it be handled like RichText wherever borders are read or set.
 */
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.support.IBorderSupport;

// 图片
public class Image extends BaseDsControl implements IBorderSupport {

    private String displayMode;// 显示方式
    private LocaleValue<Border> border;// 边框
    private String borderType;// 边框类型

    public String getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public LocaleValue<Border> getBorder() {
        return border;
    }

    @Override
    public void setBorder(LocaleValue<Border> border) {
        this.border = border;
    }

    @Override
    public String getBorderType() {
        return borderType;
    }

    @Override
    public void setBorderType(String borderType) {
        this.borderType = borderType;
    }
}
