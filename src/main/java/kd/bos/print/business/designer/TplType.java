package kd.bos.print.business.designer;

/**
 * 设计模板的类型（模板数据中的 "type"）。
 */
public enum TplType {
    /**
     * 打印模板
     */
    PrintTpl
}
