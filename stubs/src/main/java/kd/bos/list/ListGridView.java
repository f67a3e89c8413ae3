package kd.bos.list;

import kd.bos.form.container.Container;

/**
 * Host stand-in: the grid of a bill list, holding its columns.
 */
public class ListGridView extends Container {
}
