package com.dornemex.bos.ctrl.common;

/**
 * 模板参数的数据类型
 */
public enum DataType {

    /**
     * 布尔
     */
    BOOLEAN,

    /**
     * 字符串
     */
    STRING
}
