package kd.bos.print.core.model.designer.common;

/**
 * An element of a design model, identified by its id.
 */
public interface IElement {

    String getId();

    void setId(String id);
}
