/*
 * Wraps text to fit a print cell whose height follows its content, then paints the wrapped text.
 * adjustHeight and adjustCal walk the text one character at a time with AWT font metrics. They
 * insert a line break wherever a line would pass the available width, and they stop once the next
 * line would not fit the height. createResult packs the wrapped text, the used height and any
 * leftover text into an AdjustHeightInfo. draw paints text that already holds its breaks, stepping
 * down by line spacing plus font height plus one pixel, the same step adjustCal uses to measure.
 */
package kd.bos.print.core.execute.render.common;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.kdf.util.style.Rect;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.ctrl.reportone.r1.common.designercore.util.Util;
import kd.bos.print.core.ctrl.reportone.r1.print.common.PunctuationMuster;
import com.dornemex.bos.ctrl.swing.KDFont;
import kd.bos.print.core.model.ui.view.StyleRender;

public class AdjustHeightRenderUtil {
	
	/**
	 * Calls StyleRender.getContentBounds twice. The first call, at minHeight, gives the usable
	 * width and the minimum content height. The second, at full height with that width, gives the
	 * maximum content height. After wrapping, the top and bottom padding and border widths are
	 * added back onto the used height.
	 */
	public static AdjustHeightInfo adjustHeight(String text, Style style, int minHeight, int height, int width) {
		Rectangle bounds = StyleRender.getContentBounds(width, minHeight, style);
		int minWidth = bounds.width;
		int minH = bounds.height;

		bounds = StyleRender.getContentBounds(minWidth, height, style);
		int maxHeight = bounds.height;

		AdjustHeightInfo result = adjustCal(text, style, minH, maxHeight, minWidth, 0);
		Rect padding = style.getPadding();
		int paddingTop = padding.getTop();
		int paddingBottom = padding.getBottom();
		if (style != null) {
			paddingTop += style.getBorderLineStyle(Styles.Position.TOP).getWidth();
			paddingBottom += style.getBorderLineStyle(Styles.Position.BOTTOM).getWidth();
		}
		result.setUsedHeight(result.getUsedHeight() + paddingTop + paddingBottom);
		return result;
	}
	
