package kd.bos.form.control.events;

/**
 * Host stand-in: listens to clicks on the items of a control (toolbar, menu).
 */
public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
