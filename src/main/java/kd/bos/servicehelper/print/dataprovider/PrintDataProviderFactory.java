/*
 * Chooses a data provider class from the print type string.
 */
package kd.bos.servicehelper.print.dataprovider;

/**
 * 旧打印数据提供者工厂
 */
public final class PrintDataProviderFactory {

    /**
     * 单据
     */
    public static final String BILL = "billForm";

    /**
     * 列表选中行
     */
    public static final String QUERY_LIST = "querylist";

    /**
     * 动态表单
     */
    public static final String DYNAMIC = "dynamic";

    /**
     * 报表
     */
    public static final String REPORT = "report";

    private PrintDataProviderFactory() {
    }

    /**
     * 按打印类型取数据提供者：dynamic、report 打印页面上表单的当前数据，其他（单据、列表）按主键取单据。
     */
    public static AbstractPrintDataProvider createProvider(String type) {
        // Only "dynamic" and "report" read page data. "billForm", "querylist", null and any
        // unknown type all get the bill provider, which loads by primary key.
        if (DYNAMIC.equals(type) || REPORT.equals(type)) {
            return new DynamicPrintDataProvider();
        }
        return new BillPrintDataProvider();
    }
}
