package kd.bos.servicehelper.workflow;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Host stand-in: the message centre; a sent message is kept in the host table t_host_message,
 * one row per receiving user.
 */
public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /** Sends the message; returns its id. */
    public static Long sendMessage(MessageInfo message) {
        long id = DB.genLongId("t_host_message");
        for (Long userId : message.getUserIds()) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_host_message (fid, fuserid, ftitle, fdata) VALUES (?, ?, ?, ?)",
                    new Object[] {id, userId, message.getTitle(), JSON.toJSONString(message)});
        }
        return id;
    }
}
