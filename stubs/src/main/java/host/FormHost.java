package host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Host stand-in: the host's part of the form and task starts.
 * <pre>
 * form FORMID PLUGINCLASS [options]   opens the form (page "form", opened from the host page "root");
 *                      PLUGINCLASS may list several plug-in classes, comma-separated (added after
 *                      the form's own, its definition's "plugins")
 *   --param k=v        a custom parameter of the form (v: a JSON array gives a list, a JSON string
 *                      its text, else the text)
 *   --pk PK            opens the stored object PK instead of new data
 *   --parent F[:PK]    the opening page "root" shows form F (its object PK) instead of no form
 *   then, in the order given, the user's part:
 *   --set field=value  (field#ROW=value for an entry row)   a field change (propertyChanged)
 *   --click key[=arg]  a button / label / picture click; a tree node (arg: node id); a search text;
 *                      a grid row; a base-data F7 button; else a toolbar item (itemClick)
 *   --upload key=FILE  the user uploads the file into the attachment panel
 *   --remove key=N     the user removes the attachment N (from 0) of the attachment panel
 *   --dblclick key=arg a double click on a tree node or grid row
 *   --select key=a,b   grid rows (indexes; bill list: primary keys) or tree nodes checked
 *   --op KEY           an operation (beforeDoOperation, save stores the object, submit / unsubmit
 *                      store it with billstatus B / A, delete deletes it, afterDoOperation)
 *   --invoke key.method=[args]   the client calls a method of the control (args: a JSON array, each
 *                      converted to the parameter's type), e.g. attachmentpanel.upload=[[{...}]]
 *   --update key       the client asks for the control's data again (the control is bound anew)
 *   --confirm Yes|No   the answer to the open confirmation box
 *   --close            the user closes the form
 * task TASKCLASS PARAMS-JSON [--form FORMID PLUGINCLASS [options]]
 *                      runs the scheduled task (with the form page opened first, when given)
 * </pre>
 * With the setting form.rows=true the result lists the entry rows' values (else their count).
 * The form's view is built from the form definition (FormMetadataCache): a bill view for a bill
 * entity, a list view when the form has a BillList control (the definition's "listUserOption",
 * e.g. {"defaultExportListAll": true}, gives the list's options), else a plain form view. After each
 * step a progress bar left running is polled (every half second, at most form.poll.seconds,
 * default 60) as the client would. An exception of a request is shown as the client shows it
 * (action "exception") and the next step goes on. The result lists what the plug-ins asked of
 * each page.
 */
public final class FormHost {

    private FormHost() {
    }

    /** The form start: args after "form". */
    public static JSONObject form(List<String> args) throws Exception {
        return report(open(args));
    }

    /** The task start: args after "task". */
    public static JSONObject task(List<String> args) throws Exception {
        FormView page = null;
        int f = args.indexOf("--form");
        if (f >= 0) {
            page = open(new ArrayList<>(args.subList(f + 1, args.size())));
            args = new ArrayList<>(args.subList(0, f));
        }
        AbstractTask task = (AbstractTask) Class.forName(args.get(0)).getDeclaredConstructor().newInstance();
        task.setTaskId(Long.toString(System.currentTimeMillis()));
        Map<String, Object> params = args.size() > 1 ? JSON.parseObject(args.get(1)) : new JSONObject();
        JSONObject result = new JSONObject(true);
        result.put("task", args.get(0));
        result.put("taskId", task.getTaskId());
        try {
            SessionManager.getCurrent().setRequestThread(false);
            task.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            result.put("exception", e.toString());
        } finally {
            result.put("feedbacks", plain(task.getFeedbacks()));
        }
        if (page != null) {
            result.put("form", report(page));
        }
        return result;
    }

    /** Opens the form of the arguments and plays the user's part. */
    private static FormView open(List<String> args) throws Exception {
        String formId = args.get(0);
        String pluginClass = args.get(1);
        List<String[]> steps = new ArrayList<>();
        Map<String, Object> params = new LinkedHashMap<>();
        String pk = null;
        String parent = null;
        for (int i = 2; i < args.size(); i++) {
            String opt = args.get(i);
            String value = "--close".equals(opt) ? null : args.get(++i);
            if ("--param".equals(opt)) {
                int eq = value.indexOf('=');
                params.put(value.substring(0, eq), paramValue(value.substring(eq + 1)));
            } else if ("--pk".equals(opt)) {
                pk = value;
            } else if ("--parent".equals(opt)) {
                parent = value;
            } else {
                steps.add(new String[] {opt, value});
            }
        }
        FormView root = parent == null ? new FormView(parameter(null, "root")) : view(parent.split(":")[0], "root");
        if (root.getModel() instanceof FormDataModel && parent.contains(":")) {
            ((FormDataModel) root.getModel()).load(parent.substring(parent.indexOf(':') + 1));
        } else if (root.getModel() != null) {
            root.getModel().createNewData();
        }
        SessionManager.getCurrent().put(root.getPageId(), root);

        FormView view = view(formId, "form");
        view.getFormShowParameter().setParentPageId(root.getPageId());
        view.getFormShowParameter().setCustomParams(params);
        view.setParentView(root);
        // the form's own plug-ins (its definition's "plugins"), then those PLUGINCLASS lists, comma-separated,
        // each once, in their order
        Set<String> classNames = new LinkedHashSet<>();
        JSONArray own = FormMetadataCache.getFormDefinition(formId).getJSONArray("plugins");
        classNames.addAll(own == null ? new ArrayList<>() : own.toJavaList(String.class));
        for (String className : pluginClass.split(",")) {
            classNames.add(className.trim());
        }
        for (String className : classNames) {
            view.addPlugin((AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        boolean opened;
        try {
            opened = view.open(pk);
        } catch (RuntimeException e) {
            failed(view, "open", e);
            return view;
        }
        if (opened) {
            for (String[] step : steps) {
                if (view.isClosed()) {
                    break;
                }
                try {
                    play(view, step[0], step[1]);
                } catch (RuntimeException e) {
                    failed(view, step[0] + " " + step[1], e);
                }
                poll(view);
            }
            poll(view);
        }
        return view;
    }

    /**
     * The user uploads a file into an attachment panel: the client puts it into the temp-file
     * cache and hands the panel its attachment info (uid, name, url, size, type, status).
     */
    private static void upload(Control panel, String file) {
        try {
            java.nio.file.Path path = java.nio.file.Paths.get(file);
            byte[] content = java.nio.file.Files.readAllBytes(path);
            String name = path.getFileName().toString();
            String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, content,
                    7200);
            Map<String, Object> attach = new LinkedHashMap<>();
            attach.put("uid", "rc-upload-" + System.nanoTime());
            attach.put("name", name);
            attach.put("url", url);
            attach.put("size", content.length);
            attach.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            attach.put("lastModified", path.toFile().lastModified());
            attach.put("status", "success");
            List<Map<String, Object>> attachs = new ArrayList<>();
            attachs.add(attach);
            panel.getClass().getMethod("upload", List.class).invoke(panel, attachs);
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot upload " + file + ": " + e, e);
        }
    }

    /** The user removes the attachment of that index from an attachment panel. */
    @SuppressWarnings("unchecked")
    private static void removeAttachment(Control panel, int index) {
        try {
            List<Map<String, Object>> data = (List<Map<String, Object>>) panel.getClass().getMethod("getAttachmentData")
                    .invoke(panel);
            panel.getClass().getMethod("remove", Map.class).invoke(panel, data.get(index));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot remove attachment " + index + ": " + e, e);
        }
    }

    /** A request of the page failed: the client shows the error (and the run goes on). */
    private static void failed(FormView view, String request, RuntimeException e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement at = cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : null;
        view.record("exception", "request", request, "error", cause.toString(), "at", at == null ? null : at.toString());
    }

    /** A view of the form: bill, list (a BillList control) or plain form. */
    private static FormView view(String formId, String pageId) {
        JSONObject def = FormMetadataCache.getFormDefinition(formId);
        if (def == null) {
            throw new IllegalArgumentException("no form definition " + formId + " (input \"entities\" or /entities/*.json)");
        }
        String billFormId = billList(def);
        FormView view;
        if (billFormId != null) {
            ListShowParameter p = (ListShowParameter) parameter(new ListShowParameter(), pageId);
            if (def.containsKey("listUserOption")) {
                p.setListUserOption(def.getObject("listUserOption", kd.bos.entity.list.option.ListUserOption.class));
            }
            p.setBillFormId(billFormId);
            view = new ListView(p);
        } else if (EntityMetadataCache.getDataEntityType(formId) instanceof BillEntityType) {
            view = new BillView(parameter(null, pageId));
        } else {
            view = new FormView(parameter(null, pageId));
        }
        view.getFormShowParameter().setFormId(formId);
        view.getFormShowParameter().setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        view.setModel(new FormDataModel(formId));
        return view;
    }

    /** The bill form listed by the form's BillList control, or null when it has none. */
    private static String billList(JSONObject def) {
        JSONObject controls = def.getJSONObject("controls");
        if (controls == null) {
            return null;
        }
        for (Object c : controls.values()) {
            String type = c instanceof JSONObject ? ((JSONObject) c).getString("type") : String.valueOf(c);
            if ("BillList".equals(type) || "kd.bos.list.BillList".equals(type)) {
                String billFormId = c instanceof JSONObject ? ((JSONObject) c).getString("billFormId") : null;
                return billFormId != null ? billFormId : def.getString("id");
            }
        }
        return null;
    }

    private static FormShowParameter parameter(FormShowParameter p, String pageId) {
        FormShowParameter parameter = p != null ? p : new FormShowParameter();
        parameter.setPageId(pageId);
        return parameter;
    }

    private static Object paramValue(String text) {
        String t = text.trim();
        if (t.startsWith("\"")) {
            // a JSON string: its text (e.g. a JSON list passed as text, as callers pass print jobs)
            return JSON.parseObject(t, String.class);
        }
        return t.startsWith("[") ? JSON.parseArray(t) : text;
    }

    /** One step of the user's part. */
    private static void play(FormView view, String opt, String value) {
        String key = value == null ? null : value.contains("=") ? value.substring(0, value.indexOf('=')) : value;
        String arg = value == null || !value.contains("=") ? null : value.substring(value.indexOf('=') + 1);
        switch (opt) {
            case "--set":
                int hash = key.indexOf('#');
                if (hash >= 0) {
                    view.getModel().setValue(key.substring(0, hash), arg, Integer.parseInt(key.substring(hash + 1)));
                } else {
                    view.getModel().setValue(key, arg);
                }
                break;
            case "--click":
                view.click(key, arg);
                break;
            case "--dblclick":
                view.doubleClick(key, arg);
                break;
            case "--select":
                view.select(key, arg == null || arg.isEmpty() ? new ArrayList<>() : Arrays.asList(arg.split(",")));
                break;
            case "--op":
                view.invokeOperation(value);
                break;
            case "--upload":
                upload(view.getControl(key), arg);
                break;
            case "--remove":
                removeAttachment(view.getControl(key), Integer.parseInt(arg));
                break;
            case "--invoke":
                invokeControlMethod(view, key, arg);
                break;
            case "--update":
                view.updateView(value);
                break;
            case "--confirm":
                view.answerConfirm(MessageBoxResult.valueOf(value));
                break;
            case "--close":
                view.close();
                break;
            default:
                throw new IllegalArgumentException("unknown form option " + opt);
        }
    }

    /**
     * The client's call of a control method, as the platform's dispatcher serves it: the public
     * method of that name whose parameters take the JSON arguments.
     */
    private static void invokeControlMethod(FormView view, String keyAndMethod, String argsJson) {
        int dot = keyAndMethod.lastIndexOf('.');
        String key = keyAndMethod.substring(0, dot);
        String name = keyAndMethod.substring(dot + 1);
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("form " + view.getEntityId() + " has no control " + key);
        }
        JSONArray args = argsJson == null || argsJson.trim().isEmpty() ? new JSONArray() : JSON.parseArray(argsJson);
        Registry.invokeJson(c.getClass(), c, name, args.toArray());
    }

    /** Polls the progress bars left running, as the client does, until they stop or the page closes. */
    private static void poll(FormView view) throws InterruptedException {
        long until = System.currentTimeMillis() + 1000L * Integer.getInteger("form.poll.seconds", 60);
        while (!view.isClosed() && System.currentTimeMillis() < until) {
            boolean running = false;
            for (Control c : new ArrayList<>(view.getControls().values())) {
                if (c instanceof ProgressBar && ((ProgressBar) c).isRunning()) {
                    running = true;
                    ((ProgressBar) c).poll();
                }
            }
            if (!running) {
                return;
            }
            Thread.sleep(500);
        }
    }

    /** What the plug-ins asked of the page and of its opening page, and the form's values. */
    private static JSONObject report(FormView view) {
        JSONObject r = new JSONObject(true);
        r.put("form", view.getEntityId());
        r.put("pageId", view.getPageId());
        r.put("actions", plain(view.getActions()));
        r.put("closed", view.isClosed());
        if (view.getModel() != null && view.getModel().getDataEntityType() != null) {
            Map<String, Object> values = new LinkedHashMap<>();
            DynamicObject obj = view.getModel().getDataEntity();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                Object v = obj.get(p.getName());
                if (p instanceof EntryProp && Boolean.getBoolean("form.rows")) {
                    // setting form.rows=true: the entry rows' values
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (Object row : (Collection<?>) v) {
                        Map<String, Object> rowValues = new LinkedHashMap<>();
                        for (IDataEntityProperty rp : ((DynamicObject) row).getDataEntityType().getProperties()) {
                            Object rv = ((DynamicObject) row).get(rp.getName());
                            if (rv != null && !(rp instanceof EntryProp)) {
                                rowValues.put(rp.getName(), rv);
                            }
                        }
                        rows.add(rowValues);
                    }
                    values.put(p.getName(), rows);
                } else if (p instanceof EntryProp) {
                    values.put(p.getName(), ((Collection<?>) v).size() + " rows");
                } else if (v != null) {
                    values.put(p.getName(), v);
                }
            }
            r.put("values", plain(values));
        }
        if (view.getParentView() instanceof FormView) {
            FormView parent = (FormView) view.getParentView();
            JSONObject p = new JSONObject(true);
            p.put("form", parent.getEntityId());
            p.put("pageId", parent.getPageId());
            p.put("actions", plain(parent.getActions()));
            r.put("parent", p);
        }
        return r;
    }

    /** The value in plain JSON terms (objects by entity and primary key, texts of the rest). */
    static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.getDataEntityType().getName() + "#" + o.getPkValue();
        }
        if (v instanceof Map && !(v.getClass().getName().startsWith("kd.bos.dataentity"))) {
            JSONObject m = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) v) {
                a.add(plain(o));
            }
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.add(plain(Array.get(v, i)));
            }
            return a;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        }
        return v.toString();
    }
}
