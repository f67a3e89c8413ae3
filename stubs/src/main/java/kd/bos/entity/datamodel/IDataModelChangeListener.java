package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Host stand-in: told when a field value of a data model changes.
 */
public interface IDataModelChangeListener {

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
