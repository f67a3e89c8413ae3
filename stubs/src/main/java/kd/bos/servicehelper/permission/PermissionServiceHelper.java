package kd.bos.servicehelper.permission;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import host.HostDb;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * Host stand-in: the permission service's organisation answers, from the host table
 * t_host_userpermorg (fuserid, forgid); a row with forgid 0 gives the user every organisation.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** The organisations the user has permission on. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgIds = DB.query(DBRoute.basedata,
                "SELECT forgid FROM t_host_userpermorg WHERE fuserid = ? ORDER BY forgid", new Object[] {userId},
                HostDb.firstColumn(ResultSet::getLong));
        if (orgIds.contains(0L)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        return new HasPermOrgResult(false, orgIds);
    }

    /** Whether the user holds the permission item on the form in the app (PermissionService). */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return ServiceFactory.getService(PermissionService.class).checkPermission(userId, appId, entityNum,
                permItemId);
    }

    /** Whether the user may view the form in any app: the view item "47150e89000000ac". */
    public static boolean hasViewPermission(long userId, String entityNum) {
        return ServiceFactory.getService(PermissionService.class).checkPermission(userId, "", entityNum,
                "47150e89000000ac");
    }

    /**
     * The menus of the app (host table T_META_MENURUNTIME, by seq) whose form the user may not
     * view in that app (the view item, PermissionService); a menu without a form is not hidden.
     */
    public static List<String> getAllNoPermMenuIdsByAppId(long userId, String appId) {
        List<String[]> menus = DB.query(DBRoute.meta,
                "SELECT FID, FFORMID FROM T_META_MENURUNTIME WHERE FAPPID = ? ORDER BY FSEQ, FID", new Object[] {appId},
                rs -> {
                    List<String[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new String[] {rs.getString(1), rs.getString(2)});
                    }
                    return rows;
                });
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        List<String> noPerm = new ArrayList<>();
        for (String[] menu : menus) {
            String formId = menu[1];
            if (formId != null && !formId.trim().isEmpty()
                    && !service.checkPermission(userId, appId, formId, "47150e89000000ac")) {
                noPerm.add(menu[0]);
            }
        }
        return noPerm;
    }
}
