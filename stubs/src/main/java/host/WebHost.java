package host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONObject;

import host.web.WebRequest;
import host.web.WebResponse;
import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;

/**
 * Host stand-in: the platform's web-action dispatcher, for one request.
 * <pre>
 * web ACTION METHOD [k=v ...] [--body FILE] [--out FILE] [--header Name=Value] [--user USERID]
 * </pre>
 * serves the request ACTION/METHOD.do?k=v...: the web action registered as "web.ACTION" in
 * /host-services.properties gets a new instance, and its public METHOD(HttpServletRequest,
 * HttpServletResponse) is called. --body makes a POST request with the file's bytes as body;
 * --user serves the request in that user's session (default: the settings' user.id). An
 * exception out of the action becomes status 500, as the dispatcher answers it. The result has
 * the request line, the status, the headers and the body: a text body (JSON, text, XML) as text,
 * any other body written to the --out file, else to the folder "web" under file.folder under the
 * name the response gives it.
 */
public final class WebHost {

    private WebHost() {
    }

    /** The web start: args after "web". */
    public static JSONObject web(List<String> args) throws Exception {
        if (args.size() < 2) {
            throw new IllegalArgumentException("usage: web ACTION METHOD [k=v ...] [--body FILE] [--out FILE]"
                    + " [--header Name=Value] [--user USERID]");
        }
        String action = args.get(0);
        String target = args.get(1);
        List<String[]> params = new ArrayList<>();
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = null;
        String out = null;
        for (int i = 2; i < args.size(); i++) {
            String a = args.get(i);
            switch (a) {
                case "--body":
                    body = Files.readAllBytes(Paths.get(args.get(++i)));
                    break;
                case "--out":
                    out = args.get(++i);
                    break;
                case "--header":
                    String[] h = pair(args.get(++i));
                    headers.put(h[0], h[1]);
                    break;
                case "--user":
                    // the request comes with another user's session
                    System.setProperty("user.id", args.get(++i));
                    RequestContext.set(RequestContext.fromSettings());
                    break;
                default:
                    params.add(pair(a));
            }
        }
        String className = (String) Registry.names().get("web." + action);
        if (className == null) {
            throw new IllegalArgumentException("no web action " + action + " (host-services.properties: web." + action + ")");
        }
        Class<?> type = Class.forName(className);
        Method method;
        try {
            method = type.getMethod(target, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("web action " + action + " (" + className + ") has no " + target
                    + "(HttpServletRequest, HttpServletResponse)", e);
        }
        WebRequest request = new WebRequest(UrlService.getDomainContextUrl(), action, target, params, headers, body);
        WebResponse response = new WebResponse();
        JSONObject result = new JSONObject(true);
        result.put("request", request.line() + (body == null ? "" : " (" + body.length + " bytes)"));
        result.put("user", RequestContext.get().getUserId());
        try {
            method.invoke(type.getDeclaredConstructor().newInstance(), request.proxy(), response.proxy());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            response.proxy().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result.put("exception", cause.toString());
        }
        result.put("status", response.getStatus());
        if (response.getErrorMessage() != null) {
            result.put("error", response.getErrorMessage());
        }
        result.put("headers", response.getHeaders());
        body(result, response, out);
        return result;
    }

    private static void body(JSONObject result, WebResponse response, String out) throws Exception {
        byte[] bytes = response.getBody();
        String type = response.getContentType() == null ? "" : response.getContentType().toLowerCase(Locale.ENGLISH);
        boolean text = type.contains("json") || type.startsWith("text/") || type.contains("xml");
        if (out == null && (text || bytes.length == 0)) {
            result.put("body", new String(bytes, Charset.forName(response.getCharacterEncoding())));
            return;
        }
        File file = out != null ? new File(out)
                : new File(new File(System.getProperty("file.folder", "target/files"), "web"), fileName(response));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), bytes);
        result.put("bodyFile", file.getAbsolutePath());
        result.put("bodySize", bytes.length);
        result.put("bodyMd5", DigestUtils.md5Hex(bytes));
    }

    /** The file name of the Content-Disposition header (filename*=UTF-8''... or filename=...). */
    private static String fileName(WebResponse response) throws Exception {
        String disposition = response.header("Content-Disposition");
        if (disposition == null) {
            disposition = "";
        }
        String name = null;
        int at = disposition.indexOf("filename*=");
        if (at >= 0) {
            name = disposition.substring(at + 10).split(";")[0].trim();
            name = URLDecoder.decode(name.substring(name.indexOf("''") + 2), StandardCharsets.UTF_8.name());
        } else if ((at = disposition.indexOf("filename=")) >= 0) {
            name = disposition.substring(at + 9).split(";")[0].trim().replace("\"", "");
            if (name.startsWith("=?UTF-8?B?")) {
                name = new String(java.util.Base64.getDecoder().decode(name.substring(10, name.length() - 2)),
                        StandardCharsets.UTF_8);
            } else {
                name = URLDecoder.decode(name, StandardCharsets.UTF_8.name());
            }
        }
        if (name == null || name.trim().isEmpty()) {
            name = "response.bin";
        }
        return new File(name).getName();
    }

    private static String[] pair(String text) {
        int eq = text.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("expected name=value: " + text);
        }
        return new String[] {text.substring(0, eq), text.substring(eq + 1)};
    }
}
