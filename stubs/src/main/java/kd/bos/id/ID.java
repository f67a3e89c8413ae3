package kd.bos.id;

import kd.bos.db.DB;

/**
 * Host stand-in: the id generator; ids come from kd.bos.db.DB's sequence, so they never repeat.
 */
public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return DB.genLongId("ID");
    }

    /** count new ids. */
    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
