package kd.bos.print.core.model.designer.grid;

/**
 * A layout grid of the print design: fixed rows and columns arranging text and objects. Its rows
 * are output once each; a cell may still bind a field (of the current main row).
 */
public class LayoutGridObject extends AbstractGrid {

    private static final long serialVersionUID = 1L;

    public LayoutGridObject() {
        setType("LayoutGrid");
    }
}
