package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

/**
 * Host stand-in: a text widget (label, text box, amount).
 */
public class PWText extends AbstractPrintWidgetText {
}
