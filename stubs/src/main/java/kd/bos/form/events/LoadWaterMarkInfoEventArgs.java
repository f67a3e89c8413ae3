package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.watermark.WaterMark;

/**
 * Host stand-in: a watermark plug-in is asked for the watermark to show.
 */
public class LoadWaterMarkInfoEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient WaterMark waterMark;

    public LoadWaterMarkInfoEventArgs(Object source) {
        super(source);
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }
}
