package host.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;

/**
 * Host stand-in: the internationalisation service of this host. Every user has the formats of
 * the settings "inte.dateFormat" (default yyyy-MM-dd) and "inte.timeFormat" (default HH:mm:ss).
 * The print languages are those of the setting "inte.printLangs" (comma separated language
 * numbers, default zh_CN).
 */
public class InteService implements IInteService {

    @Override
    public String getDateFormat(Long userId) {
        return System.getProperty("inte.dateFormat", "yyyy-MM-dd");
    }

    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> formats = new HashMap<>();
        formats.put("timeFormat", System.getProperty("inte.timeFormat", "HH:mm:ss"));
        return formats;
    }

    @Override
    public List<EnabledLang> getLocalLangForPrint(String type) {
        List<EnabledLang> langs = new ArrayList<>();
        for (String number : System.getProperty("inte.printLangs", "zh_CN").split(",")) {
            String n = number.trim();
            if (n.isEmpty()) {
                continue;
            }
            String name = n;
            for (Lang lang : Lang.values()) {
                if (lang.name().equals(n)) {
                    name = lang.getLocale().getDisplayName(lang.getLocale());
                }
            }
            langs.add(new EnabledLang(n, name));
        }
        return langs;
    }
}
