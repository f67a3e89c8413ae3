package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: the properties of a data entity type, in their defined order.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** The property of that name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName() != null && p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /**
     * The collection (entry) properties, in their defined order; the flag (whether to include
     * inherited ones) makes no difference here.
     */
    public java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                list.add((kd.bos.dataentity.metadata.ICollectionProperty) p);
            }
        }
        return list;
    }
}
