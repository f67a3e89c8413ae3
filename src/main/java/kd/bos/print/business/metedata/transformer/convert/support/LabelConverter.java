/*
 * Maps an old Label control to a new Text control through the shared AbstractTextConverter logic.
 * newTarget supplies the fresh Text instance that the inherited conversion works on.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.print.api.metedata.control.Text;

/**
 * 标签元数据转换：旧模板的标签转为新模板的文本。
 */
public class LabelConverter<S extends kd.bos.metadata.print.control.Label, T extends Text> extends AbstractTextConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(kd.bos.metadata.print.control.Label.class, Text.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T newTarget() {
        return (T) new Text();
    }
}
