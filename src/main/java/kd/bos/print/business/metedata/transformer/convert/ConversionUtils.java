/*
 * Stateless static helpers used while converting controls: a JSON shape check, LocaleString to
 * LocaleValue conversion, parsing length text into millimetres, and ordering controls by index.
 * The language-dependent step reads the request language through currentLang, which falls back to
 * zh_CN when there is no context or no language.
 */
package kd.bos.print.business.metedata.transformer.convert;

import com.alibaba.fastjson.JSON;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.LocaleValue;

/**
 * 模板转换的工具：旧模板的多语言文本、长度（如 "12.5mm"）到新模板的值。
 */
public final class ConversionUtils {

    /**
     * The whole text must be one number (optional minus, optional fraction, or a leading-dot
     * fraction such as .5) plus an optional unit of letters or %, with spaces allowed around them.
     * Exponents and thousands separators do not match.
     */
    private static final Pattern NUMBER_UNIT = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?|-?\\.\\d+)\\s*([a-zA-Z%]*)\\s*$");

    private ConversionUtils() {
    }

    /**
     * 是否 JSON 对象或数组的文本。
     */
    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        // Only trimmed text starting with { or [ is parsed, so JSON scalars such as 12 or true
        // count as invalid.
        if (!(t.startsWith("{") || t.startsWith("["))) {
            return false;
        }
        try {
            JSON.parse(t);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * 多语言文本转为新模板的多语言值：对所有语言通用的文本记在当前语言下（该语言已有文本时不覆盖）。
     *
     * @return 文本为 null 时为 null
     */
    public static LocaleValue<String> getNameByLocaleString(LocaleString localeString) {
        if (localeString == null) {
            return null;
        }
        LocaleValue<String> value = new LocaleValue<>();
        String general = null;
        for (Map.Entry<String, String> e : localeString.entrySet()) {
            if (LocaleString.GLANG.equals(e.getKey())) {
                general = e.getValue();
            } else {
                value.put(e.getKey(), e.getValue());
            }
        }
        // The general text is added last with putIfAbsent, so an explicit entry for the current
        // language wins regardless of map order.
        if (general != null) {
            value.putIfAbsent(currentLang(), general);
        }
        return value;
    }

    /**
     * 长度文本（当前语言的）转为毫米，见 {@link #getNumByString(String)}。
     */
    public static Float getNumByLocaleString(LocaleString localeString) {
        return getNumByString(localeString == null ? null : localeString.getLocaleValue());
    }

    /**
     * 长度文本转为毫米：不带单位或 mm 为毫米，另有 cm、in、pt、px（96 dpi）；空或无法识别为 0。
     */
    public static Float getNumByString(String text) {
        if (text == null) {
            return 0f;
        }
        Matcher matcher = NUMBER_UNIT.matcher(text);
        if (!matcher.matches()) {
            return 0f;
        }
        // Examples: " 12.5 CM " gives 125, because the unit is lowercased. "72pt" gives 25.4 and
        // "96px" gives 25.4. An unknown unit such as % or em returns the bare number.
        float value = Float.parseFloat(matcher.group(1));
        String unit = matcher.group(2).toLowerCase(Locale.ENGLISH);
        switch (unit) {
            case "cm":
                return value * 10f;
            case "in":
                return value * 25.4f;
            case "pt":
                return value * 25.4f / 72f;
            case "px":
                return value * 25.4f / 96f;
            default:
                return value;
        }
    }

    /**
     * 按控件在容器中的序号排序。
     */
    public static void sortControls(List<? extends BaseControl> controls) {
        // Sorts in place, so the list must be mutable. Controls with equal indexes keep their
        // relative order because List.sort is stable.
        controls.sort(Comparator.comparingInt(BaseControl::getIndex));
    }

    private static String currentLang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
    }
}
