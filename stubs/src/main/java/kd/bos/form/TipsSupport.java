package kd.bos.form;

import kd.bos.form.control.Control;

/**
 * Host stand-in: a control that can show a tip next to it.
 */
public class TipsSupport extends Control {
}
