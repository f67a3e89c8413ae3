package host.service;

import kd.bos.license.api.ILicenseService;

/**
 * Host stand-in: the licence service of this host. The host holds no licence, so it always
 * refuses: it reports an unlicensed installation, and the licence watermark stays in force.
 */
public class LicenseService implements ILicenseService {

    /** The licence type reported for an installation without a licence. */
    public static final String UNLICENSED = "未授权";

    @Override
    public String getLicenseType() {
        return UNLICENSED;
    }
}
