package kd.bos.print.core.model.widget;

/**
 * On which pages a widget is printed. The code keys the widget pool of the relative layout.
 */
public enum PrintAtPage {

    /**
     * 按相对位置输出一次
     */
    Normal("normal"),

    /**
     * 每页都输出（在每页的设计位置）
     */
    All("all"),

    /**
     * 在容器（如表格单元格）内输出，不直接放到页面上
     */
    InContainer("inContainer");

    private final String code;

    PrintAtPage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
