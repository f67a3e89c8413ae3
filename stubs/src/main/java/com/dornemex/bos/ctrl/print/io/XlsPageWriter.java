package com.dornemex.bos.ctrl.print.io;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.ss.util.WorkbookUtil;

import com.dornemex.bos.ctrl.print.ui.component.ImageCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.view.R1PLabelCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: writes laid-out pages to one sheet of an .xls workbook (POI), pages one under
 * the other: the edges of all texts and pictures become the column and row lines, each text a
 * (merged) cell with its font, alignment and borders, each picture a picture over its cells. The
 * watermark text goes into the page header.
 */
class XlsPageWriter {

    void write(String name, List<IOManager.PlacedPage> pages, String watermark, OutputStream out) {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            HSSFSheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(name == null || name.isEmpty() ? "Sheet1" : name));
            if (watermark != null) {
                sheet.getHeader().setCenter(watermark);
            }
            List<IOManager.Placed> boxes = new ArrayList<>();
            float offset = 0;
            for (IOManager.PlacedPage page : pages) {
                for (IOManager.Placed b : page.boxes) {
                    if (b.painter instanceof R1PLabelCell || b.painter instanceof ImageCell) {
                        boxes.add(new IOManager.Placed(b.painter, b.x, b.y + offset, b.w, b.h));
                    }
                }
                offset += page.height;
            }
            TreeSet<Float> xs = new TreeSet<>();
            TreeSet<Float> ys = new TreeSet<>();
            for (IOManager.Placed b : boxes) {
                xs.add(round(b.x));
                xs.add(round(b.x + b.w));
                ys.add(round(b.y));
                ys.add(round(b.y + b.h));
            }
            Float[] xa = xs.toArray(new Float[0]);
            Float[] ya = ys.toArray(new Float[0]);
            for (int i = 0; i + 1 < xa.length; i++) {
                sheet.setColumnWidth(i, Math.min(255 * 256, Math.round((xa[i + 1] - xa[i]) / 5.25f * 256)));
            }
            for (int i = 0; i + 1 < ya.length; i++) {
                sheet.createRow(i).setHeightInPoints(ya[i + 1] - ya[i]);
            }
            Map<String, CellStyle> styles = new HashMap<>();
            HSSFPatriarch patriarch = null;
            for (IOManager.Placed b : boxes) {
                int c1 = Arrays.binarySearch(xa, round(b.x));
                int c2 = Arrays.binarySearch(xa, round(b.x + b.w)) - 1;
                int r1 = Arrays.binarySearch(ya, round(b.y));
                int r2 = Arrays.binarySearch(ya, round(b.y + b.h)) - 1;
                if (c2 < c1 || r2 < r1) {
                    continue;
                }
                if (b.painter instanceof ImageCell) {
                    ImageCell cell = (ImageCell) b.painter;
                    byte[] png = png(cell.getPainterView().getPaintImage(cell));
                    if (png != null) {
                        if (patriarch == null) {
                            patriarch = sheet.createDrawingPatriarch();
                        }
                        HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) c1, r1, (short) (c2 + 1), r2 + 1);
                        patriarch.createPicture(anchor, wb.addPicture(png, Workbook.PICTURE_TYPE_PNG));
                    }
                    continue;
                }
                R1PLabelCell label = (R1PLabelCell) b.painter;
                Row row = sheet.getRow(r1);
                if (row.getCell(c1) != null) {
                    continue;
                }
                Cell cell = row.createCell(c1);
                cell.setCellValue(label.getText());
                cell.setCellStyle(style(wb, styles, label));
                if (c2 > c1 || r2 > r1) {
                    CellRangeAddress region = new CellRangeAddress(r1, r2, c1, c2);
                    try {
                        sheet.addMergedRegion(region);
                        StyleAccess s = label.getStyle();
                        if (Boolean.TRUE.equals(s.borderLeft)) {
                            RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
                        }
                        if (Boolean.TRUE.equals(s.borderRight)) {
                            RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
                        }
                        if (Boolean.TRUE.equals(s.borderTop)) {
                            RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
                        }
                        if (Boolean.TRUE.equals(s.borderBottom)) {
                            RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
                        }
                    } catch (IllegalStateException e) {
                        // overlaps a text already placed: the text stays in its first cell
                    }
                }
            }
            wb.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("打印：生成Excel失败 " + e.getMessage(), e);
        }
    }

    private static float round(float v) {
        return Math.round(v * 2f) / 2f;
    }

    private static CellStyle style(HSSFWorkbook wb, Map<String, CellStyle> styles, R1PLabelCell label) {
        StyleAccess s = label.getStyle();
        String ha = label.getAlignment();
        String va = s.verAlign == null ? "middle" : s.verAlign;
        String key = s.fontName + "|" + PrintFonts.size(s) + "|" + PrintFonts.bold(s) + "|" + ha + "|" + va + "|"
                + s.borderLeft + s.borderRight + s.borderTop + s.borderBottom + "|" + s.wrapText;
        return styles.computeIfAbsent(key, k -> {
            CellStyle cs = wb.createCellStyle();
            org.apache.poi.ss.usermodel.Font f = wb.createFont();
            f.setFontName(s.fontName == null ? "宋体" : s.fontName);
            f.setFontHeightInPoints((short) PrintFonts.size(s));
            f.setBold(PrintFonts.bold(s));
            cs.setFont(f);
            cs.setAlignment("center".equals(ha) ? HorizontalAlignment.CENTER
                    : "right".equals(ha) ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
            cs.setVerticalAlignment("top".equals(va) ? VerticalAlignment.TOP
                    : "bottom".equals(va) ? VerticalAlignment.BOTTOM : VerticalAlignment.CENTER);
            cs.setWrapText(Boolean.TRUE.equals(s.wrapText));
            if (Boolean.TRUE.equals(s.borderLeft)) {
                cs.setBorderLeft(BorderStyle.THIN);
            }
            if (Boolean.TRUE.equals(s.borderRight)) {
                cs.setBorderRight(BorderStyle.THIN);
            }
            if (Boolean.TRUE.equals(s.borderTop)) {
                cs.setBorderTop(BorderStyle.THIN);
            }
            if (Boolean.TRUE.equals(s.borderBottom)) {
                cs.setBorderBottom(BorderStyle.THIN);
            }
            return cs;
        });
    }

    private static byte[] png(java.awt.Image img) throws IOException {
        if (img == null) {
            return null;
        }
        RenderedImage r;
        if (img instanceof RenderedImage) {
            r = (RenderedImage) img;
        } else {
            BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            bi.getGraphics().drawImage(img, 0, 0, null);
            r = bi;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(r, "png", bos);
        return bos.toByteArray();
    }
}
