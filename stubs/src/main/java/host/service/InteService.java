package host.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.inte.api.IInteService;

/**
 * Host stand-in: the internationalisation service of this host. Every user has the formats of
 * the settings "inte.dateFormat" (default yyyy-MM-dd) and "inte.timeFormat" (default HH:mm:ss).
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
}
