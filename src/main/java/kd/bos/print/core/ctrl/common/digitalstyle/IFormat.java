package kd.bos.print.core.ctrl.common.digitalstyle;

import com.dornemex.bos.ctrl.common.variant.Variant;

/**
 * 一种显示格式，由 Formats.getFormat 按格式串取得。
 */
public interface IFormat {

    /**
     * 格式串。
     */
    String getPattern();

    /**
     * 按格式把值转成显示文本；值与格式不匹配时给出原值的文本。
     */
    FormatResult format(Variant value);
}
