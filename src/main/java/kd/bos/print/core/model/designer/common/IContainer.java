package kd.bos.print.core.model.designer.common;

import java.util.List;

/**
 * A design element that holds other design elements, such as a page.
 */
public interface IContainer extends IElement {

    /**
     * The child elements in design order. The list is the container's own, so adding to it adds
     * a child.
     */
    @SuppressWarnings("rawtypes")
    List getChildren();
}
