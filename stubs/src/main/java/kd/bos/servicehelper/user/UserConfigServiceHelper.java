package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Host stand-in: per-user settings (text by key), kept in the host table t_host_usersetting.
 */
public final class UserConfigServiceHelper {

    private UserConfigServiceHelper() {
    }

    /** The user's setting of that key, or null. */
    public static String getSetting(long userId, String key) {
        return DB.query(DBRoute.basedata, "SELECT fvalue FROM t_host_usersetting WHERE fuserid = ? AND fkey = ?",
                new Object[] {userId, key}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
