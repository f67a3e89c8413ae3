package kd.bos.print.core.model;

/**
 * An object bound to a field of a data source: the designer objects and the print widgets that
 * take their value from data.
 */
public interface IBindFieldSupport {

    /**
     * The data source key, for example the form id, "form.entry" or "$DsKey=[System]".
     */
    String getDatasource();

    void setDatasource(String datasource);

    /**
     * The bound field key, or an expression such as "=getPageNumber()" for the system source.
     */
    String getBindField();

    void setBindField(String bindField);
}
