package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in: an item of a combo box: the value kept and the caption shown.
 */
public class ComboItem {

    private LocaleString caption;

    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + ":" + (caption == null ? null : caption.getLocaleValue());
    }
}
