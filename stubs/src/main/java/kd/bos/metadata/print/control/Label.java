package kd.bos.metadata.print.control;

/**
 * Host stand-in: a fixed text (bindText).
 */
public class Label extends BaseControl<Object> {
}
