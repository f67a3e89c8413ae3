package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.option.ListUserOption;

/**
 * Host stand-in: the provider of a list's rows.
 */
public interface IListDataProvider {

    /** Whether a plug-in supplied the provider (rather than the list's own). */
    boolean isCustomListDataProvider();

    /** The number of rows. */
    int getRealCount();

    /** The rows from start (0 first), at most limit of them (limit &lt;= 0: all). */
    DynamicObjectCollection getData(int start, int limit);

    /** The list fields of the visible columns. */
    List<ListField> getVisibleSelectFieldList();

    ListUserOption getListUserOption();
}
