/*
 * Exports every paper of a KDPrinter to one or more .xls workbooks, drawing each paper as a PNG on
 * its own sheet. export walks ControlPrint indices from 0 until getPaper returns null; begin opens
 * a workbook and records an attachment entry, endOne saves the workbook through the attachment
 * service and advances fileIndex, and end stores the whole attachment record and notifies plugins.
 * The detail for file n sits at list position n-1, so begin and endOne must alternate.
 */
package kd.bos.print.core.ctrl.print.io;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

import com.dornemex.bos.ctrl.swing.KDFont;

import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.ctrl.print.KDPrinter;
import kd.bos.print.core.ctrl.print.control.ControlPrint;
import kd.bos.print.core.model.ui.component.Paper;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.print.core.plugin.event.ExpFileEvent;
import kd.bos.print.core.service.PrtAttach;

/**
 * 导出为 Excel(xls)：每张纸画成一幅图片放在一个工作表上(工作表名为页号)，
 * 每个文件最多 500 页，文件名与附件记录的做法同 PdfExport。
 * 有文字水印时把水印文字平铺画在图片上；图片水印不输出。
 */
public class XlsExport extends AbstractExport {

    private static final Log log = LogFactory.getLog(XlsExport.class);

    private static final int MAX_PAGES_PER_FILE = 500;

    /**
     * Collects one AttachDetail per output file, in file order, under the task, org, app, user and
     * form read at construction.
     */
    private final PrtAttach attach;

    private HSSFWorkbook workbook;

    private KDPrinter printer;

    // 文件序号
    private int fileIndex = 1;

    // 当前文件内的页数
    private int curFilePageSize = 0;

    /**
     * 与 PdfExport 一样，要在执行打印的线程上建。
     */
    public XlsExport() {
        this.attach = new PrtAttach();
        this.attach.setTaskId(ExecuteContext.get().getTaskId());
        this.attach.setOrgId(ExecuteService.getUserService().getOrgId());
        this.attach.setAppId(ExecuteContext.get().getAppId());
        this.attach.setUserId(ExecuteService.getUserId());
        this.attach.setFormId(ExecuteContext.get().getFormId());
    }

    @Override
    public void export(String fileName, KDPrinter printer) {
        try {
            begin(fileName, printer);
            ControlPrint cPrint = printer.getControlPrint();
            int index = 0;
            for (Paper paper = cPrint.getPaper(index); paper != null; paper = cPrint.getPaper(index)) {
                // The check runs before drawing, so 1001 papers give files of 500, 500 and 1, and
                // exactly 500 papers give a single file.
                if (curFilePageSize >= MAX_PAGES_PER_FILE) {
                    endOne();
                    begin(fileName, printer);
                }
                exportPaper(paper, index);
                index++;
                curFilePageSize++;
                log.info("XLS输出--已输出第 " + index + " 页");
            }
            // index now equals the paper total; with no papers, end still writes one file holding
            // an empty sheet.
            end(index);
        } finally {
            clearTempFile(printer);
        }
    }

