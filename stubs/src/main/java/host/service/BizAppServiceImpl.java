package host.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.api.BizAppService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the app service of this host. A form's app is the "bizappid" of its
 * bos_formmeta row; apps are the rows of bos_devportal_bizapp (see /entities/host.json).
 */
public class BizAppServiceImpl implements BizAppService {

    @Override
    public String getAppIdByFormNum(String formNumber) {
        DynamicObject row = ORM.create().queryOne("bos_formmeta", "id,bizappid",
                new QFilter[] {new QFilter("number", "=", formNumber)});
        return row == null ? null : row.getString("bizappid");
    }

    @Override
    public String getAppIdByAppNumber(String appNumber) {
        DynamicObject row = ORM.create().queryOne("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", appNumber)});
        return row == null ? null : row.getString("id");
    }
}
