package host.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;

/**
 * Host stand-in: the permission service of this host. A user holds a permission item on a form
 * when the host table t_host_userperm has a row (fuserid, fappid, fentitynum, fpermitemid) for
 * it; a row with a blank app holds in every app, a row with entity "*" on every form; asked
 * with a blank app, a row of any app answers. Field permissions come from the host table
 * t_host_fieldcontrol (fuserid, fentitynum, forgid, ffieldkey, fnowrite): a row makes the field
 * unreadable for the user in that organisation, or only not writable when fnowrite is '1'.
 */
public class PermissionServiceImpl implements PermissionService {

    @Override
    public boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        String sql = "SELECT COUNT(*) FROM t_host_userperm WHERE fuserid = ? AND fpermitemid = ?"
                + " AND (fentitynum = ? OR fentitynum = '*')";
        Object[] params = {userId, permItemId, entityNum};
        if (appId != null && !appId.trim().isEmpty()) {
            // rows of that app, or of every app
            sql += " AND (fappid IS NULL OR fappid = '' OR fappid = ?)";
            params = new Object[] {userId, permItemId, entityNum, appId};
        }
        Integer count = DB.query(DBRoute.of("permission"), sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
        return count != null && count > 0;
    }

    @Override
    public FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        Map<Long, FieldControlRule> byOrg = DB.query(DBRoute.of("permission"),
                "SELECT forgid, ffieldkey, fnowrite FROM t_host_fieldcontrol WHERE fuserid = ? AND fentitynum = ?"
                        + " ORDER BY forgid, ffieldkey", new Object[] {userId, entityNum}, rs -> {
                    Map<Long, FieldControlRule> rules = new LinkedHashMap<>();
                    while (rs.next()) {
                        FieldControlRule rule = rules.computeIfAbsent(rs.getLong(1), org -> new FieldControlRule());
                        String field = rs.getString(2);
                        rule.getCanNotWriteFields().add(field);
                        rule.getCanNotWriteRuleFields().add(field);
                        if (!"1".equals(rs.getString(3))) {
                            rule.getCanNotReadFields().add(field);
                            rule.getCanNotReadRuleFields().add(field);
                        }
                    }
                    return rules;
                });
        FieldControlRules rules = new FieldControlRules();
        for (Map.Entry<Long, FieldControlRule> e : byOrg.entrySet()) {
            FieldControlRuleDto dto = new FieldControlRuleDto();
            dto.setMainOrgId(e.getKey());
            dto.setFieldControlRule(e.getValue());
            rules.getFieldControlRuleDtos().add(dto);
        }
        return rules;
    }
}
