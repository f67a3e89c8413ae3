package kd.bos.form.plugin;

import kd.bos.form.events.LoadWaterMarkInfoEventArgs;

/**
 * Host stand-in: a plug-in that computes the watermark of a form.
 */
public interface IWaterMarkPlugin {

    void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e);
}
