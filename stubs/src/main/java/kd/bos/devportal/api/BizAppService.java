package kd.bos.devportal.api;

/**
 * Host stand-in: the developer portal's application service (which app a form belongs to).
 * Looked up through ServiceFactory under the name "BizAppService".
 */
public interface BizAppService {

    /** The id of the app that the form with that number belongs to, or null. */
    String getAppIdByFormNum(String formNumber);

    /** The id of the app with that number, or null. */
    String getAppIdByAppNumber(String appNumber);
}
