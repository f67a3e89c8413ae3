package kd.bos.metadata.print.control;

/**
 * Host stand-in: a picture: the picture of a bound field (a URL, a file path or the bytes), or
 * an uploaded picture (imageKey, a URL). displayMode: "stretch" (fill the box), "fit" (keep the
 * proportions, default), "original" (natural size).
 */
public class Image extends BaseControl<Object> {

    private String imageKey;

    private String displayMode;

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }
}
