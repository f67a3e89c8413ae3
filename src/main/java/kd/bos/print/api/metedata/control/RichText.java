package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.support.IBorderSupport;

// 富文本: prints the HTML of the bound field, or (unbound) its bind text
public class RichText extends BaseDsControl implements IBorderSupport {

    private LocaleValue<Border> border;// 边框
    private String borderType;// 边框类型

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
