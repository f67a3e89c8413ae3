package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.sdk.annotation.SdkModule;
import kd.sdk.annotation.SdkPackage;

/**
 * Host stand-in: does the platform's part of starting one job.
 *
 * <pre>
 * java -cp target/classes:target/lib/* host.HostRunner [--settings host.properties] [--input FILE.json] START ...
 *   modules                            the SDK modules and the packages registered under them
 *   service NAME METHOD ARGS-JSON      a registered service called by name (DispatchServiceHelper)
 *   call CLASS METHOD ARGS-JSON        a public static method of the project, as another app calls it
 *   form FORMID PLUGINCLASS [--param k=v] [--set field=value] [--click key] [--select key=rows] ...
 *                                      a form opened with a plug-in, its events fired (see FormHost)
 *   task TASKCLASS PARAMS-JSON         a scheduled task run (see FormHost)
 *   web ACTION METHOD [k=v ...] [--body FILE] [--out FILE]
 *                                      a web action request served as the dispatcher would (see WebHost)
 *   --users U1,U2,...                  the start served once for each of these users in turn, in this
 *                                      one process (as a server serves its users), results by user
 * </pre>
 * The settings file gives db.url, db.user, db.password, file.folder, tenant, account, user.id and
 * lang; the input JSON gives {"entities": [definition, ...]} to register (see EntityMetadataCache;
 * their tables are created when missing) and {"rows": {"table": [{column: value}]}} to load
 * before the job. The entity definitions are also the forms' definitions (FormMetadataCache).
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] argv) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(argv));
        String settings = option(args, "--settings", "host.properties");
        String input = option(args, "--input", null);
        String users = option(args, "--users", null);
        if (args.isEmpty()) {
            System.err.println("usage: HostRunner [--settings F] [--input F] [--users U1,U2] modules | service NAME METHOD ARGS-JSON"
                    + " | call CLASS METHOD ARGS-JSON | form FORMID PLUGINCLASS [--param k=v] [--set field=value]"
                    + " [--click key] [--select key=rows] ... | task TASKCLASS PARAMS-JSON [--form ...]"
                    + " | web ACTION METHOD [k=v ...] [--body FILE] [--out FILE]");
            System.exit(2);
        }
        loadSettings(settings);
        if (input != null) {
            loadInput(input);
        }
        String start = args.get(0);
        Object result;
        try {
            result = users == null ? start(start, args) : startForUsers(start, args, users.split(","));
        } catch (RuntimeException e) {
            // the job's own error, as the platform would report it to the caller
            System.out.println("error " + e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("returned " + (result == null ? "null" : result.getClass().getName()));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        System.out.println("files are kept under " + new File(System.getProperty("file.folder", "target/files")).getAbsolutePath());
    }

    private static Object start(String start, List<String> args) throws Exception {
        Object result;
        switch (start) {
            case "modules":
                result = modules();
                break;
            case "service": {
                Object service = Registry.service(args.get(1));
                result = Registry.invokeJson(service.getClass(), service, args.get(2), jsonArgs(args, 3));
                break;
            }
            case "call":
                result = Registry.invokeJson(Class.forName(args.get(1)), null, args.get(2), jsonArgs(args, 3));
                break;
            case "form":
                result = FormHost.form(args.subList(1, args.size()));
                break;
            case "task":
                result = FormHost.task(args.subList(1, args.size()));
                break;
            case "web":
                result = WebHost.web(args.subList(1, args.size()));
                break;
            default:
                throw new IllegalArgumentException("unknown start " + start);
        }
        // work the job handed to the platform's thread pools finishes before the run ends
        kd.bos.threads.ThreadPools.awaitIdle(30000);
        return result;
    }

    /** The start once in each user's request context, one after the other. */
    private static Object startForUsers(String start, List<String> args, String[] users) throws Exception {
        JSONObject results = new JSONObject(true);
        for (String user : users) {
            System.setProperty("user.id", user);
            RequestContext.set(RequestContext.fromSettings());
            results.put(user, start(start, new ArrayList<>(args)));
        }
        return results;
    }

    /** Reads the settings file into system properties, where the stand-ins read them. */
    public static void loadSettings(String file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            System.setProperty(key, props.getProperty(key));
        }
    }

    /**
     * Loads an input file (--input): the schemas run, then its entity definitions are registered
     * (their tables created when missing) and its rows loaded.
     */
    public static void loadInput(String file) throws Exception {
        JSONObject in = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        HostDb.init();
        if (in.containsKey("entities")) {
            EntityMetadataCache.register(in.getJSONArray("entities"));
        }
        if (in.containsKey("rows")) {
            HostDb.load(in.getJSONObject("rows"));
        }
    }

    /** Every @SdkModule class on the class path folders, with the packages that name it. */
    public static JSONArray modules() throws Exception {
        List<Class<?>> modules = new ArrayList<>();
        List<Class<?>> packages = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Paths.get(entry);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    Class<?> c = Class.forName(name, false, HostRunner.class.getClassLoader());
                    if (c.isAnnotationPresent(SdkModule.class)) {
                        modules.add(c);
                    } else if (c.isAnnotationPresent(SdkPackage.class)) {
                        packages.add(c);
                    }
                }
            }
        }
        JSONArray result = new JSONArray();
        for (Class<?> m : modules) {
            SdkModule a = m.getAnnotation(SdkModule.class);
            JSONObject o = new JSONObject(true);
            o.put("class", m.getName());
            o.put("name", a.name());
            o.put("desc", a.desc());
            o.put("cloud", a.cloud());
            o.put("app", a.app());
            List<String> pkgs = new ArrayList<>();
            for (Class<?> p : packages) {
                if (p.getAnnotation(SdkPackage.class).module() == m) {
                    pkgs.add(p.getPackage().getName());
                }
            }
            o.put("packages", pkgs);
            result.add(o);
        }
        return result;
    }

    private static Object[] jsonArgs(List<String> args, int at) {
        return args.size() > at ? JSON.parseArray(args.get(at)).toArray() : new Object[0];
    }

    private static String option(List<String> args, String name, String def) {
        int i = args.indexOf(name);
        if (i < 0) {
            return def;
        }
        String value = args.get(i + 1);
        args.remove(i + 1);
        args.remove(i);
        return value;
    }
}
