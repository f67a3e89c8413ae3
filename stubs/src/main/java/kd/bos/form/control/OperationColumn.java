package kd.bos.form.control;

/**
 * Host stand-in: a grid column of operation links (no data of its own).
 */
public class OperationColumn extends Control {
}
