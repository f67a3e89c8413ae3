/*
 * Carries one template element's output through a plugin event: the element key, its bound source,
 * field and data row are fixed, while the output value can be read and replaced.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 打印元素输出事件参数：输出前插件可改输出值，输出后可读到最终输出的文本。
 */
public class OutputElementArgs {

    private final String elementKey;

    private final String dataSourceName;

    private final String fieldKey;

    private final DynamicObject dataEntity;

    /**
     * The only mutable field; whatever a plugin sets here, of any type, is what getOutputValue
     * returns afterwards.
     */
    private Object outputValue;

    /**
     * Note the parameter order: outputValue comes before dataEntity.
     */
    public OutputElementArgs(String elementKey, String dataSourceName, String fieldKey, Object outputValue,
            DynamicObject dataEntity) {
        this.elementKey = elementKey;
        this.dataSourceName = dataSourceName;
        this.fieldKey = fieldKey;
        this.outputValue = outputValue;
        this.dataEntity = dataEntity;
    }

    /**
     * 模板元素标识
     */
    public String getElementKey() {
        return elementKey;
    }

    /**
     * 元素绑定的数据源，未绑定时为空
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * 元素绑定的字段，未绑定时为空
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * 元素取值的数据行（单据或分录行），未绑定时为空
     */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(Object outputValue) {
        this.outputValue = outputValue;
    }
}
