package host.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Host stand-in: the code rule service ("ICodeRuleService"). A number is the setting
 * "coderule.prefix.FORMID" (default none), the date yyyyMMdd and a five-digit serial per form
 * and day, counted in the host table t_host_coderule.
 */
public class CodeRuleService implements ICodeRuleService {

    @Override
    public String getNumber(String formId, DynamicObject obj, String orgId) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        DB.execute(DBRoute.basedata, "INSERT INTO t_host_coderule (fformid, fday, fseq) VALUES (?, ?, 1)"
                + " ON DUPLICATE KEY UPDATE fseq = fseq + 1", new Object[] {formId, day});
        int seq = DB.query(DBRoute.basedata, "SELECT fseq FROM t_host_coderule WHERE fformid = ? AND fday = ?",
                new Object[] {formId, day}, rs -> rs.next() ? rs.getInt(1) : 1);
        return System.getProperty("coderule.prefix." + formId, "") + day + String.format("%05d", seq);
    }
}
