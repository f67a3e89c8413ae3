package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a filter set up in a template or a list, as JSON:
 * <pre>
 * {"filterRow": [{"fieldName": "billno", "compareType": "like", "value": [{"value": "PO%"}],
 *                 "leftBracket": "(", "rightBracket": "", "logic": "or"}, ...]}
 * </pre>
 * compareType is a QFilter compare type (=, !=, &gt;, &gt;=, &lt;, &lt;=, like, not like, in,
 * not in, is null, is not null); "in" takes every value, the others the first. logic ("and",
 * default, or "or"; also "0"/"1") joins a row to the next one.
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
