package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: ORM helpers of the data model.
 */
public final class ORMUtil {

    /** The form of administrative divisions, with its full-name field. */
    private static final String DIVISION_FORM = "bd_admindivision";

    private ORMUtil() {
    }

    /**
     * The full name ("country_province_city") of the administrative division with that id, read
     * from the form bd_admindivision (field "fullname"); null when there is none.
     */
    public static Object getAdminDivisionFullName(String divisionId) {
        if (divisionId == null || divisionId.trim().isEmpty()) {
            return null;
        }
        String id = divisionId.trim();
        Object key = id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id;
        DynamicObject row = ORM.create().queryOne(DIVISION_FORM, "id, fullname",
                new QFilter[] {new QFilter("id", "=", key)});
        return row == null ? null : row.get("fullname");
    }

    /**
     * The id of the administrative division with that full name ("country_province_city"), read
     * from the form bd_admindivision (field "fullname"); null when there is none.
     */
    public static Object getAdminDivisionByName(String fullName) {
        if (fullName == null || fullName.trim().isEmpty()) {
            return null;
        }
        DynamicObject row = ORM.create().queryOne(DIVISION_FORM, "id, fullname",
                new QFilter[] {new QFilter("fullname", "=", fullName.trim())});
        return row == null ? null : row.get("id");
    }
}
