package kd.bos.list;

/**
 * Host stand-in: helpers of the list views.
 */
public final class ViewCommonUtil {

    /** Visible flag bit of a column in a list opened normally. */
    public static final int VISIBLE_IN_LIST = 1;

    /** Visible flag bit of a column in a list opened to pick rows (lookup). */
    public static final int VISIBLE_IN_LOOKUP = 2;

    private ViewCommonUtil() {
    }

    /**
     * Whether a column with these visible flags is shown: in a lookup list the lookup bit counts,
     * else the list bit; 0 flags hide it (unless isPC is false: the mobile list shows all).
     */
    public static boolean getListColumnVisible(boolean isPC, boolean isLookUp, int visible) {
        if (!isPC) {
            return true;
        }
        return (visible & (isLookUp ? VISIBLE_IN_LOOKUP : VISIBLE_IN_LIST)) != 0;
    }
}
