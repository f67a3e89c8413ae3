package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.Control;

/**
 * 布局表格(及数据表格)的列: parentId is the grid's id, index the column number and width the
 * column width in millimetres.
 */
public class LayoutGridColumn extends Control {
}
