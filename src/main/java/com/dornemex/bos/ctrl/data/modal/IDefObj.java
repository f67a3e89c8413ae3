package com.dornemex.bos.ctrl.data.modal;

import java.io.Serializable;
import java.util.Map;

/**
 * Declares the serializable contract for named definition objects: a business name, a display
 * alias with a name-based fallback, a description, a property map and copying from another such
 * object.
 */
public interface IDefObj extends Serializable {

    /**
     * 获取数据名称，此为业务名称
     * @return
     */
    public String getName();

    /**
     * 设置名称
     * @param name
     */
    public void setName(String name);

    public String getAlias();

    public void setAlias(String alias);

    /**
     * 获取显示的名称，有别名就用别名，没有别名就取 '.'前面的字符串
     *
     * @return
     */
    public String getAliasName();

    public String getDesc();

    public void setDesc(String desc);

    public void copy(IDefObj obj);

    public Map getProperties();
}
