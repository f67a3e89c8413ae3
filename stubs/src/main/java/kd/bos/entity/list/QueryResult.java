package kd.bos.entity.list;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDException;

/**
 * Host stand-in: the rows of a list query (flat rows of the form named by the row type, a
 * property per list field key), with each row's values as the list shows them, the totals of
 * its decimal fields (prices are not totalled; a header field counts once per bill) and the
 * precision of its numbers.
 */
public class QueryResult {

    private final DynamicObjectCollection collection;
    private final List<FormatRowData> formatRowDatas = new ArrayList<>();
    private final List<SummaryResult> summaryResults = new ArrayList<>();
    private final NumberFormatProvider numberFormatProvider;

    public QueryResult(DynamicObjectCollection collection) {
        this.collection = collection;
        for (DynamicObject row : collection) {
            FormatRowData data = new FormatRowData();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object v = row.get(p.getName());
                data.put(p.getName(), new FormatFieldData(v instanceof ILocaleString ? v.toString() : v));
            }
            formatRowDatas.add(data);
        }
        MainEntityType entityType = entityType(collection);
        numberFormatProvider = entityType == null ? null : new NumberFormatProvider(entityType);
        if (entityType != null && collection.getDynamicObjectType() != null) {
            for (IDataEntityProperty p : collection.getDynamicObjectType().getProperties()) {
                IDataEntityProperty field = FilterField.create(entityType, p.getName()).getFieldProp();
                if (p instanceof ISimpleProperty && ((ISimpleProperty) p).getDbType() == Types.DECIMAL
                        && field instanceof DecimalProp && !(field instanceof PriceProp)) {
                    boolean header = field.getParent() == entityType;
                    summaryResults.add(new SummaryResult(p.getName(), total(p.getName(), ((DecimalProp) field).getScale(),
                            header)));
                }
            }
        }
    }

    private static MainEntityType entityType(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() == null) {
            return null;
        }
        try {
            return EntityMetadataCache.getDataEntityType(rows.getDynamicObjectType().getName());
        } catch (KDException e) {
            return null;
        }
    }

    /** The total of the field; a header field counts once per bill when rows repeat a bill. */
    private NumberPrecision total(String name, int scale, boolean header) {
        BigDecimal sum = BigDecimal.ZERO;
        java.util.Set<Object> bills = new java.util.HashSet<>();
        for (DynamicObject row : collection) {
            if (header && row.getPkValue() != null && !bills.add(row.getPkValue())) {
                continue;
            }
            Object v = row.get(name);
            if (v != null && !v.toString().trim().isEmpty()) {
                sum = sum.add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
            }
        }
        return new NumberPrecision(scale, null, false, sum);
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    /** The rows as shown, in the order of the collection. */
    public List<FormatRowData> getFormatRowDatas() {
        return formatRowDatas;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }
}
