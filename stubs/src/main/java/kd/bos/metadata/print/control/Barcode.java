package kd.bos.metadata.print.control;

/**
 * Host stand-in: a barcode or QR code of a field's value. The old engine of this host does not
 * print it.
 */
public class Barcode extends BaseControl<Object> {
}
