package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Host stand-in: the view of a report form, with the query parameters of its current query.
 */
public class ReportView extends FormView {

    private Object queryParam;

    public ReportView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    /** The parameters (filter values) of the report's current query. */
    public Object getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Object queryParam) {
        this.queryParam = queryParam;
    }
}
