package kd.bos.print.api.metedata.control;

/**
 * 页眉: printed at the top of every page; height in millimetres. The controls whose parentId is
 * its id are placed relative to it.
 */
public class PageHeader extends Control {
}
