/*
 * Carries the inputs of one field conversion: the data-package key, the property with its value,
 * and the current, header and parent data objects around the field. It is a plain mutable holder
 * with no checks. Any field left unset reads as null.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.service.dataprovider.PropertyObject;

/**
 * 属性转换参数：要转换的字段及其所在的数据对象（当前行、表头、父分录行）。
 */
public class ConvertParam {

    /**
     * 字段key（数据包中的key）
     */
    private String fieldKey;

    /**
     * 字段所在的数据对象（表头、分录行或子分录行）
     */
    private DynamicObject curObj;

    /**
     * 表头数据对象
     */
    private DynamicObject headerObj;

    /**
     * 父数据对象：子分录行的父为分录行，其余为表头
     */
    private DynamicObject parentObj;

    /**
     * 字段属性及值
     */
    private PropertyObject propObject;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public DynamicObject getCurObj() {
        return curObj;
    }

    public void setCurObj(DynamicObject curObj) {
        this.curObj = curObj;
    }

    public DynamicObject getHeaderObj() {
        return headerObj;
    }

    public void setHeaderObj(DynamicObject headerObj) {
        this.headerObj = headerObj;
    }

    /**
     * For a header field, curObj, headerObj and parentObj can all refer to the header. Only a
     * subentry row has a parent distinct from the header.
     */
    public DynamicObject getParentObj() {
        return parentObj;
    }

    public void setParentObj(DynamicObject parentObj) {
        this.parentObj = parentObj;
    }

    public PropertyObject getPropObject() {
        return propObject;
    }

    public void setPropObject(PropertyObject propObject) {
        this.propObject = propObject;
    }
}
