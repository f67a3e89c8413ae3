package kd.bos.servicehelper.privacy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;

/**
 * Host stand-in: the privacy centre. The fields to mask are rows of the host table
 * t_host_privacyfield (fentitynum, ffieldkey, fscene): the form or entry ("*" any), the field
 * and the scene ("EXPORT", "LIST", ...; blank every scene). A masked text keeps its first and
 * last character, with "*" between. The rules are read again when older than two seconds.
 */
public final class PrivacyCenterServiceHelper {

    private static final long RELOAD_MILLIS = 2000;

    private static Set<String> rules;
    private static long loaded;

    private PrivacyCenterServiceHelper() {
    }

    private static synchronized Set<String> rules() {
        if (rules == null || System.currentTimeMillis() - loaded > RELOAD_MILLIS) {
            rules = DB.query(DBRoute.basedata, "SELECT fentitynum, ffieldkey, fscene FROM t_host_privacyfield", null,
                    rs -> {
                        Set<String> set = new HashSet<>();
                        while (rs.next()) {
                            String scene = rs.getString(3);
                            set.add(rs.getString(1) + "|" + rs.getString(2) + "|"
                                    + (scene == null || scene.trim().isEmpty() ? "*" : scene));
                        }
                        return set;
                    });
            loaded = System.currentTimeMillis();
        }
        return rules;
    }

    /** Whether the privacy centre masks the field in the scene. */
    public static boolean isDesensitizeField(IDataEntityProperty prop, String lang, String scene, DynamicObject row) {
        if (prop == null || prop.getName() == null) {
            return false;
        }
        Set<String> set = rules();
        if (set.isEmpty()) {
            return false;
        }
        Set<String> entities = new HashSet<>();
        entities.add("*");
        for (IDataEntityType type = prop.getParent(); type != null;
                type = type instanceof EntityType ? ((EntityType) type).getParent() : null) {
            entities.add(type.getName());
        }
        for (String entity : entities) {
            if (set.contains(entity + "|" + prop.getName() + "|*") || set.contains(entity + "|" + prop.getName() + "|" + scene)) {
                return true;
            }
        }
        return false;
    }

    /** The value as the scene shows it: masked when the field is masked there. */
    public static Object getDesensitizeValue(IDataEntityProperty prop, String lang, String scene, DynamicObject row,
            Object value) {
        if (value == null || !isDesensitizeField(prop, lang, scene, row)) {
            return value;
        }
        String text = value.toString();
        if (text.length() <= 1) {
            return "*";
        }
        if (text.length() == 2) {
            return text.charAt(0) + "*";
        }
        StringBuilder sb = new StringBuilder().append(text.charAt(0));
        for (int i = 1; i < text.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(text.charAt(text.length() - 1)).toString();
    }
}
