package kd.bos.form.field.events;

/**
 * Host stand-in: asked before the F7 list of a base-data field opens.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
