package kd.bos.metadata.print.control;

/**
 * Host stand-in: a grid: columns (LayoutColumn) and rows holding cells.
 */
public class BaseGrid extends BaseContainer<BaseControl<?>> {
}
