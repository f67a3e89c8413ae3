package kd.bos.print.core.model.designer;

import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;

/**
 * A rich text of the print design: the HTML of the bound field of the current row, or the fixed
 * HTML.
 */
public class RichTextObject extends AbstractR1PrintObjectWidthData {

    private static final long serialVersionUID = 1L;

    // 固定内容（HTML，未绑定字段时使用）
    private String html;

    public RichTextObject() {
        setType(ReportModel.TYPE_RICH_TEXT);
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
