/*
 * Describes one entity in the export tree: its name, display name, ordered fields and child
 * formats. listFields and columnCount both recurse over the tree in the same depth-first order
 * that ExportWriter uses for columns, so a field's index in listFields' result is its column
 * index.
 */
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

/**
 * 引出格式：一个实体（单据头、分录或子分录）要引出的字段，按列的顺序，及其下级分录的格式。
 * 元数据服务 getExportWriter 以 JSON 数组给出，第一项是单据头，分录在 next 中。
 */
public class ExportWriterFormat {

    /** 实体标识：单据头为表单标识，分录为分录标识 */
    public String name;

    /** 实体名称 */
    public String displayName;

    /** 引出的字段，按列的顺序 */
    public List<FieldFormat> fields = new ArrayList<>();

    /** 下级分录的格式 */
    public List<ExportWriterFormat> next = new ArrayList<>();

    /**
     * 把本实体及各级下级分录的字段标识依次加入 list 并返回它：先本实体的字段，再逐个分录（深度优先）。
     * 基础资料字段的标识带属性，例如 customer.number。
     */
    public List<String> listFields(List<String> list) {
        for (FieldFormat field : fields) {
            list.add(field.key);
        }
        for (ExportWriterFormat sub : next) {
            sub.listFields(list);
        }
        return list;
    }

    /** 本实体及各级下级分录的列数 */
    public int columnCount() {
        // For example, a header with 3 fields whose single entry has 2 fields and a sub-entry of 1
        // field gives 3 + 2 + 1 = 6.
        int count = fields.size();
        for (ExportWriterFormat sub : next) {
            count += sub.columnCount();
        }
        return count;
    }

    /** 一个引出字段：标识、标题及类型（text、decimal、date、basedata、combo、boolean 等） */
    public static class FieldFormat {

        public String key;

        public String caption;

        public String type;

        public FieldFormat() {
        }

        public FieldFormat(String key, String caption, String type) {
            this.key = key;
            this.caption = caption;
            this.type = type;
        }
    }
}
