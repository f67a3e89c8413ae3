/*
 * Holds one instance of each print service and hands it back on request. Each register overload is
 * chosen by the argument's type and overwrites that service's slot, so registering a second
 * service of the same type replaces the first. A getter returns null for any service that has not
 * been registered, so registration has to happen before the print code asks for that service.
 */
package kd.bos.print.core.service;

import kd.bos.print.core.data.IPrintDataProvider;

/**
 * 服务代理类
 */
public class PrintServiceProxy {

    /**
     * Each field is one slot, set only by the register overload with the matching parameter type.
     */
    private IFontService fontService;
    private IUserService userService;
    private IAttachmentService attachmentService;
    private IPrintDataProvider dataProvider;
    private IFormulaService formulaService;
    private ISensitiveService sensitiveService;
    private ICacheService cacheService;


    public void register(IFontService fontService) {
        this.fontService = fontService;
    }

    public void register(IAttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }


    public void register(IUserService userService) {
        this.userService = userService;
    }

    public void register(IPrintDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void register(IFormulaService formulaService) {
        this.formulaService = formulaService;
    }


    public void register(ISensitiveService sensitiveService) {
        this.sensitiveService = sensitiveService;
    }

    public void register(ICacheService cacheService) {
        this.cacheService = cacheService;
    }

    public IFontService getFontService() {
        return fontService;
    }

    public IUserService getUserService() {
        return userService;
    }

    /**
     * Returns the registered IPrintDataProvider; the getter's name does not follow the type name
     * as the other getters do.
     */
    public IPrintDataProvider getDataService() {
        return dataProvider;
    }

    public IFormulaService getFormulaService() {
        return formulaService;
    }

    public IAttachmentService getAttachmentService() {
        return attachmentService;
    }

    public ISensitiveService getSensitiveService() {
        return sensitiveService;
    }

    public ICacheService getCacheService() {
        return cacheService;
    }
}
