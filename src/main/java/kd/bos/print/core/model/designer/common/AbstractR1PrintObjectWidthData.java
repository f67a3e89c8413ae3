/*
 * Adds the name of a data source and the name of a bound field to a design object, the two
 * properties of IBindFieldSupport. Both start as null.
 */
package kd.bos.print.core.model.designer.common;

import kd.bos.print.core.model.IBindFieldSupport;

/**
 * A design object that can be bound to a field of a data source.
 */
public abstract class AbstractR1PrintObjectWidthData extends AbstractR1PrintObject implements IBindFieldSupport {

    private static final long serialVersionUID = 1L;

    private String datasource;
    /**
     * This field is set independently of datasource; setting one never changes the other.
     */
    private String bindField;

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    @Override
    public String getBindField() {
        return bindField;
    }

    @Override
    public void setBindField(String bindField) {
        this.bindField = bindField;
    }
}
