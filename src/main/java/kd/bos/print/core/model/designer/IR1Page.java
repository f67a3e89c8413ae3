package kd.bos.print.core.model.designer;

import kd.bos.print.core.model.designer.common.IContainer;

/**
 * One design page of a print template. Its children are the design objects placed on it.
 */
public interface IR1Page extends IContainer {

    /**
     * Height of the page footer in lom (0.1 mm), 0 without a footer.
     */
    int getFooterHeight();

    /**
     * Height of the page header in lom (0.1 mm), 0 without a header.
     */
    int getHeaderHeight();
}
