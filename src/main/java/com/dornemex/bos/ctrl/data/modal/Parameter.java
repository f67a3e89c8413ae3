/*
 * Describes a print-template parameter as a definition object that also carries a data type, a
 * nullability flag and a default value. The shared constants are built when the class loads. Each
 * constant's alias is resolved through ResManager under the bos-print-engine resource group and
 * stored for the default locale. Equality and hash codes go by name alone, so parameters with the
 * same name but different data types compare equal.
 */
package com.dornemex.bos.ctrl.data.modal;

import com.dornemex.bos.ctrl.common.DataType;
import com.dornemex.bos.ctrl.common.util.ObjectUtil;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定义打印模板用参数
 */
public class Parameter extends DefObj {

    private static final String BOS_PRINT_ENGINE = "bos-print-engine";

    public static final Parameter P_isVisible = new Parameter("isVisible", DataType.BOOLEAN,
            ResManager.loadKDString("是否可见","Parameter_0",BOS_PRINT_ENGINE));

    public static final Parameter P_isDataView = new Parameter("isDataView", DataType.BOOLEAN,
            ResManager.loadKDString("数据视图","Parameter_1",BOS_PRINT_ENGINE));

    public static final Parameter P_isMainData = new Parameter("isMainData", DataType.BOOLEAN,
            ResManager.loadKDString("主数据","Parameter_2",BOS_PRINT_ENGINE));

    public static final Parameter P_dataURI = new Parameter("dataURI", DataType.STRING,
            ResManager.loadKDString("数据URI","Parameter_3",BOS_PRINT_ENGINE));

    public static final Parameter P_maxValue = new Parameter("maxValue", DataType.STRING,
            ResManager.loadKDString("最大值","Parameter_4",BOS_PRINT_ENGINE));

    public static final Parameter P_minValue = new Parameter("minValue", DataType.STRING,
            ResManager.loadKDString("最小值","Parameter_5",BOS_PRINT_ENGINE));

    /**
     * 外部引用类型
     */
    public static final String ATTR_EX_REF_TYPE = "external_ref_type";

    /**
     * 数据类型
     */
    private DataType dataType;

    /**
     * 是否允许为空
     */
    private boolean allowNull;

    /**
     * 默认值
     */
    private String defaultValue;

    public Parameter() {
        super();
    }

    /**
     * The alias is stored under the JVM default locale, because setAlias(String) delegates to the
     * Locale-taking overload.
     */
    public Parameter(String name, DataType type, String alias) {
        setName(name);
        setDataType(type);
        setAlias(alias);
    }

    /**
     * 获取类型
     *
     * @return
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * 设置类型
     *
     * @param t
     */
    public void setDataType(DataType t) {
        this.dataType = t;
    }

    /**
     * 获取默认值
     *
     * @return
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * 设置默认值
     *
     * @param v
     */
    public void setDefaultValue(String v) {
        this.defaultValue = v;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean b) {
        this.allowNull = b;
    }

    /**
     * This overload is chosen only when the argument's static type is Parameter. A call through an
     * IDefObj reference runs DefObj.copy and leaves the data type, nullability and default value
     * untouched.
     */
    public void copy(Parameter obj) {
        super.copy(obj);
        this.dataType = obj.dataType;
        this.allowNull = obj.allowNull;
        this.defaultValue = obj.defaultValue;
    }

    public int hashCode() {
        // Unnamed parameters use the inherited identity hash.
        if (getName() == null) {
            return super.hashCode();
        }

        return getName().hashCode();
    }

    public boolean equals(Object obj) {

        if (obj instanceof Parameter) {
            return ObjectUtil.equals(((Parameter) obj).getName(),getName());
        }

        // Non-Parameter arguments use the inherited identity comparison, so a Parameter never
        // equals a plain DefObj.
        return super.equals(obj);
    }

}
