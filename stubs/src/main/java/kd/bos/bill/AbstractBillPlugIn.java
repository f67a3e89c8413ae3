package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Host stand-in: the base of a bill form's plug-in.
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
