package kd.bos.metadata.print.control;

/**
 * Host stand-in: an amount: a text box for a number, printed with its format (e.g. "#,##0.00").
 */
public class Amount extends Text {
}
