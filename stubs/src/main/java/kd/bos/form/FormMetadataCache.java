package kd.bos.form;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

/**
 * Host stand-in: the form metadata, read from the same JSON definitions as the entities (every
 * /entities/*.json on the class path and the host runner's input key "entities", see
 * EntityMetadataCache). A definition may add the form's keys:
 * <pre>
 * "caption": "...",          the form's caption (default: "name", else the id)
 * "app": "app id", "appNumber": "app number",
 * "entity": "entity number",  the entity the form edits, when not its own id
 * "plugins": ["class", ...]  the form's own plug-ins (the form start adds them first)
 * "controls": {"key": "Label", ...}   controls that are not fields: a class name, simple (looked
 *                             up in the form control packages) or qualified
 * </pre>
 */
public final class FormMetadataCache {

    private static final Map<String, JSONObject> DEFINITIONS = new LinkedHashMap<>();
    private static boolean classpathRead;

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        JSONObject def = getFormDefinition(formId);
        if (def == null) {
            throw new KDBizException("表单元数据不存在：" + formId);
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(def.getString("entity") != null ? def.getString("entity") : formId);
        config.setAppId(def.getString("app"));
        config.setBizAppNumber(def.getString("appNumber"));
        String caption = def.getString("caption") != null ? def.getString("caption") : def.getString("name");
        config.setCaption(new LocaleString(caption != null ? caption : formId));
        return config;
    }

    /** Host: the JSON definition of the form, or null when there is none. */
    public static synchronized JSONObject getFormDefinition(String formId) {
        readClasspath();
        return formId == null ? null : DEFINITIONS.get(formId);
    }

    /** Host: registers form definitions (replacing those of the same id). */
    public static synchronized void register(JSONArray definitions) {
        readClasspath();
        for (Object o : definitions) {
            JSONObject def = (JSONObject) o;
            DEFINITIONS.put(def.getString("id"), def);
        }
    }

    private static void readClasspath() {
        if (classpathRead) {
            return;
        }
        classpathRead = true;
        try {
            Enumeration<URL> roots = FormMetadataCache.class.getClassLoader().getResources("entities");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry e = entries.nextElement();
                        if (e.getName().startsWith("entities/") && e.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                add(IOUtils.toString(in, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the form definitions: " + e, e);
        }
    }

    private static void add(String text) {
        Object parsed = JSON.parse(text);
        JSONArray defs = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            defs.add(parsed);
        }
        for (Object o : defs) {
            DEFINITIONS.putIfAbsent(((JSONObject) o).getString("id"), (JSONObject) o);
        }
    }
}
