/*
 * A value object, fixed at construction, that tells where one total-page widget was on one page;
 * its key is used to look up the widget in PageNumRecord.
 */
package kd.bos.print.core.execute.render.painter.pwpainer.pagenum;

/**
 * 某一页上要补画的一个总页码：控件 id(PageNumRecord 中 PageNumWidget 的键)及其在页面正文中的
 * 左上角位置(lom)。
 */
public class PageNumItem {

    private final String key;

    private final int rX1;

    private final int rY1;

    public PageNumItem(String key, int rX1, int rY1) {
        this.key = key;
        this.rX1 = rX1;
        this.rY1 = rY1;
    }

    public String getKey() {
        return key;
    }

    public int getrX1() {
        return rX1;
    }

    public int getrY1() {
        return rY1;
    }
}
