package kd.bos.print.core.model.ui.component;

import java.io.Serializable;

/**
 * Page attributes of a painting: the body margins of the paper. Margins are kept in lom
 * (0.1 mm). The getters take a zoom in per mille (1000 is actual size) and give millimetres at
 * that zoom, so getBodyTopMargin(1000) of a 150 lom margin is 15.
 */
public class PainterAttributeManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final float LOM_PER_MM = 10f;
    private static final float ZOOM_ONE = 1000f;

    private int bodyTopMargin;
    private int bodyBottomMargin;
    private int leftMargin;
    private int rightMargin;

    public float getBodyTopMargin(int zoom) {
        return toMillimetre(bodyTopMargin, zoom);
    }

    public float getBodyBottomMargin(int zoom) {
        return toMillimetre(bodyBottomMargin, zoom);
    }

    public float getLeftMargin(int zoom) {
        return toMillimetre(leftMargin, zoom);
    }

    public float getRightMargin(int zoom) {
        return toMillimetre(rightMargin, zoom);
    }

    /**
     * @param lom top margin in lom (0.1 mm)
     */
    public void setBodyTopMargin(int lom) {
        this.bodyTopMargin = lom;
    }

    public void setBodyBottomMargin(int lom) {
        this.bodyBottomMargin = lom;
    }

    public void setLeftMargin(int lom) {
        this.leftMargin = lom;
    }

    public void setRightMargin(int lom) {
        this.rightMargin = lom;
    }

    private static float toMillimetre(int lom, int zoom) {
        return lom / LOM_PER_MM * zoom / ZOOM_ONE;
    }
}
