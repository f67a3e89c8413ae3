package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONArray;

import kd.bos.devportal.api.BizAppService;
import kd.bos.service.ServiceFactory;

/**
 * Host stand-in: the developer portal's helper, handing on to the app service ("BizAppService").
 */
public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the app that the form belongs to, or null. */
    public static String getAppIdByFormNum(String formNum) {
        return ServiceFactory.getService(BizAppService.class).getAppIdByFormNum(formNum);
    }

    /** Every app grouped by cloud (see BizAppService.getAllAppInfo). */
    public static JSONArray getAllAppInfo() {
        return ServiceFactory.getService(BizAppService.class).getAllAppInfo();
    }
}
