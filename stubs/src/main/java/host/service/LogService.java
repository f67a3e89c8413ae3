package host.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * Host stand-in: the application log service ("ILogService"): each entry is a row of the host
 * table t_host_applog; the user and time default to the request's user and now.
 */
public class LogService implements ILogService {

    @Override
    public void addLog(AppLogInfo logInfo) {
        Long userId = logInfo.getUserID();
        if (userId == null && RequestContext.get() != null) {
            userId = RequestContext.get().getCurrUserId();
        }
        Date time = logInfo.getOpTime() != null ? logInfo.getOpTime() : new Date();
        DB.execute(DBRoute.basedata, "INSERT INTO t_host_applog (fid, fbizappid, fbizobjid, fopname, fopdesc, fuserid,"
                + " foptime) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {DB.genLongId("t_host_applog"),
                        logInfo.getBizAppID(), logInfo.getBizObjID(), logInfo.getOpName(), logInfo.getOpDescription(),
                        userId, time});
    }
}
