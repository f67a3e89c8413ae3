/*
 * Keeps one factory per thread, and in it one painter instance per painter key, so the same
 * painter object is reused for every matching widget on that thread. get creates the thread's
 * factory on first use; getPainter maps the widget to a key and creates and caches the painter the
 * first time that key is seen. Since painters are shared, callers must set the paint object,
 * context and paper info before each paint, as PaperPainter.paintPage does.
 */
package kd.bos.print.core.execute.render.painter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.MapField;
import kd.bos.print.core.execute.render.painter.pwpainer.PicturePainter;
import kd.bos.print.core.execute.render.painter.pwpainer.QRCodePainter;
import kd.bos.print.core.execute.render.painter.pwpainer.RichTextPainter;
import kd.bos.print.core.execute.render.painter.pwpainer.view.ViewWidgetPainter;
import kd.bos.print.core.model.ui.view.LabelCellViewPainter;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPicture;
import kd.bos.print.core.model.widget.PWRichText;
import kd.bos.print.core.model.widget.barcode.PWBarcode;
import kd.bos.util.ThreadLocals;

public class PainterFactory {
    /**
     *  手工关联老版画板
     */
    private final static String OLD_PAINTER = "oldPainter";

    /**
     * Each thread gets its own factory and painter map, so the HashMap is never used by two
     * threads.
     */
    private static ThreadLocal<PainterFactory> current = ThreadLocals.create();

    private static void set(PainterFactory rc) {
        current.set(rc);
    }

    public static PainterFactory get() {
        PainterFactory rc = current.get();

        // The first call on a thread creates and stores the factory; the value is read back from
        // the thread local.
        if (rc == null) {
            set(new PainterFactory());
        }

        return current.get();
    }

    /**
     * Cache of painters by key; entries live as long as the factory does.
     */
    private Map<String, IPainter> painterMap = new HashMap<String, IPainter>();

    /**
     * get a Painter from PainterMap by current IWidgetPaint ; if not exist ,put it to the Map
     * 
     * @param widget
     * @return
     */
    public IPainter getPainter(AbstractPrintWidget widget) {
        String painterKey = getPainterKey(widget);
        IPainter painter = painterMap.get(painterKey);
        if (painter == null) {
            // Creation compares the key with simple class names; rich text uses PWRichText's name
            // as its key, and any key not matched here, OLD_PAINTER included, gets a
            // ViewWidgetPainter.
            if (QRCodePainter.class.getSimpleName().equals(painterKey)) {
                painter = new QRCodePainter();
            } else if (PicturePainter.class.getSimpleName().equals(painterKey)) {
                painter = new PicturePainter();
            }else if (PWRichText.class.getSimpleName().equals(painterKey)) {
                painter = new RichTextPainter();
            } else {
                painter = new ViewWidgetPainter();
            }
            painterMap.put(painterKey, painter);
        }
        return painter;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Only LabelCellViewPainter's resources are released; the cached painters stay in the map.
        LabelCellViewPainter.release();
    }

    private String getPainterKey(AbstractPrintWidget widget) {
        // A barcode goes to the QR painter only when its output is a MapField whose "barcodeType"
        // is "QR_CODE"; any other type, or a missing entry, falls back to the view painter.
        if (widget instanceof PWBarcode) {
            Field outputValue = widget.getOutputValue();
            if (outputValue instanceof MapField) {
                MapField mapField = (MapField)outputValue;
                Map value = mapField.getValue();
                String type = (String)value.get("barcodeType");
                if ("QR_CODE".equals(type)) {
                    return QRCodePainter.class.getSimpleName();
                }
            }
            return OLD_PAINTER;
        }
        if (widget instanceof PWPicture) {
            return PicturePainter.class.getSimpleName();
        }
        if (widget instanceof PWRichText) {
            return PWRichText.class.getSimpleName();
        }
        // 其余控件使用老版画板
        return OLD_PAINTER;
    }

}
