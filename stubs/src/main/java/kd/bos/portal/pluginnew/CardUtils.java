package kd.bos.portal.pluginnew;

import java.sql.ResultSet;
import java.util.List;

import host.HostDb;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Host stand-in: the portal's card helper, for the menus the current user has hidden on the
 * portal. They are the rows (fuserid, fmenuid) of the host table t_host_portalhidemenu.
 */
public class CardUtils {

    /** The ids of the menus the current user has hidden, by id. */
    public static List<String> getHideMenus() {
        return DB.query(DBRoute.meta, "SELECT fmenuid FROM t_host_portalhidemenu WHERE fuserid = ? ORDER BY fmenuid",
                new Object[] {RequestContext.get().getCurrUserId()}, HostDb.firstColumn(ResultSet::getString));
    }
}
