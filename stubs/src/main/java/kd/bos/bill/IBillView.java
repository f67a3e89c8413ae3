package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * Host stand-in: the view of a bill form.
 */
public interface IBillView extends IFormView {
}