    @Override
    public void begin(String tplName, KDPrinter printer) {
        this.printer = printer;
        this.workbook = new HSSFWorkbook();
        this.curFilePageSize = 0;
        // File 1 is tplName.xls, file 2 tplName-1.xls, file 3 tplName-2.xls.
        String fileName = fileIndex == 1 ? tplName + ".xls" : tplName + "-" + (fileIndex - 1) + ".xls";
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            // A plugin may rename the file; the .xls suffix is added again when the new name lacks
            // it, compared case-insensitively.
            ExpFileEvent evt = new ExpFileEvent(fileName, fileIndex);
            pluginProxy.fireBeforeExpFile(evt);
            fileName = evt.getFileName();
            if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".xls")) {
                fileName = fileName + ".xls";
            }
        }
        PrtAttach.AttachDetail attachDetail = new PrtAttach.AttachDetail();
        attachDetail.setFileName(fileName);
        attachDetail.setSource("B");
        // seq equals fileIndex, which endOne uses to find this detail at position fileIndex - 1.
        attachDetail.setSeq(fileIndex);
        this.attach.addAttachDetail(attachDetail);
    }

    /**
     * 把一张纸画成 PNG 放进新工作表的左上角，按图片原尺寸显示。
     */
    protected void exportPaper(Paper paper, int index) {
        // Sizes are rounded to whole pixels with a floor of 1, because BufferedImage rejects a
        // zero dimension.
        int width = Math.max(1, Math.round(paper.getWidth()));
        int height = Math.max(1, Math.round(paper.getHeight()));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // TYPE_INT_RGB starts black, so the white fill gives areas the paper leaves unpainted
            // a white background.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.BLACK);
            paper.painting(g, paper.getPainterInfo());
            // Drawn after the paper content so the watermark lies on top of it.
            paintWaterMark(g, width, height);
        } finally {
            g.dispose();
        }
        byte[] png;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", os);
            png = os.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("XLS page image error:" + e.getMessage(), e);
        }
        // Sheet names count 1-based pages across the whole export, so the second file starts with
        // sheet 501.
        HSSFSheet sheet = workbook.createSheet(String.valueOf(index + 1));
        sheet.setDisplayGridlines(false);
        sheet.setPrintGridlines(false);
        // Landscape is chosen only when the paper is wider than tall.
        sheet.getPrintSetup().setLandscape(width > height);
        int pictureIndex = workbook.addPicture(png, Workbook.PICTURE_TYPE_PNG);
        HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
        HSSFClientAnchor anchor = new HSSFClientAnchor();
        anchor.setCol1(0);
        anchor.setRow1(0);
        HSSFPicture picture = patriarch.createPicture(anchor, pictureIndex);
        // resize() stretches the anchor from cell A1 to the picture's own size.
        picture.resize();
    }

    /**
     * 文字水印：文字按 WatermarkPageEvent 的规则取(固定文字或当前用户名)，
     * 以 30 度斜角平铺，颜色与透明度取水印设置。
     */
    private void paintWaterMark(Graphics2D g, int width, int height) {
        WaterMark watermark = printer.getWaterMark();
        if (watermark == null) {
            return;
        }
        String type = watermark.getType();
        // Any other watermark type draws nothing.
        if (!"1".equals(type) && !"3".equals(type) && !"4".equals(type)) {
            return;
        }
        String text = watermarkText(watermark);
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        int rgb = 0x333333;
        String color = watermark.getColor();
        // A colour string shorter than two characters keeps the default 0x333333.
        if (color != null && color.trim().length() > 1) {
            try {
                rgb = WatermarkPageEvent.parseColor(color.trim());
            } catch (NumberFormatException e) {
                // 颜色写法不对时用缺省色
            }
        }
        float opacity = 0.85f;
        int alpha = watermark.getGlobalAlpha();
        // globalAlpha is a percentage: 40 gives opacity 0.4, while 0, a negative value or one
        // above 100 keeps 0.85.
        if (alpha > 0 && alpha <= 100) {
            opacity = alpha / 100f;
        }
        int fontSize = 12;
        String size = watermark.getFontSize();
        if (size != null && !size.trim().isEmpty()) {
            // Non-digit characters are stripped, so 16px gives 16, and a size with no digits keeps
            // 12.
            String digits = size.trim().replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                fontSize = Integer.parseInt(digits);
            }
        }
        Font font = KDFont.loadFontFromJAR("宋体", Font.PLAIN, fontSize);
        // Drawing goes through a copy so composite, colour and font do not reach the caller's
        // graphics; each text gets another copy so every rotation starts unrotated.
        Graphics2D wg = (Graphics2D) g.create();
        try {
            wg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            wg.setColor(new Color(rgb));
            if (font != null) {
                // 字号以磅计，换成当前 dpi 下的像素
                wg.setFont(font.deriveFont(fontSize * com.dornemex.bos.ctrl.common.KDToolkit.getCurrentDpi() / 72f));
            }
            // Spacing is the text width with a floor of 110, plus 66: an 80-pixel text gives a
            // 176-pixel grid. Rows run one step past the height, so a row starting below the
            // paper, whose text slants upward, can still show.
            int step = Math.max(wg.getFontMetrics().stringWidth(text), 110) + 66;
            for (int y = 107; y < height + step; y += step) {
                for (int x = 0; x < width; x += step) {
                    Graphics2D tg = (Graphics2D) wg.create();
                    tg.rotate(-Math.PI / 6, x, y);
                    tg.drawString(text, x, y);
                    tg.dispose();
                }
            }
        } finally {
            wg.dispose();
        }
    }

    private static String watermarkText(WaterMark watermark) {
        // A missing or blank text type, or type 1, uses the configured text; any other value uses
        // the current user name.
        String textType = watermark.getTextType();
        if (textType == null || textType.trim().isEmpty() || "1".equals(textType)) {
            return watermark.getText();
        }
        return ExecuteService.getUserName();
    }

    private void endOne() {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            if (workbook.getNumberOfSheets() == 0) {
                // 没有纸张时也给出一个空工作表，文件才能打开
                workbook.createSheet("1");
            }
            workbook.write(os);
            workbook.close();
            // fileIndex advances only after the file is saved and its path recorded.
            PrtAttach.AttachDetail attachDetail = this.attach.getAttachDetail().get(this.fileIndex - 1);
            String filePath = ExecuteService.getAttachService().savePrtFile(attachDetail.getFileName(),
                    os.toByteArray());
            attachDetail.setFilePath(filePath);
            this.fileIndex += 1;
        } catch (IOException e) {
            log.error(e);
        }
    }

    private void end(int pageTotal) {
        endOne();
        // The details of all files are saved as one result before plugins receive the page total.
        ExecuteService.getAttachService().savePrtResult(this.attach);
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            EndExportEvent evt = new EndExportEvent();
            evt.setPrtAttach(this.attach);
            evt.setPageTotal(pageTotal);
            pluginProxy.fireEndOutput(evt);
        }
    }
}
