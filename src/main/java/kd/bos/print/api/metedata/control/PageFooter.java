package kd.bos.print.api.metedata.control;

/**
 * 页脚: printed at the bottom of every page; height in millimetres. The controls whose parentId
 * is its id are placed relative to it.
 */
public class PageFooter extends Control {
}
