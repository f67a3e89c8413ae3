package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.Control;

// 布局表格
public class LayoutGrid extends Control {
}
