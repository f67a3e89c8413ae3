package kd.bos.template.orgctrl.utils;

import kd.bos.context.RequestContext;

/**
 * 打印模板组织隔离的参数。
 */
public class ParamUtils {

    private ParamUtils() {
    }

    /**
     * 是否开启打印模板组织隔离：系统属性 "&lt;租户id&gt;_printtpl.org.enable" 为 true 时开启，未设置时关闭
     * （与打印设计器判断模板是否可编辑的开关相同）。
     *
     * @return true 开启
     */
    public static boolean isTemplateOrgIsolated() {
        return Boolean.parseBoolean(
                System.getProperty(RequestContext.get().getTenantId() + "_printtpl.org.enable", "false"));
    }
}
