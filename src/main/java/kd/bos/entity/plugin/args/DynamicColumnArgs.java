/*
 * Collects columns a plugin appends to a grid: the grid key and its bound data source are fixed,
 * and each addColumn call stores a DynamicColumn with title, field and width in call order.
 */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格动态列事件参数：插件可给数据表格追加列（列标题、分录字段、列宽）。
 */
public class DynamicColumnArgs {

    private final String gridKey;

    private final String dataSourceName;

    /**
     * Created empty and never replaced; getColumns returns this same list, so columns added to it
     * directly count too.
     */
    private final List<DynamicColumn> columns = new ArrayList<>();

    public DynamicColumnArgs(String gridKey, String dataSourceName) {
        this.gridKey = gridKey;
        this.dataSourceName = dataSourceName;
    }

    /**
     * 表格标识
     */
    public String getGridKey() {
        return gridKey;
    }

    /**
     * 表格绑定的分录
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * 追加的列，按加入顺序排在表格右边
     */
    public List<DynamicColumn> getColumns() {
        return columns;
    }

    /**
     * 追加一列
     *
     * @param title    列标题
     * @param fieldKey 明细行取值的分录字段
     * @param width    列宽，毫米
     */
    public void addColumn(String title, String fieldKey, float width) {
        // No checks: duplicates, null titles or a zero width are stored as given.
        columns.add(new DynamicColumn(title, fieldKey, width));
    }

    /**
     * 动态列
     */
    public static class DynamicColumn {

        private final String title;

        private final String fieldKey;

        private final float width;

        /**
         * An immutable value; all three fields are set only here.
         */
        public DynamicColumn(String title, String fieldKey, float width) {
            this.title = title;
            this.fieldKey = fieldKey;
            this.width = width;
        }

        public String getTitle() {
            return title;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public float getWidth() {
            return width;
        }
    }
}
