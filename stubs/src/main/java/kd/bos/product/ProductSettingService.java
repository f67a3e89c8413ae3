package kd.bos.product;

import java.util.List;

/**
 * Host stand-in: the product settings service (looked up through ServiceFactory as
 * "ProductSettingService"): the menus of an app that the product hides.
 */
public interface ProductSettingService {

    /** The ids of the app's menus on the product's black list (empty when none). */
    List<String> getAppMenuBlackList(String appId);
}
