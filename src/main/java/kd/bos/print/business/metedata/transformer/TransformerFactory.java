/*
 * Returns a new MetaTransformer on every call and keeps no state between calls.
 */
package kd.bos.print.business.metedata.transformer;

/**
 * 模板转换器的工厂：旧格式打印模板到新格式打印模板的转换器。
 */
public class TransformerFactory {

    public Transformer newTransformer() throws InstantiationException, IllegalAccessException {
        return new MetaTransformer();
    }
}
