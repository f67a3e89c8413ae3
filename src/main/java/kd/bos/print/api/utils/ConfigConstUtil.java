package kd.bos.print.api.utils;

/**
 * 打印配置项, read from the system configuration (system properties).
 */
public class ConfigConstUtil {

    /** 引用数据源每次查询的最大行数 */
    public static int getRefQueryCount() {
        return Integer.getInteger("print.ref.querycount", 5000);
    }

    /** 旧打印引擎是否已关闭 */
    public static boolean isOldPrintClose() {
        return Boolean.getBoolean("print.oldprint.close");
    }
}
