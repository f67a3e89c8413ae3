package kd.bos.entity.format;

import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * Host stand-in: builds a user's display formats from the internationalisation service
 * ("IInteService"); without it, yyyy-MM-dd and HH:mm:ss.
 */
public final class FormatFactory {

    private FormatFactory() {
    }

    public static FormatObject getFormat(long userId) {
        IInteService inte = ServiceFactory.getService(IInteService.class);
        if (inte == null) {
            return new FormatObject("yyyy-MM-dd", "HH:mm:ss");
        }
        String time = inte.getTimeFormat(userId).get("timeFormat");
        return new FormatObject(inte.getDateFormat(userId), time == null ? "HH:mm:ss" : time);
    }
}
