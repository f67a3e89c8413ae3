package kd.bos.form;

/**
 * Host stand-in: the parameters of a form opened on the mobile client.
 */
public class MobileFormShowParameter extends FormShowParameter {
}
