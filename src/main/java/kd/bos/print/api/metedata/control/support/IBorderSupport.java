/*
 * Lets Image and RichText be handled alike for a per-language border and a border type.
 */
package kd.bos.print.api.metedata.control.support;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;

// 支持边框的控件
public interface IBorderSupport {

    LocaleValue<Border> getBorder();

    void setBorder(LocaleValue<Border> border);

    String getBorderType();

    void setBorderType(String borderType);
}
