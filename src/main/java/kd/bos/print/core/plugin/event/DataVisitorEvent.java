package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.bos.print.core.ExecuteContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 初始化主数据访问前事件：插件可以调整每批查询的单据数及单张单据的分录行上限
 */
@SdkPublic
public class DataVisitorEvent implements Serializable {

    /**
     * 分批查询时每批最多汇总的分录行数
     */
    private static final int MAX_BATCH_ENTRY_SIZE = 100000;

    /**
     * 每批查询单据数：默认100，快速模式500
     */
    private int maxQuerySize;

    /**
     * 单张单据分录行上限，超出则不支持打印
     */
    private int maxEntrySize = 20000;

    public DataVisitorEvent() {
        this.maxQuerySize = ExecuteContext.get().isRunFast() ? 500 : 100;
    }

    public int getMaxQuerySize() {
        return maxQuerySize;
    }

    /**
     * A value below 1 is ignored, since a batch must hold at least one bill.
     */
    public void setMaxQuerySize(int maxQuerySize) {
        if (maxQuerySize > 0) {
            this.maxQuerySize = maxQuerySize;
        }
    }

    public int getMaxEntrySize() {
        return maxEntrySize;
    }

    /**
     * A value below 1 is ignored, and a value above 100000 (the entry rows one batch may hold)
     * is cut to 100000, so a single bill always fits into a batch or is refused.
     */
    public void setMaxEntrySize(int maxEntrySize) {
        if (maxEntrySize > 0) {
            this.maxEntrySize = Math.min(maxEntrySize, MAX_BATCH_ENTRY_SIZE);
        }
    }
}
