package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.BillList;

/**
 * Host stand-in: the view of a bill list form. Selecting rows of its bill list goes by the bills'
 * primary keys.
 */
public class ListView extends AbstractListView {

    public ListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    protected void selectRows(AbstractGrid grid, List<String> values) {
        if (!(grid instanceof BillList)) {
            super.selectRows(grid, values);
            return;
        }
        BillList list = (BillList) grid;
        list.clearSelection();
        for (String pk : values) {
            list.selectRow(new ListSelectedRow(list.toPrimaryKey(pk.trim())));
        }
    }
}
