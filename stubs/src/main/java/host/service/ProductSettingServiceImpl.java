package host.service;

import java.sql.ResultSet;
import java.util.List;

import host.HostDb;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.product.ProductSettingService;

/**
 * Host stand-in: the product settings of this host. An app's black-listed menus are the rows
 * (fappid, fmenuid) of the host table t_host_appmenublacklist.
 */
public class ProductSettingServiceImpl implements ProductSettingService {

    @Override
    public List<String> getAppMenuBlackList(String appId) {
        return DB.query(DBRoute.meta,
                "SELECT fmenuid FROM t_host_appmenublacklist WHERE fappid = ? ORDER BY fmenuid", new Object[] {appId},
                HostDb.firstColumn(ResultSet::getString));
    }
}
