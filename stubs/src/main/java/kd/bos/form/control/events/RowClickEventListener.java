package kd.bos.form.control.events;

/**
 * Host stand-in: listens to clicks on grid rows.
 */
public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
