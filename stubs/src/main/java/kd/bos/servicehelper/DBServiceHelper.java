package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * Host stand-in: database helpers of the platform; ids come from kd.bos.db.DB.
 */
public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    /** A new id, unique across tables. */
    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }
}