	public static void draw(Graphics g, Rectangle rect, String drawText, Style style, float offset) {
		Font font = createFont(style, style.getKDFont().getSize());
		if (font == null) {
			font = style.getFont();
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		FontMetrics metrics = toolkit.getFontMetrics(font);
		
		Graphics textGraphics = null;
		int lineSpace = Util.pound2Pixel((int) style.getLinespacing());
		int wordSpace = Util.pound2Pixel((int) style.getWordspacing());

		// With a null Graphics nothing is painted, since drawLineText skips a null context. The
		// child context is shifted by the left and top padding, so lines are placed relative to
		// the content area.
		if (g != null) {
			textGraphics = g.create(style.getPadding().getLeft(), style.getPadding().getTop(), rect.width, rect.height);
			textGraphics.setColor(style.getFontColor());
			Font f = createFont(style, style.getKDFont().getSize());
			textGraphics.setFont(f);
		}

		String[] arr = drawText.split("\n");

		// The first baseline sits one ascent below offset, and each later baseline moves down by
		// line spacing plus font height plus one pixel.
		int y = (int) (offset + metrics.getAscent());
		for (int i = 0; i < arr.length; i++) {
			drawLineText(textGraphics, arr[i], y, style, rect.width, i == arr.length - 1);
			y += lineSpace;
			y += metrics.getHeight() + 1;
		}
	}
	
	/**
	 * Draws the line one character at a time so that word spacing can follow each visible
	 * character.
	 */
	private static void drawLineText(Graphics textGraphics, String drawText, int y, Style style, int availableWidth,
			boolean isLastLine) {
		if (textGraphics != null) {
			Font font = textGraphics.getFont();
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			FontMetrics metrics = toolkit.getFontMetrics(font);
			int x = 0;

			int wordSpace = Util.pound2Pixel((int) style.getWordspacing());
			int[] wordsSpace = { wordSpace, 0 };
			int textWidth = 0;
			int charNumber = 0;
			// Only characters with a nonzero advance add to the width and to the count of gaps.
			for (int i = 0; i < drawText.length(); i++) {
				int charWidth = metrics.charWidth(drawText.charAt(i));
				if (charWidth != 0) {
					charNumber++;
					textWidth += charWidth;
				}
			}

			// For example, with available width 100, text width 40, 5 visible characters and word
			// spacing 2, centering gives (100 - 40 - 8) / 2 = 26 and right alignment gives 52.
			if (style.getHorizontalAlign() == Styles.HorizontalAlignment.CENTER) {
				x = (availableWidth - textWidth - (charNumber - 1) * wordSpace) / 2;
			} else if (style.getHorizontalAlign() == Styles.HorizontalAlignment.RIGHT) {
				x = availableWidth - textWidth - (charNumber - 1) * wordSpace;
			}
			// Left alignment, or a line too wide so that x went negative, starts one pixel in from
			// the edge.
			if (style.getHorizontalAlign() == Styles.HorizontalAlignment.LEFT || x < 0) {
				x = 1;
			}

			for (int i = 0; i < drawText.length(); i++) {
				char nowChar = drawText.charAt(i);
				if (style.isUnderline()) {
					AttributedString attributedString = new AttributedString(String.valueOf(nowChar));
					attributedString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
					textGraphics.drawString(attributedString.getIterator(), x, y);
				} else {
					textGraphics.drawString(String.valueOf(nowChar), x, y);
				}
				if (metrics.charWidth(nowChar) != 0) {
					if (i <= wordsSpace[1] - 1) {
						x++;
					}
					x += metrics.charWidth(nowChar) + wordsSpace[0];
				}
			}
		}
	}
	
	/**
	 * Tracks x as the pen position on the current line and y as the baseline of the current line,
	 * starting from yOffset.
	 */
	public static AdjustHeightInfo adjustCal(String text, Style style, int minHeight, int height, int width,
			int yOffset) {
		StringBuilder sb = new StringBuilder();
		// A width of zero or less cannot be measured, so the whole text comes back unwrapped and
		// not cut off, flagged throw-away, with minHeight as its height.
		if (width <= 0) {
			return createResult(minHeight, text, text, text.length(), true);
		}
		Font font = createFont(style, style.getKDFont().getSize());
		if (font == null) {
			font = style.getFont();
		}
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		FontMetrics metrics = toolkit.getFontMetrics(font);

		int x = 0;
		int lineSpace = Util.pound2Pixel((int) style.getLinespacing());
		int wordSpace = Util.pound2Pixel((int) style.getWordspacing());

		int y = metrics.getAscent() + yOffset;

		int length = text.length();
		int lineBegin = 0;
		
		AdjustHeightInfo result;
		
		boolean enterFlag = false;
		boolean onlyOne = true;
		
		for (int i = 0; i < length; i++) {
			char nowChar = text.charAt(i);
			int nowX = 0;
			int nextIndex = i;
			int corrNextIndex = 0;
			int charWidth = metrics.charWidth(nowChar);
			// A newline forces a break by acting as if the line overflowed. Any other zero-width
			// character leaves the pen where it is.
			if (charWidth == 0) {
				if (text.charAt(i) == '\n') {
					nowX = width + 1;
					enterFlag = true;
				} else {
					nowX = x;
				}
				nextIndex++;
			} else {
				nowX = x + charWidth;
			}
			int corr = 0;
			if (nowX > width) {
				// At a newline the text before it is appended with no added "\n". The newline
				// itself begins the next segment and gives the break.
				if(enterFlag) {
					sb.append(text.substring(lineBegin, i));
					lineBegin = i;
					enterFlag = false;
				} else {
					//标点符号修饰
					corr = PunctuationMuster.cutIndex(i, lineBegin, text, metrics, wordSpace, width);
					i = corr;
					
					int showWidth = 0;
					for (int k = 0; k < text.substring(lineBegin,i).length(); k++) {
						int w = metrics.charWidth(text.substring(lineBegin,i).charAt(k));
						if (w != 0) {
							showWidth += w;
						}
					}
					
					// If the segment chosen by cutIndex is still wider than width, counted without
					// word spacing, the break moves back one character.
					if (showWidth <= width) {
						sb.append(text.substring(lineBegin, i)).append("\n");
						lineBegin = i;
					} else {
						sb.append(text.substring(lineBegin, i - 1)).append("\n");
						lineBegin = i - 1;
					}
				}
				
				corrNextIndex = i;
				// Stops when one more line would not fit. With ascent 12, descent 3, font height
				// 16, line spacing 0 and height 40, the first check is 12 + 16 + 3 = 31, so y
				// moves to 29. The next check is 29 + 16 + 3 = 48 > 40, so the text is cut at i.
				if (y + metrics.getHeight() + metrics.getDescent() + lineSpace > height) {
					// If even the first line's descent does not fit, nothing is kept: the cut
					// position is 0 and the field is flagged throw-away.
					if (onlyOne && y + metrics.getDescent() > height) {
						result = createResult(height, text, sb.toString(), 0, true);
					} else {
						result = createResult(height, text, sb.toString(), corrNextIndex, false);
					}
					return result;
				}
				if (i != length - 1) {
					y += lineSpace;
				}
				x = 0;
				// The character that overflowed opens the new line, so the pen starts past its
				// width.
				nowX = charWidth;
				y += metrics.getHeight() + 1;
				onlyOne = false;
			}
			if (i == length - 1) {
				sb.append(text.substring(lineBegin, length)).append("\n");
			}
			if (charWidth > 0) {
				x = nowX + wordSpace;
			}
		}
		// Adding the descent lets the height cover the bottom of the last line.
		y += metrics.getDescent();

		// Overflow here is clamped to height. A single line in that state is thrown away with cut
		// position 0.
		if (y > height) {
			y = height;
			if(onlyOne) {
				return createResult(y, text, sb.toString(), 0, true);
			}
		}
		
		result = createResult(y, text, sb.toString(), length, false);
		// The used height never falls below minHeight, while the text height keeps the measured y.
		result.setUsedHeight((y < minHeight ? minHeight : y));
		return result;
	}
	
	/**
	 * Bold and italic are separate bit flags, so adding them gives the combined style. Callers
	 * fall back to style.getFont() when the loaded font is null.
	 */
	private static Font createFont(Style style, int fontSize) {
		int fontStyle = 0;
		fontStyle += style.isBold() ? Font.BOLD : 0;
		fontStyle += style.isItalic() ? Font.ITALIC : 0;
		return KDFont.loadFontFromJAR(style.getFontName(), fontStyle, fontSize);
	}
	
	/**
	 * Text counts as cut off when cutPos is not its length. The remainder is everything from
	 * cutPos on, or null when nothing was cut. One trailing "\n" is removed from the text to draw.
	 */
	private static AdjustHeightInfo createResult(int usedH, String oriText, String textToDraw, int cutPos, boolean isThrowAwayField) {
		boolean isTextCutOff = cutPos != oriText.length();
		String textRemain = isTextCutOff ? oriText.substring(cutPos) : null;
		if(StringUtils.isNotBlank(textToDraw) && textToDraw.endsWith("\n")) {
			textToDraw = textToDraw.substring(0, textToDraw.lastIndexOf("\n"));
		}
		AdjustHeightInfo result = new AdjustHeightInfo(usedH, textToDraw, textRemain);
		result.setTextHeight(usedH);
		result.setCutOff(isTextCutOff);
		result.setCutPosition(cutPos);
		result.setThrowAwayField(isThrowAwayField);
		return result;
	}
}
