/*
 * Bean for one named group of formula functions shown in the designer.
 */
package kd.bos.print.business.designer.function;

import java.util.List;

/**
 * 设计器公式中的一组函数：分组标识、分组名称和组内的函数。
 */
public class FunctionBuilder {

    private String key;
    private String name;
    private List<FunctionItem> items;

    /**
     * Leaves every field null, items included.
     */
    public FunctionBuilder() {
    }

    public FunctionBuilder(String key, String name, List<FunctionItem> items) {
        this.key = key;
        this.name = name;
        // Stores the given list itself, so later changes to it show in this group.
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FunctionItem> getItems() {
        return items;
    }

    public void setItems(List<FunctionItem> items) {
        this.items = items;
    }
}
