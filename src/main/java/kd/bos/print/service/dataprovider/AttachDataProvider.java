/*
 * Reads the attachment names uploaded to a form's attachment panels in a single query and groups
 * them first by bill id and then by panel key.
 */
package kd.bos.print.service.dataprovider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.print.core.data.datasource.FormDataSource;

/**
 * 附件面板数据：取单据附件面板中上传的附件名称（附件面板的附件记在 t_bas_attachment，按单据类型、
 * 单据主键及附件面板标识登记）。
 */
public class AttachDataProvider {

    /**
     * Only the static method is used, so no instances are made.
     */
    private AttachDataProvider() {
    }

    /**
     * 取单据附件面板中的附件名称。
     *
     * @param dataSource 单据数据源（取其表单标识）
     * @param ids        单据主键
     * @param attachKeys 附件面板标识
     * @return 单据主键 -> 附件面板标识 -> 附件名称（按上传顺序），没有附件的单据不在其中
     */
    public static Map<String, Map<String, List<String>>> getAttachPanelObjs(FormDataSource dataSource,
            List<String> ids, Set<String> attachKeys) {
        // The map is built before the empty check, so an empty id or key set returns an empty
        // HashMap without running a query.
        Map<String, Map<String, List<String>>> result = new HashMap<>(ids.size());
        if (ids.isEmpty() || attachKeys.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // The where clause combines three conditions: bill type equals the form id, bill id is in
        // ids, and panel is in attachKeys. Ordering by fid sets the order of names within each
        // panel list.
        sql.append("select finterid, fattachmentpanel, fattachmentname from t_bas_attachment where fbilltype = ? and",
                dataSource.getFormId());
        sql.appendIn("finterid", ids.toArray());
        sql.append(" and");
        sql.appendIn("fattachmentpanel", attachKeys.toArray());
        sql.append(" order by fid");
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                String name = rs.getString("fattachmentname");
                // Rows with a null name are skipped, so a bill whose rows all lack names does not
                // appear in the result at all.
                if (name == null) {
                    continue;
                }
                // Inner maps and lists are created on first hit. For example, rows (1, a, x) and
                // (1, a, y) give {1: {a: [x, y]}}.
                result.computeIfAbsent(rs.getString("finterid"), k -> new HashMap<>(4))
                        .computeIfAbsent(rs.getString("fattachmentpanel"), k -> new ArrayList<>())
                        .add(name);
            }
            return result;
        });
    }
}
