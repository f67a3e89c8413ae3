package kd.bos.form.control.events;

/**
 * Host stand-in: asked for the watermark of a control.
 */
public interface WaterMarkListener {

    default void getWaterMarkInfos(WaterMarkEvent evt) {
    }
}
