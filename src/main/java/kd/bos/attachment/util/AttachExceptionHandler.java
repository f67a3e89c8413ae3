/*
 * Maps a KDException's error code to an HTTP reply for attachment actions and reports whether a
 * reply was written. dealException tries the three code checks in a fixed order and writes at most
 * one response. Each check compares the code text exactly and gives false when the exception
 * carries no error code.
 */
package kd.bos.attachment.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;

public class AttachExceptionHandler {

    /**
     * Returns TRUE once a response has been written, so the caller should stop; FALSE means the
     * response was not touched. For example, code "CSVERROR" writes a JSON map with status "error"
     * and the exception message as description.
     */
    public static Boolean dealException(KDException e, HttpServletResponse response) throws IOException {

        // 是否需要退出
        Boolean needReturn = Boolean.FALSE;

        // 没有权限异常
        if (noPermissionException(e)) {
            String errorMessage = ResManager.loadKDString("无访问权限!","AttachmentAction_11",
                    "bos-webactions");
            ActionUtil.writeResponseJson(response, errorMessage);
            needReturn = Boolean.TRUE;
        }

        // 非法路径异常
        else if (illegalPathException(e)) {
            // Replies with status 400 and reason ILLEGAL_PATH through sendError, with no JSON
            // body.
            response.sendError(400, "ILLEGAL_PATH");
            needReturn = Boolean.TRUE;
        }

        // csv文件下载异常
        else if (csvErrorException(e)) {
            Map<String, String> result = new HashMap<String, String>();
            result.put("status","error");
            result.put("description",e.getMessage());
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
            needReturn = Boolean.TRUE;
        }

        return needReturn;
    }

    /**
     * 没有权限异常
     */
    public static Boolean noPermissionException(KDException e) {
        return e.getErrorCode() != null &&
            "NO Permission!".equals(e.getErrorCode().getCode());
    }

    /**
     * 非法路径异常
     */
    public static Boolean illegalPathException(KDException e) {
        return e.getErrorCode() != null &&
            "ILLEGAL_PATH".equals(e.getErrorCode().getCode());
    }

    /**
     * csv文件下载异常
     */
    public static Boolean csvErrorException(KDException e) {
        return e.getErrorCode() != null &&
            "CSVERROR".equals(e.getErrorCode().getCode());
    }
}
