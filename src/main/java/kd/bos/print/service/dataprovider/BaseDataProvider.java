/*
 * Base class for print data providers. It stores the plugin proxy and the main entity, which
 * subclasses read through the getters. It loads image bytes by passing the url to ImageUtil.
 */
package kd.bos.print.service.dataprovider;

import kd.bos.entity.MainEntityType;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.plugin.PrintPluginProxy;

/**
 * 打印数据提供者的基类：持有打印插件代理及当前取数的主实体，并提供图片取数。
 */
public abstract class BaseDataProvider implements IPrintDataProvider {

    /**
     * 打印插件代理，模板未配置插件时为null
     */
    private PrintPluginProxy pluginProxy;

    /**
     * 当前取数的主实体
     */
    private MainEntityType mainEntityType;

    public PrintPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    /**
     * Each call replaces the previous proxy, and null is stored as given.
     */
    @Override
    public void setPluginProxy(PrintPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /**
     * 取图片内容：模板上传图片的资源ID、http地址、文件服务路径等。
     */
    @Override
    public byte[] getImageByte(String url) {
        // Returns the bytes from ImageUtil unchanged, with no caching or checks added here.
        return ImageUtil.getImageByUrl(url);
    }
}
