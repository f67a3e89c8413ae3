/*
 * Turns an old Amount into a new Text by running the shared text conversion and then applying the
 * format again with number set. The second pass makes an empty format become Number with precision
 * 2. Other formats end as the first pass left them, since both passes reach the same result for
 * them.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.metadata.print.control.Amount;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 金额元数据转换：旧模板的金额转为数值格式的文本（没有格式时两位小数）。
 */
public class AmountConverter<S extends Amount, T extends Text> extends AbstractTextConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(Amount.class, Text.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T newTarget() {
        return (T) new Text();
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        super.convert(source, convertResult);
        applyFormat(source.getFormat(), convertResult.getTarget(), true);
        return convertResult;
    }
}
