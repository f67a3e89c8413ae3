/*
 * Keeps per-thread settings for a print export: the task, form and app ids, a preview flag, PDF
 * page limits, a page-separation flag and the painter used for image output. Code on the same
 * thread shares one instance through get, which creates and installs an empty context on first
 * use. set replaces that instance. The painter is resolved lazily from a tenant-level switch.
 */
package com.dornemex.bos.ctrl.helper;

import com.dornemex.bos.ctrl.print.ui.view.BasicPainterView;
import com.dornemex.bos.ctrl.print.ui.view.ImagePainter;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ThreadLocals;

/**
 * 打印图片输出上下文
 */
public class ExportContext {

    /**
     * There is one context per thread; a value set on one thread is not seen by another.
     */
    private static ThreadLocal<ExportContext> current = ThreadLocals.create();

    public static void set(ExportContext context) {
        current.set(context);
    }

    public static ExportContext get() {
        ExportContext context = current.get();
        if (context == null) {
            set(new ExportContext());
        }
        // The slot is read again so the caller receives the instance that set has just stored.
        return current.get();
    }

    /**
     * 任务id
     */
    private String taskId;

    /**
     * 表单id
     */
    private String formId;

    /**
     * 应用id
     */
    private String appId;

    /**
     * 当前打印是否为预览打印
     */
    private boolean preview;

    /**
     * 打印任务生成pdf最大页数
     */
    private int pdfMaxPageSize = 10000;

    /**
     * 单个pdf生成最大页数
     */
    private int maxOnePdfSize = 500;

    /**
     * 生成pdf是否分页
     */
    private boolean isPageSeparation;


    private BasicPainterView imagePainter;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public int getPdfMaxPageSize() {
        return pdfMaxPageSize;
    }

    public void setPdfMaxPageSize(int pdfMaxPageSize) {
        this.pdfMaxPageSize = pdfMaxPageSize;
    }

    public boolean isPageSeparation() {
        return isPageSeparation;
    }

    public void setPageSeparation(boolean isPageSeparation) {
        this.isPageSeparation = isPageSeparation;
    }

    public int getMaxOnePdfSize() {
        return maxOnePdfSize;
    }

    public void setMaxOnePdfSize(int maxOnePdfSize) {
        this.maxOnePdfSize = maxOnePdfSize;
    }

    public BasicPainterView getImagePainter() {
        if (imagePainter == null) {
            // 租户级开关，开启时使用快速图片绘制
            String printModelFast = SystemPropertyUtils.getProptyByTenant("OLD_PRT_FAST_MODEL", RequestContext.get().getTenantId());
            // Only the exact string "true" enables the fast ImagePainter. Otherwise the painter
            // stays null, and the tenant property is read again on the next call unless
            // setImagePainter supplies a painter.
            if("true".equals(printModelFast)){
                imagePainter = new ImagePainter();
            }
        }
        return imagePainter;
    }

    public void setImagePainter(BasicPainterView imagePainter) {
        this.imagePainter = imagePainter;
    }

}
