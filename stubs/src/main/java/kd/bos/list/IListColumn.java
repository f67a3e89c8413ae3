package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

/**
 * Host stand-in: a column of a list: the list field it shows, caption, data type, position and
 * visibility.
 */
public interface IListColumn {

    /** The list field shown (a field key, "org.name" for a property of a base-data field). */
    String getListFieldKey();

    LocaleString getCaption();

    /** The data type of the column's values (0 text, 2 number, 3 date, 4 yes/no). */
    int getColType();

    /** The container holding the column (the grid view, a group, a merged column). */
    Container getParent();

    /** The display order. */
    int getSeq();

    SeqColumnType getSeqColType();

    /** left, center, right, or default. */
    String getTextAlign();

    /** Visible flags, see ViewCommonUtil. */
    int getVisible();

    /** Whether the entity's metadata hides the column. */
    boolean isListColumnHidden(EntityType entityType, boolean isPC, boolean isLookUp);
}
