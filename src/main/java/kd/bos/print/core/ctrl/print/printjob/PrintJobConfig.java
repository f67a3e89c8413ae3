/*
 * Gives each print job one PageSetupModel, created with the config and never replaced, so callers
 * change it in place.
 */
package kd.bos.print.core.ctrl.print.printjob;

import kd.bos.print.core.ctrl.print.config.ui.PageSetupModel;

/**
 * 打印任务的设置。
 */
public class PrintJobConfig {

    private final PageSetupModel pageSetupModel = new PageSetupModel();

    /**
     * 页面设置(背景图等)，任务排出的每张纸都按它画背景。
     */
    public PageSetupModel getPageSetupModel() {
        return pageSetupModel;
    }
}
