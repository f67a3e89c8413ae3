package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

/**
 * Host stand-in: the total of a numeric list field over the rows of a query.
 */
public class SummaryResult {

    private final String fieldName;
    private final NumberPrecision numberPrecision;

    public SummaryResult(String fieldName, NumberPrecision numberPrecision) {
        this.fieldName = fieldName;
        this.numberPrecision = numberPrecision;
    }

    /** The list field key. */
    public String getFieldName() {
        return fieldName;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }
}
