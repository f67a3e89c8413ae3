package kd.bos.filter;

import kd.bos.form.container.Container;

/**
 * Host stand-in: the filter panel of a list. The host's lists have no filter panel conditions
 * (a list shows every bill, see BillList.generalFilterParameter), so refreshing only binds the
 * panel again.
 */
public class FilterContainer extends Container {

    /** Takes the user's current filter values again and shows them. */
    public void refresh() {
        bindData(null);
    }
}
