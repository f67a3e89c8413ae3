package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: helpers of the web-action dispatcher for writing a response.
 */
public final class ActionUtil {

    private ActionUtil() {
    }

    /** Writes the text as the JSON body of the response (UTF-8). */
    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        byte[] bytes = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
    }
}
