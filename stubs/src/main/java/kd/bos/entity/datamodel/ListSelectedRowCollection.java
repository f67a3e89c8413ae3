package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host stand-in: the rows selected in a list.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The bills' primary keys, each once, in selection order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getPrimaryKeyValue() != null) {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }
}
