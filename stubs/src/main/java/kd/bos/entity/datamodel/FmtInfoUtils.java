package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the current user's number formats. The main currency format comes from the
 * host settings: "cs" currency code (setting currency.code, default CNY), "ap" amount precision
 * (currency.amtprecision, default 2), "pp" unit-price precision (currency.priceprecision,
 * default 2).
 */
public final class FmtInfoUtils {

    private FmtInfoUtils() {
    }

    /** Whether quantities take the precision of their material's unit (setting fmt.materialprecision). */
    public static boolean applyMaterialPrecision() {
        return Boolean.parseBoolean(System.getProperty("fmt.materialprecision", "false"));
    }

    public static Map<String, Object> getMainCurrencyFmt() {
        Map<String, Object> fmt = new HashMap<>();
        fmt.put("cs", System.getProperty("currency.code", "CNY"));
        fmt.put("ap", Integer.getInteger("currency.amtprecision", 2));
        fmt.put("pp", Integer.getInteger("currency.priceprecision", 2));
        return fmt;
    }
}
