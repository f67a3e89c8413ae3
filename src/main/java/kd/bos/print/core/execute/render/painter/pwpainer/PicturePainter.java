/*
 * Draws a picture widget: the image is loaded by key from the shared image cache, placed on the
 * PDF template either at its own size or scaled to fit the widget, and then the border is drawn
 * with the Graphics. When the output is not an ImageField or no image is returned, nothing is
 * drawn, not even the border.
 */
package kd.bos.print.core.execute.render.painter.pwpainer;

import com.lowagie.text.Image;

import java.awt.Graphics;
import java.awt.Rectangle;

import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.model.ui.view.StyleRender;
import kd.bos.print.core.model.widget.PWPicture;

public class PicturePainter extends BaseImagePainter<PWPicture> {
    @Override
    public void paint(Graphics g) {
        PWPicture paintObj = getPaintObj();
        
        Field field = paintObj.getOutputValue();
        // Any other field type leaves the widget blank, border included.
        if (!(field instanceof ImageField)) {
            return;
        }
        
        ImageField outputValue = (ImageField)field;
        String imageKey = outputValue.getValue();

        com.lowagie.text.Image image = context.getShareResource().getImageShare().getOrGenImage(imageKey);
        if (image == null) {
            return;
        }
        
        int scaleType = paintObj.getScaleType();
        // SCALE_NONE keeps the image's own size, cut to the box; every other scale type fits it to
        // the box.
        if(scaleType==PWPicture.SCALE_NONE){
        	drawImageOri(paintObj, image);
        }else{
        	drawImageScale(paintObj, image);
        }
        
        // The border is drawn last, with the Graphics in pixel units.
        drawBorder(g, paintObj);
    }
    
    /**
     * 不进行图片拉伸的绘制方式(原始比例绘制图片)
     * @param paintObj
     * @param image
     */
    private void drawImageOri(PWPicture paintObj,com.lowagie.text.Image image) {
    	Rectangle rectangle = paintObj.getRectangle();
    	
    	Style style = paintObj.getStyle();
        float move = 0;
        // Only the left border is checked, and its width is used as the inset on every side.
        if (!style.getBorder(Styles.Position.LEFT).isNull()) {
            int width = style.getBorderLineStyle(Styles.Position.LEFT).getWidth();
           	// The box shrinks by twice the inset on each side, and the image is moved right by
           	// half the inset and down by the full inset.
           	move = pixelToLom(width)+1;
        }
    	addImageOri( image, rectangle.width - move*2, rectangle.height - move*2, rectangle.x + move/2, rectangle.y + move );
    }
    
    /**
     * 需要进行图片拉伸的绘制方式
     * @param paintObj
     * @param image
     */
    private void drawImageScale(PWPicture paintObj,com.lowagie.text.Image image) {
    	Rectangle rectangle = paintObj.getRectangle();
    	
        float imageWidth = image.getWidth();
		float imageHeight = image.getHeight();
		
		// The larger ratio decides the fit; image 400x200 in box 200x200 gives rates 2 and 1, so
		// 200x100, while image 50x50 in box 200x100 gives 0.25 and 0.5, so it is enlarged to
		// 100x100.
		float xRate = imageWidth / rectangle.width;
        float yRate = imageHeight / rectangle.height;
        float rate = xRate > yRate ? xRate : yRate;
        
        if (rate == xRate) {
	        imageWidth = rectangle.width;
	        imageHeight = imageHeight / rate;
	    } else {
	        imageWidth = imageWidth / rate;
	        imageHeight = rectangle.height;
        }
        
        // 减去边框宽度
        Style style = paintObj.getStyle();
        float move = 0;
        if (!style.getBorder(Styles.Position.LEFT).isNull()) {
            int width = style.getBorderLineStyle(Styles.Position.LEFT).getWidth();
           	// The border width in lom is taken off twice in each direction, once for each side.
           	move = pixelToLom(width);
    		imageWidth -= 2*move;
            imageHeight -= 2*move;
        }
        
    	// Same offsets as the unscaled case: half the inset in x and the full inset in y.
    	addImage( image, imageWidth, imageHeight, rectangle.x + move/2, rectangle.y + move );
    }
    
    /**
     * 绘制边框
     * @param g
     * @param paintObj
     */
    private void drawBorder(Graphics g,PWPicture paintObj) {
    	Style style = paintObj.getStyle();
        // No left border means no border at all; otherwise the lom rectangle is converted to
        // pixels for the Graphics.
        if (style.getBorder(Styles.Position.LEFT).isNull()) {
            return;
        }
        
    	Rectangle rectangle = paintObj.getRectangle();
        StyleRender.drawBorders(lomToPixel(rectangle.x), lomToPixel(rectangle.y), lomToPixel(rectangle.width), lomToPixel(rectangle.height), style, g);
    }
}
