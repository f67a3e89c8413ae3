package kd.bos.form.operate.imptapi;

/** Host stand-in: how imported entry rows are matched with the rows an object already has. */
public enum EntyRowMatchStyle {

    /** No matching: every imported row becomes a new entry row, after the existing ones. */
    OnlyEntry
}
