/*
 * Groups the paper settings, template name and watermark that painters read for a model. copy
 * yields a separate holder that can be changed for one page without changing the shared instance.
 */
package kd.bos.print.core.execute.render.painter;

import kd.bos.form.watermark.WaterMark;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;

/**
 * 纸张信息：模板的纸张设置(大小、边距、背景图)、模板名(输出文件名)及水印。
 * 一个模型的各页共用同一份，需按页改动时(动态纸张)先 copy。
 */
public class PaintPaperInfo {

    private R1PrintInfo r1PrintInfo;

    private String tplName;

    private WaterMark waterMark;

    public R1PrintInfo getR1PrintInfo() {
        return r1PrintInfo;
    }

    public void setR1PrintInfo(R1PrintInfo r1PrintInfo) {
        this.r1PrintInfo = r1PrintInfo;
    }

    public String getTplName() {
        return tplName;
    }

    public void setTplName(String tplName) {
        this.tplName = tplName;
    }

    /**
     * null 为不加水印
     */
    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }

    /**
     * 浅复制：各属性仍是同一对象，要改纸张设置时给副本设一个新的 R1PrintInfo
     */
    public PaintPaperInfo copy() {
        PaintPaperInfo copy = new PaintPaperInfo();
        // The fields are assigned, not cloned, so changing the R1PrintInfo object itself still
        // affects every page that shares it; only replacing it on the copy is isolated.
        copy.r1PrintInfo = this.r1PrintInfo;
        copy.tplName = this.tplName;
        copy.waterMark = this.waterMark;
        return copy;
    }
}
