/*
 * Paints a watermark onto each page of a PDF as the writer finishes that page. onOpenDocument runs
 * once per document and prepares the shared text font and, if a picture is configured, a small
 * image that is downloaded and shrunk to at most 22 pixels high. onEndPage then builds the text
 * from the configured text type, gets the page's content layer with fill color and opacity
 * applied, and tiles text, image or both across the page. User phone and number values come from
 * the user table and are held in the distributed cache.
 */
package kd.bos.print.core.ctrl.print.io;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.ExecuteService;
import com.dornemex.bos.ctrl.swing.KDFont;
import kd.bos.print.core.service.ICacheService;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class WatermarkPageEvent extends PdfPageEventHelper {

	private static final Log log = LogFactory.getLog(WatermarkPageEvent.class);
	private FontMapper fontMapper = PrintFontMapper.createInstance();
	// 水印样式(目前水印平铺)
	private static final Integer WATERMARK_STYLE_TILED = 20;
	// 图片水印左右边距
	private static final Integer WATERMARK_INTERVAL = 80;
	// 水印是否位于顶层
	private static final boolean IS_LAYER_TOP = Boolean.TRUE;
	private Image image;
	private WaterMark watermark;
	private Font textFont;
	private static final ICacheService.DistributeCache cache = ExecuteService.getCacheService().getDistributeCache();

	public void setWaterMark(WaterMark wm) {
		this.watermark = wm;
	}

	public void onOpenDocument(PdfWriter writer, Document document) {
		BaseFont bfChinese = null;
		try {
			// If the default font cannot be converted, a built-in CJK font is tried instead; if
			// both fail, textFont stays null.
			bfChinese = createBaseFont();
		} catch (Exception ex) {
			log.error(
					"水印打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
			try {
				bfChinese = BaseFont.createFont("STSong-Light",
						"UniGB-UCS2-H", false);
			} catch (DocumentException | IOException e) {
				log.error(e);
			}
		}

		if (null != bfChinese) {
			textFont = createFont(bfChinese);
		}

		String imgUrl = watermark.getPicture();
		if (StringUtils.isNotBlank(imgUrl)) {
			// The stored picture path is relative and is prefixed with the domain context URL; a
			// download or decode failure yields null bytes and no image watermark.
			String imageUrl = UrlService.getDomainContextUrl() + imgUrl;
			byte[] imageBytes = transferOri2Byte(imageUrl);
			if (null != imageBytes && imageBytes.length > 0) {
				try {
					image = Image.getInstance(imageBytes);
					// The same Image object is reused for every tile, and getWaterMarkImage sets
					// its position and rotation again before each placement.
					image.setRotation(-20);
					image.setRotationDegrees(45);
					// 按原尺寸缩放
					image.scalePercent(100);

				} catch (BadElementException | IOException e) {
					log.error(e.getCause());
				}
			}
		}
	}

	/**
	 * 创建基础字体。
	 */
	private BaseFont createBaseFont() {
		String fontName = ExecuteService.getDefaultFont().getFontName();
		java.awt.Font kf = KDFont.loadFontFromJAR(fontName, java.awt.Font.PLAIN, 12);
		return fontMapper.awtToPdf(kf);
	}

	/**
	 * 创建字体。
	 */
	private Font createFont(BaseFont bfChinese) {
		int fontSize = 12;
		String size = watermark.getFontSize();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(size)) {
			// A digits-only size such as "18" is used directly; otherwise the last two characters
			// are dropped, so "18px" gives 18, and any other form makes parseInt throw.
			boolean isNumber = Pattern.compile("[0-9]*").matcher(size)
					.matches();
			if (isNumber) {
				fontSize = Integer.parseInt(size);
			} else {
				fontSize = Integer
						.parseInt(size.substring(0, size.length() - 2));

			}
			textFont = new Font(bfChinese, fontSize, Font.NORMAL);
		} else {
			// Without a configured size the font is 12 pt in light gray; with a size, no color is
			// given to the font.
			textFont = new Font(bfChinese, fontSize, Font.NORMAL,
					new GrayColor((float) 0.85));
		}
		return textFont;
	}

	public void onEndPage(PdfWriter writer, Document document) {
		float pageWidth = document.getPageSize().getWidth();
		float pageHeight = document.getPageSize().getHeight();
		// Text type 1 or blank uses the configured text, 2 the user name, 3 the name plus the last
		// four phone digits, and 4 the name plus the user number; any other type leaves the text
		// empty.
		String wmText = "";
		// 水印文案
		if ("1".equals(watermark.getTextType())
				|| StringUtils.isBlank(watermark.getTextType())) {
			wmText = watermark.getText();
		} else if ("2".equals(watermark.getTextType())) {
			wmText = ExecuteService.getUserName();
		} else if ("3".equals(watermark.getTextType())) {
			String phone = getCurrentUserPhone();
			String userName = ExecuteService.getUserName();
			// Only phones longer than four characters are cut, e.g. 13800001234 becomes 1234;
			// shorter ones are used whole.
			if (StringUtils.isNotEmpty(phone) && phone.length() > 4) {
				phone = phone.substring(phone.length() - 4);
			}
			wmText = userName + phone;
		} else if ("4".equals(watermark.getTextType())) {
			String userNumber = getCurrentUserNumber();
			String userName = ExecuteService.getUserName();
			wmText = userName + userNumber;

		}
		String type = watermark.getType();
		// Type 1 draws text only when it is not blank, 2 draws only the image, and 3 and 4 draw
		// image plus text; other types draw nothing.
		if ("1".equals(type)) {
			if (StringUtils.isNoneBlank(wmText)) {
				textWatermark(getPdfContent(writer), wmText, pageWidth,
						pageHeight);
			}
		} else if ("2".equals(type)) {
			imgWatermark(getPdfContent(writer), pageWidth, pageHeight);
		} else if ("3".equals(type) || "4".equals(type)) {
			mixWatermark(getPdfContent(writer), type, wmText, pageWidth,
					pageHeight);
		}
	}

	private PdfContentByte getPdfContent(PdfWriter writer) {
		// The direct content lies above the page's own drawing, while the under content lies below
		// it.
		if (IS_LAYER_TOP) {
			return setColorAndOpacity(writer.getDirectContent());
		}
		return setColorAndOpacity(writer.getDirectContentUnder());
	}

	/**
	 * The first character, such as a leading "#", is dropped before hex parsing, so "#FF0000"
	 * gives 0xFF0000 and the shorthand "#c00" gives 0xCC0000.
	 */
	static int parseColor(String color) {
		String hex = color.substring(1);
		if (hex.length() == 3) {
			hex = hex.replaceAll("(.)", "$1$1");
		}
		return Integer.parseInt(hex, 16);
	}

	private PdfContentByte setColorAndOpacity(PdfContentByte pdfContent) {
		// 默认
		int rgb = 0x333333;
		String color = watermark.getColor();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(color)) {
			rgb = parseColor(color);
		}

		// Color and opacity are set on the content before any watermark is drawn on it for this
		// page.
		pdfContent.setColorFill(new Color(rgb));
		PdfGState gs = new PdfGState();
		// 默认透明度
		float opacity = 0.85f;
		int globalAlpha = watermark.getGlobalAlpha();
		// Alpha is a percentage, so 40 gives 0.4 opacity, while 0 or values above 100 keep the
		// default 0.85.
		if (globalAlpha > 0 && globalAlpha <= 100) {
			opacity = globalAlpha / 100f;
		}
		gs.setFillOpacity(opacity);
		pdfContent.setGState(gs);
		return pdfContent;
	}

	/**
	 * 文字水印。
	 */
	private void textWatermark(PdfContentByte pdfContent, String wmText,
			float pageWidth, float pageHeight) {
		JLabel label = new JLabel();// 水印内容
		label.setText(wmText);// 内容设置
		// The width is measured with the label's default font and then floored at 80.
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		int textH = metrics.getHeight();
		int textW = metrics.stringWidth(label.getText());
		// 字符串太短平铺时效果不好
		textW = textW < WATERMARK_INTERVAL ? WATERMARK_INTERVAL : textW;
		if (WATERMARK_STYLE_TILED.equals(WATERMARK_STYLE_TILED)) {
			// Tiles start 80 pt in and step 130 pt on both axes at 30 degrees; an A4 page of 595 x
			// 842 pt gets x at 80, 210, 340 and 470 and y from 80 to 730, so 24 copies.
			for (float heigh = WATERMARK_INTERVAL; heigh < pageHeight; heigh += 50
					+ WATERMARK_INTERVAL) {
				for (float width = WATERMARK_INTERVAL; width < pageWidth; width += 50
						+ WATERMARK_INTERVAL) {
					ColumnText.showTextAligned(pdfContent, Element.ALIGN_LEFT,
							new Phrase(wmText, textFont), width, heigh, 30f);// 沿X轴，Y轴平铺
				}
			}
		} else {
			// 宽度居中的坐标
			float textWidth = (pageWidth - textW) / 2;
			// 高度居中的坐标
			float textHeight = (pageHeight - textH) / 2;
			ColumnText.showTextAligned(pdfContent, Element.ALIGN_LEFT,
					new Phrase(wmText, textFont), textWidth, textHeight, 30f);
		}

	}

	/**
	 * 图片水印。
	 */
	private void imgWatermark(PdfContentByte pdfContent, float pageWidth,
			float pageHeight) {
		if (image == null) {
			return;
		}
		boolean oddEven = true;
		try {
			for (float heigh = WATERMARK_INTERVAL; heigh < pageHeight; heigh += (WATERMARK_INTERVAL + 50)) {
				for (float width = WATERMARK_INTERVAL; width < pageWidth; width += (WATERMARK_INTERVAL + 50)) {
					float x = width;
					// Rows alternate a 60 pt left shift, so the first row starts at x 20 and the
					// next at 80, giving a staggered grid.
					if (oddEven) {
						x = x - 60;
					}
					pdfContent.addImage(getWaterMarkImage(image, x, heigh));
				}
				oddEven = !oddEven;
			}
		} catch (DocumentException e) {
			log.error(e);
		}

		// This graphics state is set after the tiles are added, so it affects only what is drawn
		// on this content afterwards.
		PdfGState gs = new PdfGState();
		// 透明度(0~1)
		gs.setFillOpacity(0.8f);
		gs.setStrokeOpacity(0.8f);
		gs.setOverPrintStroking(true);
		pdfContent.setGState(gs);
	}

	/**
	 * 图文混合水印。
	 */
	private void mixWatermark(PdfContentByte pdfContent, String type,
			String wmText, float pageWidth, float pageHeight) {
		boolean oddEven = true;
		try {
			for (float heigh = WATERMARK_INTERVAL; heigh < pageHeight; heigh += (WATERMARK_INTERVAL + 50)) {
				for (float width = WATERMARK_INTERVAL; width < pageWidth; width += (WATERMARK_INTERVAL + 50)) {
					float x = width;
					if (oddEven) {
						x = x - 60;
					}
					// With no image both sizes stay 0, so the text sits at the tile point itself.
					float imgH=0;
					float imgW=0;
					if (image != null) {
						Image newImg = getWaterMarkImage(image, x, heigh);
						imgH = newImg.getHeight();
						imgW = newImg.getWidth();
						pdfContent.addImage(newImg);
					}
					if (StringUtils.isNoneBlank(wmText)) {
						// Type 3 puts the text below the image, 2 pt under its height; type 4 puts
						// it 5 pt to the right of the image and 10 pt higher.
						if (type.equals("3")) {
							ColumnText.showTextAligned(pdfContent,
									Element.ALIGN_LEFT, new Phrase(wmText,
											textFont), x , heigh-imgH - 2,
									15f);
						}
						if (type.equals("4")) {
							ColumnText.showTextAligned(pdfContent,
									Element.ALIGN_LEFT, new Phrase(wmText,
											textFont), x + imgW +5, heigh + 10,
									15f);
						}

					}

				}
				oddEven = !oddEven;
			}

		} catch (DocumentException e) {
			log.error(e);
		}
	}

	/**
	 * 设置水印图片的位置、倾斜角度
	 * 
	 * @param waterMarkImage
	 *            设置水印的图片
	 * @param xPosition
	 *            X坐标
	 * @param yPosition
	 *            Y坐标
	 */
	private static Image getWaterMarkImage(Image waterMarkImage,
			float xPosition, float yPosition) {
		// 指定水印图片的定位坐标
		waterMarkImage.setAbsolutePosition(xPosition, yPosition);
		// The image is changed in place and returned; setRotationDegrees replaces the -20 set just
		// before, so each tile is drawn at 15 degrees rather than the 45 set in onOpenDocument.
		waterMarkImage.setRotation(-20);
		waterMarkImage.setRotationDegrees(15);
		// 按原尺寸缩放
		waterMarkImage.scalePercent(100);
		return waterMarkImage;
	}

	private byte[] transferOri2Byte(String url) {
		byte[] result = null;
		try (InputStream is = new URL(url).openStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			BufferedImage bi = ImageIO.read(is);
			int height = bi.getHeight();
			int width = bi.getWidth();
			int fixHeight = 22;
			// Taller images are scaled to 22 pixels high while keeping the aspect ratio, e.g. 200
			// x 100 becomes 44 x 22; smaller ones keep their size.
			if (height > fixHeight) {
				height = fixHeight;
				width = height * bi.getWidth() / bi.getHeight();
			}
			BufferedImage bufferedImage = new BufferedImage(width, height,
					bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bi.getType());
			Graphics2D g = bufferedImage.createGraphics();
			// SRC copies pixels including alpha, so transparent areas stay transparent in the PNG.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
			g.drawImage(
					bi.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), 0,
					0, null);
			g.dispose();
			ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
			result = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			log.error(e);
		}

		return result;
	}

	/**
	 * 根据当前用户ID获取手机
	 */
	private String getCurrentUserPhone() {
		String fieldName = "phone";
		// The user id must be numeric text, or parseLong throws.
		long userId = Long.parseLong(ExecuteService.getUserId());
		DynamicObject userDynamicObject = null;
		String phoneNumber = "";
		// The cache key is the field name followed by the user id; on a miss the user table is
		// queried, and the result, empty if no user is found, is cached with a 3600 expiry.
		if (cache.get(fieldName + userId) == null) {
			userDynamicObject = ORM.create().queryOne("bos_user",
					"id," + fieldName, new QFilter[] { new QFilter("id", "=", userId) });
			if (userDynamicObject != null) {
				phoneNumber = userDynamicObject.getString(fieldName);
			}
			cache.put(fieldName + userId, phoneNumber, 3600);
		} else {
			phoneNumber = cache.get(fieldName + userId);
		}
		return phoneNumber;
	}

	/**
	 * 根据当前用户ID获取工号
	 */
	private String getCurrentUserNumber() {
		String fieldName = "number";
		long userId = Long.parseLong(ExecuteService.getUserId());
		DynamicObject userDynamicObject = null;
		String userNumber = "";
		// This uses the same cache-then-query scheme as the phone lookup, under keys starting with
		// "number" so the two values do not collide.
		if (cache.get(fieldName + userId) == null) {
			userDynamicObject = ORM.create().queryOne("bos_user",
					"id," + fieldName, new QFilter[] { new QFilter("id", "=", userId) });
			if (userDynamicObject != null) {
				userNumber = userDynamicObject.getString(fieldName);
			}
			cache.put(fieldName + userId, userNumber, 3600);
		} else {
			userNumber = cache.get(fieldName + userId);
		}
		return userNumber;
	}
}
