/*
 * Helpers for image painters that place an iText Image straight onto the page's PdfTemplate,
 * converting widget positions in lom, which run from the top-left inside the margins, to PDF
 * points that run from the paper's bottom-left corner. addImage stretches the image to the given
 * box; addImageOri keeps the image's own size and pins it to the box's top-left inside a
 * sub-template the size of the box.
 */
package kd.bos.print.core.execute.render.painter.pwpainer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Dimension;

import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.execute.render.painter.BasePWPainter;
import kd.bos.print.core.model.widget.AbstractPrintWidget;

public class BaseImagePainter<T extends AbstractPrintWidget> extends BasePWPainter<T> {

    /**
     * 添加图像到迁移中
     * @param image
     * @param widthLom 图像的实际最大可用宽度
     * @param heightLom 图像的实际最大可用高度
     * @param xLom 图像左上角者X坐标在页面中的位置
     * @param yLom 图像左上角者Y坐标在页面中的位置
     */
    protected void addImage(Image image, float widthLom, float heightLom, float xLom, float yLom) {
        R1PrintInfo r1PrintInfo =  paperInfo.getR1PrintInfo();
        int marginLeft = r1PrintInfo.getMarginLeft();// 左边距
        int marginTop = r1PrintInfo.getMarginTop();// 上边距
        
        // PDF places an image by its lower-left corner, so y becomes the bottom edge from the
        // paper top, e.g. margin 100, y 200, height 50 gives 350, and with paper height 2970 the
        // corner sits 2620 lom from the bottom.
        yLom = marginTop + yLom + heightLom;

        Dimension paperSize = paperInfo.getR1PrintInfo().getPaperSize();  // 功能参数中设置纸张的尺寸
        int paperHeight = paperSize.height;
        
        try {
            // The matrix a=width, b=c=0, d=height scales the image to exactly that box without
            // rotation; the margin is added here by hand because this drawing bypasses the
            // Graphics that paintPage shifts by the margins.
            context.getPdftemplate()
                    .addImage(image,
                            (float)StyleUtil.lomToPt(widthLom)/* width */,
                            0f,
                            0f,
                            (float)StyleUtil.lomToPt(heightLom)/* height */,
                            (float)StyleUtil.lomToPt(marginLeft + xLom),
                            (float)StyleUtil.lomToPt(paperHeight - yLom));
        } catch (DocumentException e) {
            // On failure only a log entry is written, and the page is finished without the image.
            log.error("添加图片失败：", e);
        }
    }
    
    /**
     * 添加图像到迁移中（原始比例绘制图片）
     * @param image
     * @param widthLom 图像的实际最大可用宽度
     * @param heightLom 图像的实际最大可用高度
     * @param xLom 图像左上角者X坐标在页面中的位置
     * @param yLom 图像左上角者Y坐标在页面中的位置
     */
    protected void addImageOri(Image image, float widthLom, float heightLom, float xLom, float yLom) {
        R1PrintInfo r1PrintInfo =  paperInfo.getR1PrintInfo();
        int marginLeft = r1PrintInfo.getMarginLeft();// 左边距
        int marginTop = r1PrintInfo.getMarginTop();// 上边距
        
        yLom = marginTop + yLom + heightLom;

        Dimension paperSize = paperInfo.getR1PrintInfo().getPaperSize();  // 功能参数中设置纸张的尺寸
        int paperHeight = paperSize.height;
        
        try {
        	// The image's size is taken as pixels, so it prints at its pixel size converted to
        	// points.
        	float imageWidthPt = pixelToPt(image.getWidth());
        	float imageHeightPt = pixelToPt(image.getHeight());
        	float widthLomPt = (float)StyleUtil.lomToPt(widthLom);
        	float heightLomPt = (float)StyleUtil.lomToPt(heightLom);
        	// 以可用区域为子模板，图片按原始大小贴在其左上角
        	PdfTemplate t = context.getPdftemplate().createTemplate(widthLomPt, heightLomPt);
        	// Offset height minus image height puts the image top at the box top, e.g. box 100pt
        	// and image 60pt gives y 40; a taller image gets a negative offset and loses its
        	// bottom.
        	t.addImage(image, imageWidthPt, 0, 0, imageHeightPt, 0, heightLomPt-imageHeightPt);
        	
        	// The sub-template's lower-left corner is placed with the same margin and flip as
        	// addImage.
        	context.getPdftemplate().addTemplate(t, 
        			(float)StyleUtil.lomToPt(marginLeft + xLom),
                    (float)StyleUtil.lomToPt(paperHeight - yLom)
        	);
        } catch (DocumentException e) {
            log.error("添加图片失败：", e);
        }
    }
}
