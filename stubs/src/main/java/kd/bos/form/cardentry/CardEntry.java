package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/**
 * Host stand-in: an entry shown as cards instead of grid rows.
 */
public class CardEntry extends EntryGrid {
}
