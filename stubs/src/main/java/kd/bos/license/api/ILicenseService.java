package kd.bos.license.api;

/**
 * Host stand-in: the platform's licence service, as the print service asks it.
 */
public interface ILicenseService {

    /**
     * The licence type of the installation when it is not fully licensed (e.g. a trial); blank
     * for a licensed installation.
     */
    String getLicenseType();
}
