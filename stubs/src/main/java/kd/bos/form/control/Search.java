package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * Host stand-in: a search box. Entering a text tells the listeners, with the fields searched
 * (number and name unless set otherwise); a blank text clears the search (no fields).
 */
public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    private List<String> searchFieldKeys = new ArrayList<>(Arrays.asList("number", "name"));

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public void setSearchFieldKeys(List<String> searchFieldKeys) {
        this.searchFieldKeys = searchFieldKeys;
    }

    /** The user enters a text. */
    public void enter(String text) {
        List<Map<String, Object>> fields = null;
        if (text != null && !text.trim().isEmpty()) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("fieldName", new ArrayList<>(searchFieldKeys));
            field.put("value", new ArrayList<>(Arrays.asList(text.trim().split("\\s+"))));
            fields = new ArrayList<>();
            fields.add(field);
        }
        SearchEnterEvent e = new SearchEnterEvent(this, text, fields);
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(e);
        }
    }
}
