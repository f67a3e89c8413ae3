package kd.bos.permission.api;

/**
 * Host stand-in: the permission service (looked up through ServiceFactory as
 * "PermissionService"): whether a user holds a permission item on a form.
 */
public interface PermissionService {

    /**
     * @param userId     the user
     * @param appId      the app the form is used in (blank: any app)
     * @param entityNum  the form (entity number)
     * @param permItemId the permission item, e.g. "47150e89000000ac" (view)
     */
    boolean checkPermission(long userId, String appId, String entityNum, String permItemId);

    /** The fields of the form the user may not read or write, by organisation (app: where used). */
    FieldControlRules getFieldControlRules(long userId, String appId, String entityNum);
}
