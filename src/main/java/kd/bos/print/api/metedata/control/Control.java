package kd.bos.print.api.metedata.control;

import java.io.Serializable;

import kd.bos.print.api.metedata.LocaleValue;

/**
 * 控件基类. A page of a template lists all its controls flat: a control inside another one (a row
 * of a grid, a cell of a row, a control in a cell or in the page header/footer) names its holder
 * by parentId, and index orders the rows, columns and cells of a grid. Position and size are in
 * millimetres, relative to the holder (a control on the page: to the printable area inside the
 * paper margins); each is null until set.
 */
public class Control implements Serializable {

    private String id;
    private String key;// 控件标识
    private String type;// 控件类型
    private LocaleValue<String> name;// 控件名称
    private String parentId;// 所在容器(表格、行、单元格、页眉页脚)的 id
    private Integer index;// 在容器中的序号(行号、列号)
    private Number x;// 左(毫米)
    private Number y;// 上(毫米)
    private Number width;// 宽(毫米)
    private Number height;// 高(毫米)

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleValue<String> getName() {
        return name;
    }

    public void setName(LocaleValue<String> name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Number getX() {
        return x;
    }

    public void setX(Number x) {
        this.x = x;
    }

    public Number getY() {
        return y;
    }

    public void setY(Number y) {
        this.y = y;
    }

    public Number getWidth() {
        return width;
    }

    public void setWidth(Number width) {
        this.width = width;
    }

    public Number getHeight() {
        return height;
    }

    public void setHeight(Number height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return type + "[" + key + "]";
    }
}
