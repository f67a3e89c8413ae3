/*
 * Holds a column's settings in plain fields; by default it has no sequence type, default
 * alignment, and is visible both in the list and in lookup. getColType derives the type from the
 * source field: 2 for decimal or integer, 3 for date or date-time, 4 for boolean, else 0.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * Host stand-in: a list column showing one list field of the bills.
 */
public class ListColumn extends Control implements IListColumn {

    private String listFieldKey;

    private LocaleString caption;

    private Container parent;

    private int seq;

    private SeqColumnType seqColType = SeqColumnType.None;

    private String textAlign = "default";

    private int visible = ViewCommonUtil.VISIBLE_IN_LIST | ViewCommonUtil.VISIBLE_IN_LOOKUP;

    private IDataEntityProperty srcFieldProp;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getColType() {
        IDataEntityProperty p = srcFieldProp;
        if (p instanceof DecimalProp || p instanceof IntegerProp) {
            return 2;
        }
        if (p instanceof DateProp || p instanceof DateTimeProp) {
            return 3;
        }
        if (p instanceof BooleanProp) {
            return 4;
        }
        return 0;
    }

    @Override
    public Container getParent() {
        return parent;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public SeqColumnType getSeqColType() {
        return seqColType;
    }

    public void setSeqColType(SeqColumnType seqColType) {
        this.seqColType = seqColType;
    }

    @Override
    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** The field of the bill entity the column shows (null for a column of no field). */
    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    /** The stand-in's metadata hides no column. */
    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean isPC, boolean isLookUp) {
        return false;
    }
}
