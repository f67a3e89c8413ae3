package host.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mservice.form.FormService;

/**
 * Host stand-in: the form metadata service of this host; a form's app is the bizappid of its
 * bos_formmeta row (table t_meta_formdesign).
 */
public class FormMetaService implements FormService {

    @Override
    public String getAppId(String formId) {
        return DB.query(DBRoute.of("meta"), "SELECT fbizappid FROM t_meta_formdesign WHERE fnumber = ?",
                new Object[] {formId}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
