/*
 * Paints one PWPage: first an optional background image straight onto the PDF template, then every
 * child widget through a painter from PainterFactory, so widgets appear over the background. It
 * also supplies the page index, template key and name from the page and paper info.
 */
package kd.bos.print.core.execute.render.painter.pwpainer;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.execute.render.painter.APaperPainter;
import kd.bos.print.core.execute.render.painter.IPainter;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.execute.render.painter.PainterFactory;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPage;

public class PaperPainter extends APaperPainter<PWPage> {
	private Log log = LogFactory.getLog(getClass());

	public PaperPainter(PaintPaperInfo paperInfo) {
		setPaperInfo(paperInfo);
	}

	@Override
	public void paint(Graphics g) {
		// Background first, so the widgets drawn after it cover it.
		paintBackGround(g); //背景图片绘制
		paintPage(g); // 页面内容绘制
	}

	private void paintPage(Graphics g) {
        R1PrintInfo r1PrintInfo = paperInfo.getR1PrintInfo();
		int marginLeft = r1PrintInfo.getMarginLeft(); // 功能参数中页边距
		int marginTop = r1PrintInfo.getMarginTop();

		PWPage pwPage = getPaintObj();
		List<AbstractPrintWidget> children = pwPage.getChildren();
		for (AbstractPrintWidget widget : children) {
			// Each widget gets its own copy of the Graphics, so the margin shift below does not
			// add up from one widget to the next.
			Graphics2D g2d = (Graphics2D) g.create(); // 页面边界的变动不能影响后续的绘制
			// Margins are in lom and the Graphics works in screen pixels, hence lomToPixel.
			g2d.translate(lomToPixel(marginLeft), lomToPixel(marginTop)); // 页面边界偏移
			@SuppressWarnings("rawtypes")
			IPainter painter = PainterFactory.get().getPainter(widget);
			painter.addPaintObj(widget);
			painter.setPaintContext(getPaintContext());
			painter.setPaperInfo(getPaperInfo());
			painter.paint(g2d);
			g2d.dispose();
		}
	}

	// 绘制背景图片：宽度超出纸张时按比例缩小
	private void paintBackGround(Graphics g) {
		R1PrintInfo r1PrintInfo = getPaperInfo().getR1PrintInfo();
		// A background is drawn only when enabled, its URL is not blank and the shared image cache
		// returns an image.
		if (!r1PrintInfo.isShowBgImage()) {
			return;
		}

		String bgImageUrl = r1PrintInfo.getBgImageUrl();
		if (StringUtils.isBlank(bgImageUrl)) {
			return;
		}

		Image image = context.getShareResource().getImageShare().getOrGenImage(bgImageUrl);
		if (image == null) {
			return;
		}

		Dimension paperSize = r1PrintInfo.getPaperSize();

		float imageWidth = image.getWidth();
		float imageHeight = image.getHeight();

		float imageWidthLom = StyleUtil.pixelToLom((long) imageWidth);
		float imageHeightLom = StyleUtil.pixelToLom((long) imageHeight);

		// The factor only shrinks: an image 3000 lom wide on paper 2100 lom wide gives a rate of
		// about 1.43, so both sides are divided by it and the width becomes 2100; a narrower image
		// keeps its size because the rate is raised to 1.
		float xRate = imageWidthLom / paperSize.width;
		if (xRate <= 1.0f) {
			xRate = 1.0F;
		}
		imageWidthLom = imageWidthLom / xRate;
		imageHeightLom = imageHeightLom / xRate;

		// The background is anchored at the top-left corner of the paper.
		addImage(image, imageWidthLom, imageHeightLom, 0, 0);
	}

	/**
	 * 添加背景图到迁移中
	 * 
	 * @param image
	 * @param widthLom
	 *            图像的实际最大可用宽度
	 * @param heightLom
	 *            图像的实际最大可用高度
	 * @param xLom
	 *            图像左上角者X坐标在页面中的位置
	 * @param yLom
	 *            图像左上角者Y坐标在页面中的位置
	 */
	protected void addImage(Image image, float widthLom, float heightLom, float xLom, float yLom) {
		paperInfo.getR1PrintInfo();
		// Unlike the base version no margins are added, so the image is placed against the paper
		// edge; y becomes the bottom edge, e.g. height 500 on paper 2970 gives a lower-left corner
		// 2470 lom from the bottom.
		yLom = yLom + heightLom;

		Dimension paperSize = paperInfo.getR1PrintInfo().getPaperSize(); // 功能参数中设置纸张的尺寸
		int paperHeight = paperSize.height;

		try {
			context.getPdftemplate().addImage(image, (float) StyleUtil.lomToPt(widthLom)/* width */, 0f, 0f,
					(float) StyleUtil.lomToPt(heightLom)/* height */, (float) StyleUtil.lomToPt(xLom),
					(float) StyleUtil.lomToPt(paperHeight - yLom));
		} catch (DocumentException e) {
			log.error("添加图片失败：", e);
		}
	}

	@Override
	public int getPageIndex() {
		// The index comes from the page being painted; the base class returns 0.
		return getPaintObj().getPageIndex();
	}

	/**
	 * 模板标识
	 * 
	 * @return tplKey
	 */
	@Override
	public String getTplKey() {
		return getPaintObj().getKey();
	}

	/**
	 * 模板名称
	 * 
	 * @return tplName
	 */
	@Override
	public String getTplName() {
		return getPaperInfo().getTplName();
	}

}
