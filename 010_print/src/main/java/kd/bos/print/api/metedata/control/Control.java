package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;

// 控件基类
public class Control {

    private String id;
    private String key;// 控件标识
    private String type;// 控件类型
    private LocaleValue<String> name;// 控件名称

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

    @Override
    public String toString() {
        return type + "[" + key + "]";
    }
}
