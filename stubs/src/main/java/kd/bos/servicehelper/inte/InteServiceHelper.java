package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;

/**
 * Host stand-in: the internationalisation service's helper.
 */
public final class InteServiceHelper {

    private InteServiceHelper() {
    }

    /** The user's display formats. */
    public static FormatObject getUserFormat(long userId) {
        return FormatFactory.getFormat(userId);
    }
}
