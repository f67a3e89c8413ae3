/*
 * Builds and hands out the cell styles that ExportWriter applies. The header, header key and text
 * styles are made once in the constructor, while a number style is made the first time a given
 * decimal count is requested and then cached. Using one instance per workbook and reusing its
 * styles keeps the workbook's style count bounded.
 */
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 引出工作簿的单元格样式。一个工作簿只建一套，各行共用（Excel 的样式数有上限）。
 */
public class ExportSheetStyle {

    /** 表头：加粗、灰底、细边框、居中 */
    private final CellStyle header;

    /** 表头中的字段标识行：灰色小字 */
    private final CellStyle headerKey;

    /** 文本 */
    private final CellStyle text;

    /** 数值，按小数位数取样式 */
    private final CellStyle[] numbers = new CellStyle[11];

    /**
     * Kept so that getNumberStyle can create number styles lazily in the same workbook.
     */
    private final Workbook wb;

    public ExportSheetStyle(Workbook wb) {
        this.wb = wb;
        Font bold = wb.createFont();
        bold.setBold(true);
        header = wb.createCellStyle();
        header.setFont(bold);
        header.setAlignment(HorizontalAlignment.CENTER);
        header.setVerticalAlignment(VerticalAlignment.CENTER);
        header.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        border(header);

        Font grey = wb.createFont();
        grey.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
        headerKey = wb.createCellStyle();
        headerKey.setFont(grey);
        headerKey.setAlignment(HorizontalAlignment.CENTER);
        border(headerKey);

        text = wb.createCellStyle();
        // "@" is Excel's text data format.
        text.setDataFormat(wb.createDataFormat().getFormat("@"));
    }

    private static void border(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    public CellStyle getHeaderStyle() {
        return header;
    }

    public CellStyle getHeaderKeyStyle() {
        return headerKey;
    }

    public CellStyle getTextStyle() {
        return text;
    }

    /** 保留 scale 位小数、千分位分隔的数值样式（scale 取 0 到 10） */
    public CellStyle getNumberStyle(int scale) {
        // The scale is clamped to 0–10, the index range of the cache array. A negative BigDecimal
        // scale, such as the -3 of 1E+3, gives 0, and 12 gives 10.
        int s = Math.max(0, Math.min(10, scale));
        if (numbers[s] == null) {
            StringBuilder format = new StringBuilder("#,##0");
            for (int i = 0; i < s; i++) {
                // Appends ".0" and then one "0" for each further place, so scale 2 gives
                // "#,##0.00" and scale 0 stays "#,##0".
                format.append(i == 0 ? ".0" : "0");
            }
            CellStyle style = wb.createCellStyle();
            style.setDataFormat(wb.createDataFormat().getFormat(format.toString()));
            numbers[s] = style;
        }
        return numbers[s];
    }
}
