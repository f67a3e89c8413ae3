package kd.bos.print.core.model.designer.grid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.common.IElement;

/**
 * A row of a design grid: its height in lom (0.1 mm) and one cell per column.
 */
public abstract class AbstractRow implements IElement, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int height;
    private List<AbstractCell> cells = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Null for an index outside the row.
     */
    public AbstractCell getCell(int index) {
        if (index < 0 || index >= cells.size()) {
            return null;
        }
        return cells.get(index);
    }

    public int getCellCount() {
        return cells.size();
    }

    public void addCell(AbstractCell cell) {
        cells.add(cell);
    }

    public List<AbstractCell> getCells() {
        return cells;
    }
}
