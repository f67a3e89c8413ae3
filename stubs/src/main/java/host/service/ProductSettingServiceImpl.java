package host.service;

import java.util.ArrayList;
import java.util.List;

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
                rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
    }
}
