/*
 * Records what an action does to an HttpServletResponse through a dynamic proxy: invoke answers
 * calls by method name, and the public getters read the result back afterwards.
 */
package host.web;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the response to one web request, kept in memory: status, headers (content type
 * and character encoding among them) and the body the action writes through its output stream or
 * writer. It answers the response methods the actions call; any other method tells that the host
 * does not have it.
 */
public final class WebResponse implements InvocationHandler {

    private int status = HttpServletResponse.SC_OK;
    private String errorMessage;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String encoding = "ISO-8859-1";
    private PrintWriter writer;
    private boolean committed;

    public HttpServletResponse proxy() {
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, this);
    }

    public int getStatus() {
        return status;
    }

    /** The message of sendError, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /** The body written so far (the writer flushed first). */
    public byte[] getBody() {
        if (writer != null) {
            writer.flush();
        }
        return body.toByteArray();
    }

    public String getCharacterEncoding() {
        return encoding;
    }

    public String getContentType() {
        return header("Content-Type");
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        switch (name) {
            case "setStatus":
                status = (Integer) args[0];
                return null;
            case "getStatus":
                return status;
            // Neither this nor sendRedirect throws on a committed response, and sendError keeps
            // the body, where the servlet API throws IllegalStateException and clears the buffer.
            case "sendError":
                status = (Integer) args[0];
                errorMessage = args.length > 1 ? (String) args[1] : null;
                committed = true;
                return null;
            case "sendRedirect":
                status = HttpServletResponse.SC_FOUND;
                set("Location", (String) args[0]);
                committed = true;
                return null;
            case "setHeader":
                set((String) args[0], (String) args[1]);
                return null;
            case "addHeader":
                add((String) args[0], (String) args[1]);
                return null;
            case "setIntHeader":
            // The date is stored as its milliseconds text, not in the HTTP date format the servlet
            // API writes.
            case "setDateHeader":
                set((String) args[0], String.valueOf(args[1]));
                return null;
            case "addIntHeader":
            case "addDateHeader":
                add((String) args[0], String.valueOf(args[1]));
                return null;
            case "containsHeader":
                return header((String) args[0]) != null;
            case "getHeader":
                return header((String) args[0]);
            case "getHeaders": {
                List<String> values = values((String) args[0]);
                return values == null ? new ArrayList<String>() : (Collection<String>) values;
            }
            case "getHeaderNames":
                return new ArrayList<>(headers.keySet());
            case "setContentType":
                contentType((String) args[0]);
                return null;
            case "getContentType":
                return header("Content-Type");
            case "setCharacterEncoding":
                encoding = (String) args[0];
                String type = header("Content-Type");
                if (type != null) {
                    set("Content-Type", type.replaceAll(";\\s*charset=[^;]*", "") + ";charset=" + encoding);
                }
                return null;
            case "getCharacterEncoding":
                return encoding;
            case "setContentLength":
            case "setContentLengthLong":
                set("Content-Length", String.valueOf(args[0]));
                return null;
            // Both getOutputStream and getWriter may be used, and each commits at once, where the
            // servlet API allows only one and commits on flush.
            case "getOutputStream":
                committed = true;
                return outputStream();
            case "getWriter":
                committed = true;
                if (writer == null) {
                    writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(encoding)));
                }
                return writer;
            case "flushBuffer":
                committed = true;
                if (writer != null) {
                    writer.flush();
                }
                return null;
            case "isCommitted":
                return committed;
            // Works even after commit, where the servlet API throws IllegalStateException.
            case "reset":
                headers.clear();
                status = HttpServletResponse.SC_OK;
                body.reset();
                return null;
            case "resetBuffer":
                body.reset();
                return null;
            // Buffer size and locale are ignored, and their getters give fixed values.
            case "setBufferSize":
            case "setLocale":
                return null;
            case "getBufferSize":
                return 8192;
            case "getLocale":
                return Locale.SIMPLIFIED_CHINESE;
            case "encodeURL":
            case "encodeRedirectURL":
            case "encodeUrl":
            case "encodeRedirectUrl":
                return args[0];
            case "toString":
                return "response " + status;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException("the host's web response has no " + name);
        }
    }

    private void contentType(String type) {
        set("Content-Type", type);
        java.util.regex.Matcher charset = java.util.regex.Pattern.compile("charset=([^;\\s]+)",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(type == null ? "" : type);
        if (charset.find()) {
            encoding = charset.group(1);
        }
    }

    /** The first value of the header (its name in any case), or null. */
    public String header(String name) {
        List<String> values = values(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private List<String> values(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private void set(String name, String value) {
        headers.keySet().removeIf(k -> k.equalsIgnoreCase(name));
        add(name, value);
    }

    private void add(String name, String value) {
        List<String> values = values(name);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(name, values);
        }
        values.add(value);
    }

    private ServletOutputStream outputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                body.write(b, off, len);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException("the host's web response is written at once");
            }
        };
    }
}
