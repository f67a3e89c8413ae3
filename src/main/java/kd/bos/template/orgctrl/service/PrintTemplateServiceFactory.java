/*
 * Holds one PrintTemplateService, created when the class loads, and returns that same instance to
 * every caller.
 */
package kd.bos.template.orgctrl.service;

/**
 * 打印模板服务的工厂。
 */
public class PrintTemplateServiceFactory {

    private static final PrintTemplateService SERVICE = new PrintTemplateService();

    private PrintTemplateServiceFactory() {
    }

    public static PrintTemplateService getService() {
        return SERVICE;
    }
}
