/*
 * Fakes an HttpServletRequest through a dynamic proxy. The constructor fixes the method, paths,
 * parameters and lower-cased headers, and invoke answers each call by its method name from those
 * fields.
 */
package host.web;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: one web request as the platform's dispatcher hands it to a web action: the
 * URL ".../ACTION/METHOD.do?params", headers, attributes and the body. It answers the request
 * methods the actions call; any other method tells that the host does not have it.
 */
public final class WebRequest implements InvocationHandler {

    private final String method;
    private final String domain;
    private final String contextPath;
    private final String servletPath;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final byte[] body;
    private String encoding = "UTF-8";

    /**
     * @param domain   the domain context URL, e.g. http://localhost:8080/ierp
     * @param action   the web action, e.g. attachment
     * @param target   the action's method, e.g. download
     * @param params   the request parameters (a name may repeat)
     * @param headers  the request headers
     * @param body     the body (null: a GET request without body)
     */
    public WebRequest(String domain, String action, String target, List<String[]> params, Map<String, String> headers,
            byte[] body) {
        this.method = body == null ? "GET" : "POST";
        this.domain = domain;
        int slash = domain.indexOf('/', domain.indexOf("//") + 2);
        this.contextPath = slash < 0 ? "" : domain.substring(slash);
        this.servletPath = "/" + action + "/" + target + ".do";
        for (String[] p : params) {
            this.params.computeIfAbsent(p[0], k -> new ArrayList<>()).add(p[1]);
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            this.headers.put(h.getKey().toLowerCase(Locale.ENGLISH), h.getValue());
        }
        this.body = body == null ? new byte[0] : body;
    }

    public HttpServletRequest proxy() {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, this);
    }

    /** "GET /ierp/attachment/download.do?path=..." */
    public String line() {
        String query = queryString();
        return method + " " + contextPath + servletPath + (query == null ? "" : "?" + query);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        switch (name) {
            // Parameters come only from the constructor's list, and a form-encoded POST body is
            // never parsed into them as servlet containers do.
            case "getParameter": {
                List<String> values = params.get((String) args[0]);
                return values == null || values.isEmpty() ? null : values.get(0);
            }
            case "getParameterValues": {
                List<String> values = params.get((String) args[0]);
                return values == null ? null : values.toArray(new String[0]);
            }
            case "getParameterNames":
                return Collections.enumeration(params.keySet());
            case "getParameterMap": {
                Map<String, String[]> map = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> e : params.entrySet()) {
                    map.put(e.getKey(), e.getValue().toArray(new String[0]));
                }
                return map;
            }
            case "getQueryString":
                return queryString();
            case "getMethod":
                return method;
            case "getRequestURI":
                return contextPath + servletPath;
            case "getRequestURL":
                return new StringBuffer(domain + servletPath);
            case "getContextPath":
                return contextPath;
            case "getServletPath":
                return servletPath;
            case "getPathInfo":
                return null;
            case "getScheme":
                return domain.startsWith("https") ? "https" : "http";
            case "getRemoteAddr":
            case "getRemoteHost":
                return "127.0.0.1";
            case "getHeader":
                return headers.get(((String) args[0]).toLowerCase(Locale.ENGLISH));
            case "getHeaders": {
                String h = headers.get(((String) args[0]).toLowerCase(Locale.ENGLISH));
                return Collections.enumeration(h == null ? Collections.<String>emptyList() : Collections.singletonList(h));
            }
            case "getHeaderNames":
                return Collections.enumeration(headers.keySet());
            case "getAttribute":
                return attributes.get((String) args[0]);
            case "setAttribute":
                attributes.put((String) args[0], args[1]);
                return null;
            case "removeAttribute":
                attributes.remove((String) args[0]);
                return null;
            case "getAttributeNames":
                return Collections.enumeration(attributes.keySet());
            // Gives UTF-8 when none was set, where the servlet API gives null for a request that
            // names no encoding.
            case "getCharacterEncoding":
                return encoding;
            case "setCharacterEncoding":
                encoding = (String) args[0];
                return null;
            case "getContentType":
                return headers.get("content-type");
            // A GET without body gives 0 here, where the servlet API gives -1 for an unknown
            // length.
            case "getContentLength":
                return body.length;
            case "getContentLengthLong":
                return (long) body.length;
            // getInputStream and getReader may both be called, each reading from the body's first
            // byte, where the servlet API throws IllegalStateException for the second kind.
            case "getInputStream":
                return inputStream();
            case "getReader":
                return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), Charset.forName(encoding)));
            case "getLocale":
                return Locale.SIMPLIFIED_CHINESE;
            // Always null, where getSession() in the servlet API creates a session when none
            // exists.
            case "getSession":
                return null;
            case "toString":
                return line();
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException("the host's web request has no " + name);
        }
    }

    private String queryString() {
        if (params.isEmpty()) {
            return null;
        }
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            for (String v : e.getValue()) {
                q.append(q.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(v));
            }
        }
        return q.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private ServletInputStream inputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public int available() {
                return in.available();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException("the host's web request reads its body at once");
            }
        };
    }
}
