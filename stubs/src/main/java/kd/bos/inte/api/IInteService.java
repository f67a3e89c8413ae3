package kd.bos.inte.api;

import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the internationalisation service, as the print converters ask it for a user's
 * date and time formats.
 */
public interface IInteService {

    /** The user's date format, a SimpleDateFormat pattern such as "yyyy-MM-dd". */
    String getDateFormat(Long userId);

    /** The user's time formats; "timeFormat" is the pattern of a time of day, e.g. "HH:mm:ss". */
    Map<String, String> getTimeFormat(Long userId);

    /**
     * The languages enabled for printing (type "1": print), in their order.
     */
    List<EnabledLang> getLocalLangForPrint(String type);
}
