package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.print.control.BaseContainer;
import kd.bos.metadata.print.control.BaseControl;

/**
 * Host stand-in: an old-format print template: the page (root ap) and a flat list of controls,
 * each naming its parent (the page, a grid, a row, a cell) by id and its place there by index.
 * The controls by id are kept in the private field mapItems.
 */
public class PrintMetadata extends FormMetadata {

    private PrintFormAp rootAp;

    private List<BaseControl<?>> items = new ArrayList<>();

    private Map<String, BaseControl<?>> mapItems = new LinkedHashMap<>();

    public PrintFormAp getRootAp() {
        return rootAp;
    }

    public void setRootAp(PrintFormAp rootAp) {
        this.rootAp = rootAp;
    }

    public List<BaseControl<?>> getItems() {
        return items;
    }

    /** Sets the controls and links each container to its children, in index order. */
    public void setItems(List<BaseControl<?>> items) {
        this.items = items == null ? new ArrayList<>() : items;
        mapItems = new LinkedHashMap<>();
        for (BaseControl<?> item : this.items) {
            mapItems.put(item.getId(), item);
            if (item instanceof BaseContainer) {
                ((BaseContainer<?>) item).get().clear();
            }
        }
        for (BaseControl<?> item : this.items) {
            BaseControl<?> parent = item.getParentId() == null ? null : mapItems.get(item.getParentId());
            if (parent instanceof BaseContainer) {
                ((BaseContainer<?>) parent).get().add(item);
            }
        }
        for (BaseControl<?> item : this.items) {
            if (item instanceof BaseContainer) {
                ((BaseContainer<?>) item).get().sort(Comparator.comparingInt(BaseControl::getIndex));
            }
        }
    }

    /** The control with that id, or null. */
    public BaseControl<?> getItem(String id) {
        return mapItems.get(id);
    }

    /**
     * The types of the template's own (custom) data sources, by name. This host holds no custom
     * data source types: the map is empty.
     */
    public Map<String, DynamicObjectType> getDynamicObjectTypes() {
        return new LinkedHashMap<>();
    }
}
