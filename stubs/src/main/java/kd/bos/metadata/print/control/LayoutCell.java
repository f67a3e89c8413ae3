package kd.bos.metadata.print.control;

/**
 * Host stand-in: a cell of a layout grid row, at the index of its column, holding controls.
 */
public class LayoutCell extends BaseContainer<BaseControl<?>> {
}
