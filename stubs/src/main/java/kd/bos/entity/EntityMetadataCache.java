package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the entity metadata of the forms, built from plain JSON definitions. They come
 * from the class path (every /entities/*.json, holding one definition or an array of them) and
 * from the host runner (input key "entities"), which also creates their tables when missing
 * (and adds the columns a table made for an earlier definition lacks).
 * <pre>
 * {"id": "demo_bill",          form id
 *  "name": "Demo bill",        caption (getDisplayName; entries may have one too)
 *  "type": "bill",             bill | basedata | query | main (default)
 *  "selectFields": [...],      a query's selected fields: "alias" or {"alias": "customer.name", "name": ..}
 *                             (default: the plain header fields)
 *  "table": "t_demo_bill",
 *  "pk": "fid",                primary key column (default fid); the key property is "id"
 *  "pkType": "long",           long (default, key a PKFieldProp) | string (key a TextProp)
 *  "mainOrg": "org",           key of the main organisation field (optional)
 *  "app": "app id",           the app the entity belongs to (MainEntityType.getAppId; optional)
 *  "billNo": "billno",         a bill's number field (default billno, when the bill has it)
 *  "numberProperty": "number", "nameProperty": "name",     keys of number and name (these defaults)
 *  "refAll": true,            references to this form carry all its header fields, base data too
 *                             (default: the plain fields only)
 *  "fields": [FIELD, ...],
 *  "entries": [{"key": "entryentity", "table": "t_demo_billentry",
 *               "pk": "fentryid" (sub-entries: fdetailid), "fields": [...], "entries": [...]}]}
 * FIELD: {"key": "billno", "type": "text", "column": "fbillno"}   column default "f" + key
 *   text ("password": true), multilangtext, picture, admindivision, integer, printcount (times
 *   printed, an integer), time (seconds),
 *   long, bigint, boolean, date, datetime ("regionType", default 2 = with time), createdate,
 *   modifydate, decimal / amount / price / qty ("scale", default 2; "control": key of the currency
 *   or, for qty, the unit field: a unit form has the integer field "precision"), combo / mulcombo ("items": [{"value": "A", "name": "..."}]),
 *   basedata / mainorg (the main organisation) / unit / flex ("ref": form id), itemclass ("typeProp": key of the text field
 *   holding the form id), mulbasedata / attachment ("ref", "table": link table; attachment also
 *   "sortField", "sortType"); any field may have "zeroShow": true and "name": its caption. A base-data field KEY also
 *   gets the property KEY_id, its raw primary key.
 * </pre>
 * An entry's table links to its parent by a column named like the parent's primary key column,
 * and has "seq" (column fseq). A link table has fpkid, the owner's key column and fbasedataid.
 * Columns: text VARCHAR(255) (multilangtext VARCHAR(2000): a JSON object by language, or one
 * text for every language), boolean CHAR(1) '1'/'0', dates DATETIME, decimals DECIMAL(23,10),
 * references the referenced primary key (0 or null: none).
 */
public final class EntityMetadataCache {

    private static final Map<String, JSONObject> DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, RefEntityType> REF_TYPES = new HashMap<>();
    private static boolean classpathRead;

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String formId) {
        MainEntityType type = TYPES.get(formId);
        if (type == null) {
            type = build(definition(formId));
            TYPES.put(formId, type);
        }
        return type;
    }

    /** The type of the form's objects as references hold them: key and plain header fields. */
    public static synchronized RefEntityType getRefEntityType(String formId) {
        RefEntityType type = REF_TYPES.get(formId);
        if (type == null) {
            JSONObject def = definition(formId);
            type = new RefEntityType(formId);
            header(type, def);
            for (DynamicProperty p : fields(def.getJSONArray("fields"))) {
                if (p instanceof FieldProp || def.getBooleanValue("refAll")) {
                    type.registerProperty(p);
                }
            }
            REF_TYPES.put(formId, type);
        }
        return type;
    }

    /** The app with that id, from the rows of bos_devportal_bizapp; null when there is none. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject row = ORM.create().queryOne("bos_devportal_bizapp", "id,number,name,bizcloud",
                new QFilter[] {new QFilter("id", "=", appId)});
        if (row == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(row.getString("id"));
        info.setNumber(row.getString("number"));
        info.setName(row.getString("name"));
        info.setCloudId(row.getString("bizcloud"));
        return info;
    }

    /**
     * The text of a script plug-in, by its number: the script of that number in the host's script
     * table t_host_pluginscript; null when there is none.
     */
    public static String getPluginScripts(String scriptNumber) {
        return DB.query(DBRoute.of("meta"), "SELECT fscript FROM t_host_pluginscript WHERE fnumber = ?",
                new Object[] {scriptNumber}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Registers definitions (replacing those of the same id) and creates their missing tables. */
    public static synchronized void register(JSONArray definitions) {
        readClasspath();
        for (Object o : definitions) {
            JSONObject def = (JSONObject) o;
            DEFINITIONS.put(def.getString("id"), def);
        }
        TYPES.clear();
        REF_TYPES.clear();
        for (Object o : definitions) {
            createTables(getDataEntityType(((JSONObject) o).getString("id")));
        }
    }

    /** The JSON definition of the form (those on the class path read first), or null when there is none. */
    public static synchronized JSONObject getDefinition(String formId) {
        readClasspath();
        return DEFINITIONS.get(formId);
    }

    private static JSONObject definition(String formId) {
        JSONObject def = getDefinition(formId);
        if (def == null) {
            throw new KDBizException("实体元数据不存在：" + formId);
        }
        return def;
    }

    // ---------------------------------------------------------------- building

    private static MainEntityType build(JSONObject def) {
        String id = def.getString("id");
        String kind = def.getString("type");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(id);
        } else if ("query".equals(kind)) {
            type = new QueryEntityType(id);
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(id);
        } else {
            type = new MainEntityType(id);
        }
        header(type, def);
        type.setMainOrg(def.getString("mainOrg"));
        type.setAppId(def.getString("app"));
        for (DynamicProperty p : fields(def.getJSONArray("fields"))) {
            type.registerProperty(p);
        }
        entries(type, type, def.getJSONArray("entries"));
        if (type instanceof QueryEntityType) {
            selectFields((QueryEntityType) type, def.getJSONArray("selectFields"));
        }
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(def.getString("billNo") != null ? def.getString("billNo")
                    : type.getProperty("billno") != null ? "billno" : null);
        }
        return type;
    }

    private static void header(DynamicObjectType type, JSONObject def) {
        type.setAlias(def.getString("table"));
        if (def.getString("name") != null) {
            type.setDisplayName(new LocaleString(def.getString("name")));
        }
        type.setPrimaryKey(pk(def.getString("pk") == null ? "fid" : def.getString("pk"),
                "string".equals(def.getString("pkType")) ? Types.VARCHAR : Types.BIGINT));
        if (type instanceof BasedataEntityType) {
            BasedataEntityType basedata = (BasedataEntityType) type;
            if (def.getString("numberProperty") != null) {
                basedata.setNumberProperty(def.getString("numberProperty"));
            }
            if (def.getString("nameProperty") != null) {
                basedata.setNameProperty(def.getString("nameProperty"));
            }
        }
    }

    private static FieldProp pk(String column, int dbType) {
        FieldProp pk = dbType == Types.BIGINT ? new PKFieldProp() : new TextProp();
        pk.setName("id");
        pk.setAlias(column);
        pk.setDbType(dbType);
        return pk;
    }

    private static void entries(MainEntityType main, EntityType parent, JSONArray entries) {
        if (entries == null) {
            return;
        }
        for (Object o : entries) {
            JSONObject def = (JSONObject) o;
            String key = def.getString("key");
            boolean sub = parent != main;
            EntryType entry = sub ? new SubEntryType(key) : new EntryType(key);
            entry.setAlias(def.getString("table"));
            entry.setParent(parent);
            if (def.getString("name") != null) {
                entry.setDisplayName(new LocaleString(def.getString("name")));
            }
            entry.setPrimaryKey(pk(def.getString("pk") != null ? def.getString("pk") : sub ? "fdetailid" : "fentryid",
                    Types.BIGINT));
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            seq.setDbType(Types.INTEGER);
            entry.registerProperty(seq);
            for (DynamicProperty p : fields(def.getJSONArray("fields"))) {
                entry.registerProperty(p);
            }
            main.addEntity(entry);
            EntryProp prop = sub ? new kd.bos.entity.property.SubEntryProp() : new EntryProp();
            prop.setName(key);
            prop.setAlias(entry.getAlias());
            prop.setDynamicCollectionItemPropertyType(entry);
            prop.setDisplayName(entry.getDisplayName());
            parent.registerProperty(prop);
            entries(main, entry, def.getJSONArray("entries"));
        }
    }

    /**
     * The fields a query selects: "selectFields": ["billno", {"alias": "customer.name", "name": "客户"}],
     * by default every plain header field; the caption defaults to the field's.
     */
    private static void selectFields(QueryEntityType type, JSONArray defs) {
        if (defs == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof FieldProp && p != type.getPrimaryKey()) {
                    type.getSelectFields().add(new kd.bos.entity.mulentities.QuerySelectField(p.getName(),
                            p.getDisplayName().getLocaleValue()));
                }
            }
            return;
        }
        for (Object o : defs) {
            String alias = o instanceof JSONObject ? ((JSONObject) o).getString("alias") : String.valueOf(o);
            String name = o instanceof JSONObject ? ((JSONObject) o).getString("name") : null;
            if (name == null) {
                DynamicProperty p = type.getProperty(alias.contains(".") ? alias.substring(0, alias.indexOf('.')) : alias);
                name = p == null ? alias : p.getDisplayName().getLocaleValue();
            }
            type.getSelectFields().add(new kd.bos.entity.mulentities.QuerySelectField(alias, name));
        }
    }

    private static List<DynamicProperty> fields(JSONArray defs) {
        List<DynamicProperty> list = new ArrayList<>();
        if (defs != null) {
            for (Object o : defs) {
                DynamicProperty p = field((JSONObject) o);
                list.add(p);
                if (p instanceof BasedataProp) {
                    list.add(refId((BasedataProp) p));
                }
            }
        }
        return list;
    }

    private static DynamicProperty field(JSONObject def) {
        String key = def.getString("key");
        String type = def.getString("type") == null ? "text" : def.getString("type");
        DynamicProperty p;
        int dbType = Types.VARCHAR;
        switch (type) {
            case "text":
                TextProp text = new TextProp();
                text.setPassword(def.getBooleanValue("password"));
                p = text;
                break;
            case "multilangtext":
                p = new MuliLangTextProp();
                dbType = Types.NVARCHAR;
                break;
            case "picture":
                p = project("kd.bos.entity.property.PictureProp", new Class<?>[0], new Object[0], new FieldProp());
                break;
            case "admindivision":
                p = new AdminDivisionProp();
                break;
            case "integer":
                p = new IntegerProp();
                dbType = Types.INTEGER;
                break;
            case "printcount":
                p = new PrintCountProp();
                dbType = Types.INTEGER;
                break;
            case "time":
                p = new TimeProp();
                dbType = Types.INTEGER;
                break;
            case "long":
                p = new LongProp();
                dbType = Types.BIGINT;
                break;
            case "bigint":
                p = new BigIntProp();
                dbType = Types.BIGINT;
                break;
            case "boolean":
                p = new BooleanProp();
                dbType = Types.CHAR;
                break;
            case "date":
                p = new DateProp();
                dbType = Types.TIMESTAMP;
                break;
            case "datetime":
                DateTimeProp dateTime = new DateTimeProp();
                dateTime.setRegionType(def.containsKey("regionType") ? def.getIntValue("regionType") : 2);
                p = dateTime;
                dbType = Types.TIMESTAMP;
                break;
            case "createdate":
                p = new CreateDateProp();
                dbType = Types.TIMESTAMP;
                break;
            case "modifydate":
                p = new ModifyDateProp();
                dbType = Types.TIMESTAMP;
                break;
            case "decimal":
            case "amount":
            case "price":
            case "qty":
                DecimalProp decimal = "amount".equals(type) ? new AmountProp()
                        : "price".equals(type) ? new PriceProp() : "qty".equals(type) ? new QtyProp() : new DecimalProp();
                decimal.setScale(def.containsKey("scale") ? def.getIntValue("scale") : 2);
                decimal.setControlPropName(def.getString("control"));
                p = decimal;
                dbType = Types.DECIMAL;
                break;
            case "combo":
            case "mulcombo":
                ComboProp combo = "mulcombo".equals(type) ? new MulComboProp() : new ComboProp();
                JSONArray items = def.getJSONArray("items");
                if (items != null) {
                    for (Object item : items) {
                        JSONObject i = (JSONObject) item;
                        combo.getComboItems().add(new ValueMapItem(i.getString("value"), i.getString("name")));
                    }
                }
                p = combo;
                break;
            case "basedata":
            case "mainorg":
            case "unit":
            case "flex":
            case "itemclass":
                BasedataProp basedata = "mainorg".equals(type) ? new MainOrgProp() : "unit".equals(type) ? new UnitProp()
                        : "flex".equals(type) ? new FlexProp() : "itemclass".equals(type) ? new ItemClassProp()
                                : new BasedataProp();
                basedata.setBaseEntityId(def.getString("ref"));
                if (basedata instanceof ItemClassProp) {
                    ((ItemClassProp) basedata).setTypePropName(def.getString("typeProp"));
                }
                p = basedata;
                break;
            case "mulbasedata":
            case "attachment":
                DynamicObjectType link = new DynamicObjectType(key);
                link.setAlias(def.getString("table"));
                FieldProp linkPk = pk("fpkid", Types.BIGINT);
                linkPk.setName("pkid");
                link.setPrimaryKey(linkPk);
                BasedataProp target = new BasedataProp();
                target.setName("fbasedataid");
                target.setAlias("fbasedataid");
                target.setBaseEntityId(def.getString("ref"));
                link.registerProperty(target);
                link.registerProperty(refId(target));
                MulBasedataProp mul = new MulBasedataProp(key, link);
                if ("attachment".equals(type)) {
                    mul = project("kd.bos.entity.property.AttachmentProp",
                            new Class<?>[] {String.class, DynamicObjectType.class}, new Object[] {key, link}, mul);
                    for (String option : new String[] {"sortField", "sortType"}) {
                        if (def.getString(option) != null) {
                            try {
                                mul.getClass().getMethod("set" + Character.toUpperCase(option.charAt(0))
                                        + option.substring(1), String.class).invoke(mul, def.getString(option));
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException("cannot set " + option + " of field " + key, e);
                            }
                        }
                    }
                }
                mul.setBaseEntityId(def.getString("ref"));
                mul.setAlias(def.getString("table"));
                return mul;
            default:
                throw new IllegalArgumentException("unknown field type " + type + " of field " + key);
        }
        p.setName(key);
        if (def.getString("name") != null) {
            p.setDisplayName(new LocaleString(def.getString("name")));
        }
        p.setAlias(def.getString("column") == null ? "f" + key : def.getString("column"));
        if (p instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) p).setDbType(dbType);
        }
        if (p instanceof FieldProp) {
            ((FieldProp) p).setZeroShow(def.getBooleanValue("zeroShow"));
        }
        return p;
    }

    /**
     * A property of a class the project itself ships (PictureProp, AttachmentProp); while that
     * class is not on the class path, the given stand-in of its super class.
     */
    @SuppressWarnings("unchecked")
    private static <T> T project(String className, Class<?>[] types, Object[] args, T fallback) {
        try {
            return (T) Class.forName(className).getConstructor(types).newInstance(args);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return fallback;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The property "KEY_id" that holds the raw primary key of a base-data field's value. */
    private static DynamicProperty refId(BasedataProp p) {
        FieldProp id = refersToTextKey(p) ? new TextProp() : new LongProp();
        id.setName(p.getName() + "_id");
        id.setAlias(p.getAlias());
        id.setDbType(id instanceof TextProp ? Types.VARCHAR : Types.BIGINT);
        return id;
    }

    // ---------------------------------------------------------------- tables

    private static void createTables(MainEntityType main) {
        for (EntityType entity : main.getAllEntities().values()) {
            List<String> columns = new ArrayList<>();
            ISimpleProperty pk = entity.getPrimaryKey();
            columns.add(pk.getAlias() + " " + sqlType(pk.getDbType()) + " NOT NULL");
            String index = "";
            if (entity.getParent() != null) {
                ISimpleProperty link = entity.getParent().getPrimaryKey();
                columns.add(link.getAlias() + " " + sqlType(link.getDbType()));
                index = ", INDEX (" + link.getAlias() + ")";
            }
            List<String> names = new ArrayList<>();
            for (IDataEntityProperty p : entity.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp == pk || dp.getAlias() == null || names.contains(dp.getAlias().toLowerCase())) {
                    continue;
                }
                names.add(dp.getAlias().toLowerCase());
                if (dp instanceof DynamicSimpleProperty) {
                    columns.add(dp.getAlias() + " " + sqlType(((DynamicSimpleProperty) dp).getDbType()));
                } else if (dp instanceof BasedataProp) {
                    columns.add(dp.getAlias() + " " + refSqlType((BasedataProp) dp));
                } else if (dp instanceof MulBasedataProp) {
                    DynamicObjectType link = ((DynamicCollectionProperty) dp).getDynamicCollectionItemPropertyType();
                    create(link.getAlias(), "fpkid BIGINT NOT NULL, " + pk.getAlias() + " " + sqlType(pk.getDbType())
                            + ", fbasedataid " + refSqlType((BasedataProp) link.getProperty("fbasedataid")),
                            "fpkid", ", INDEX (" + pk.getAlias() + ")");
                }
            }
            create(entity.getAlias(), String.join(", ", columns), pk.getAlias(), index);
        }
    }

    private static void create(String table, String columns, String pk, String index) {
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ", PRIMARY KEY ("
                + pk + ")" + index + ")", null);
        // a table made for an earlier definition of the form gets the columns it lacks
        List<String> additions = new ArrayList<>();
        for (String column : columns.split(", ")) {
            if (!column.endsWith(" NOT NULL")) {
                additions.add("ADD COLUMN IF NOT EXISTS " + column);
            }
        }
        if (!additions.isEmpty()) {
            DB.execute(DBRoute.basedata, "ALTER TABLE " + table + " " + String.join(", ", additions), null);
        }
    }

    private static String sqlType(int dbType) {
        switch (dbType) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
                return "INT";
            case Types.DECIMAL:
                return "DECIMAL(23,10)";
            case Types.TIMESTAMP:
                return "DATETIME";
            case Types.CHAR:
                return "CHAR(1)";
            case Types.NVARCHAR:
                return "VARCHAR(2000)";
            default:
                return "VARCHAR(255)";
        }
    }

    private static String refSqlType(BasedataProp p) {
        return refersToTextKey(p) ? "VARCHAR(36)" : "BIGINT";
    }

    /** Whether the form a base-data field references has a text primary key ("pkType": "string"). */
    private static boolean refersToTextKey(BasedataProp p) {
        JSONObject ref = p.getBaseEntityId() == null ? null : DEFINITIONS.get(p.getBaseEntityId());
        return ref != null && "string".equals(ref.getString("pkType"));
    }

    // ---------------------------------------------------------------- class path

    /** Reads every /entities/*.json on the class path, once. */
    private static void readClasspath() {
        if (classpathRead) {
            return;
        }
        classpathRead = true;
        try {
            Enumeration<URL> roots = EntityMetadataCache.class.getClassLoader().getResources("entities");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                List<String> texts = new ArrayList<>();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    if (files != null) {
                        for (File f : files) {
                            texts.add(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry e = entries.nextElement();
                        if (e.getName().startsWith("entities/") && e.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                texts.add(IOUtils.toString(in, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
                for (String text : texts) {
                    Object json = JSON.parse(text);
                    JSONArray defs = json instanceof JSONArray ? (JSONArray) json : new JSONArray();
                    if (json instanceof JSONObject) {
                        defs.add(json);
                    }
                    for (Object def : defs) {
                        DEFINITIONS.putIfAbsent(((JSONObject) def).getString("id"), (JSONObject) def);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("entity definitions on the class path unreadable", e);
        }
    }
}
