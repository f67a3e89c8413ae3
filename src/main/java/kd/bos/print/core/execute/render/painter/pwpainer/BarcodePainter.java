/*
 * Draws a barcode widget as a Code 128 image onto the current page's PdfTemplate, taking the text
 * from the "barcode" entry of the widget's map output. The image is placed in the widget's
 * rectangle through addImage, so it is not drawn with the Graphics argument.
 */
package kd.bos.print.core.execute.render.painter.pwpainer;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

import kd.bos.print.core.data.field.MapField;
import kd.bos.print.core.execute.render.painter.PaintContext;
import kd.bos.print.core.model.widget.barcode.PWBarcode;

public class BarcodePainter extends BaseImagePainter<PWBarcode> {

    @Override
    public void paint(Graphics g) {
        PWBarcode pwBarcode = getPaintObj();

        PaintContext paintContext = getPaintContext();
        PdfTemplate pdftemplate = paintContext.getPdftemplate();
        // The output must be a MapField; any other field type makes this cast throw.
        MapField mapField = (MapField)pwBarcode.getOutputValue();
        Map config = mapField.getValue();
        String barText = (String)config.get("barcode");
        Rectangle rectangle = pwBarcode.getRectangle();

        Barcode128 barcode = new Barcode128();
        barcode.setCode(barText);
        barcode.setCodeType(Barcode.CODE128);
        // Bars and text are both black; the template supplies the content the image is built on.
        com.lowagie.text.Image image = barcode.createImageWithBarcode(pdftemplate, Color.BLACK, Color.BLACK);

        int width = rectangle.width;
        int height = rectangle.height;
        // The rectangle is in lom, and the image is stretched to the widget's full width and
        // height.
        addImage(image, width, height, rectangle.x, rectangle.y);
    }
}
