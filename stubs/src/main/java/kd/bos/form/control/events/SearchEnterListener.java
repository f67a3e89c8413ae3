package kd.bos.form.control.events;

/**
 * Host stand-in: listens to the search texts entered in a search box.
 */
public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
