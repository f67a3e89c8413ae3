/*
 * Turns an old Barcode into a new Barcode that carries only the bind type; no style or format is
 * copied. Id, key, name, position and size come afterwards from the base class's context-aware
 * convert, which also runs the data-binding step.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.metadata.print.control.Barcode;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 条码元数据转换：旧模板的条码转为新模板的条码（码制取默认）。
 */
public class BarcodeConverter<S extends Barcode, T extends kd.bos.print.api.metedata.control.Barcode>
        extends BaseDsControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(Barcode.class, kd.bos.print.api.metedata.control.Barcode.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConvertResult<T> convert(S source) {
        // Always a fresh Barcode cast to T, which the two-argument convert then fills.
        ConvertResult<T> convertResult = new ConvertResult<>((T) new kd.bos.print.api.metedata.control.Barcode());
        convert(source, convertResult);
        return convertResult;
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        convertResult.getTarget().setBindType(source.getBindType());
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "Barcode";
    }
}
