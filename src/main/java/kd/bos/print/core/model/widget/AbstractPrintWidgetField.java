/*
 * Adds the names of a data source and of one of its fields to the base widget. They are two plain
 * strings, read and written through the bind-field interface; nothing here resolves or checks
 * them.
 */
package kd.bos.print.core.model.widget;

import kd.bos.print.core.model.IBindFieldSupport;

/**
 * A widget whose value may come from a field of a data source.
 */
public abstract class AbstractPrintWidgetField extends AbstractPrintWidget implements IBindFieldSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Both stay null until set, and a copy made through the base copy keeps the same strings.
     */
    private String datasource;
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
