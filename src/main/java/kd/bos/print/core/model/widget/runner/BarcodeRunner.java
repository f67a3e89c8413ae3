/*
 * Builds a barcode widget's output as a MapField config. It fires the before-output event, then
 * copies any map value's entries or a text value into the config. The text comes from a
 * plugin-supplied value or from the widget's data source. It then normalises the type name,
 * defaults showText, and caches and ends output. A hidden widget skips the config and caching but
 * still ends output.
 */
package kd.bos.print.core.model.widget.runner;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.MapField;
import kd.bos.print.core.execute.R1PrintEngine;
import kd.bos.print.core.model.widget.barcode.PWBarcode;

/**
 * 条码、二维码控件的执行器：输出值为条码设置的 MapField，"barcode" 为要编码的文本，
 * "barcodeType" 为 zxing 的码制名(二维码 QR_CODE 由二维码画板画，其余按 Code 128 画)，
 * "showText" 为是否在条码下显示文本。
 */
public class BarcodeRunner extends AbstractRunner<PWBarcode> {

    private static final String SYSTEM_DS = "$DsKey=[System]";

    private static final String DEFAULT_TYPE = BarcodeFormat.CODE_128.name();

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        PWBarcode barcode = getOutputWidget();
        // The design value is captured before the event so that a plugin's replacement can be
        // detected by reference.
        Field designValue = barcode.getOutputValue();
        fireBeforeOutputWidget(barcode);
        if (barcode.isHide()) {
            endOutput(barcode);
            return;
        }
        Field value = barcode.getOutputValue();
        // This is an identity comparison: a plugin that edits the existing field in place does not
        // count as a plugin value, and the text is then read from data.
        boolean pluginValue = value != null && value != designValue;
        Map<String, Object> config = new HashMap<>();
        if (value instanceof MapField && value.getValue() != null) {
            for (Object entry : ((Map<?, ?>) value.getValue()).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                config.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value != null && value.getShowValue() != null) {
            // A non-map value that has a show value becomes the text to encode.
            config.put("barcode", value.toString());
        }
        // 插件给出的值优先，否则按数据取值
        String text = pluginValue ? textOf(config) : getText(barcode, config);
        config.put("barcode", text);
        // A plugin's barcodeType wins only together with a plugin value; otherwise the widget's
        // setting is used.
        Object type = pluginValue && config.get("barcodeType") != null ? config.get("barcodeType")
                : barcode.getBarcodeType();
        config.put("barcodeType", barcodeType(type == null ? null : type.toString()));
        // A showText already in the map is kept; the widget setting is only the fallback.
        config.putIfAbsent("showText", barcode.isShowText());
        barcode.setOutputValue(new MapField(config));
        cacheOutput(barcode);
        endOutput(barcode);
    }

    /**
     * 要编码的文本：绑定字段的值、系统数据源的表达式结果，或设计时的文本
     */
    private String getText(PWBarcode barcode, Map<String, Object> config) {
        String ds = barcode.getDatasource();
        if (StringUtils.isBlank(ds)) {
            return textOf(config);
        }
        if (SYSTEM_DS.equals(ds)) {
            // For the system data source, the bind field is run as a formula; a null result
            // encodes as an empty string.
            Object result = R1PrintEngine.runFormula(helper, barcode, barcode.getBindField());
            return result == null ? "" : result.toString();
        }
        Field value = getDataHelper(helper, ds).getFieldValue(ds, barcode.getBindField());
        // A missing field or one without a show value yields empty text rather than an error.
        if (value == null || value.getShowValue() == null) {
            return "";
        }
        return value.toString();
    }

    private static String textOf(Map<String, Object> config) {
        Object text = config.get("barcode");
        return text == null ? "" : text.toString();
    }

    /**
     * 码制：控件设置的 zxing 码制名，无法识别时为 CODE_128
     */
    private static String barcodeType(String type) {
        if (StringUtils.isNotBlank(type)) {
            try {
                // For example, " qr_code " becomes QR_CODE, while an unknown name such as "abc"
                // falls back to CODE_128.
                return BarcodeFormat.valueOf(type.trim().toUpperCase()).name();
            } catch (IllegalArgumentException e) {
                return DEFAULT_TYPE;
            }
        }
        return DEFAULT_TYPE;
    }
}
