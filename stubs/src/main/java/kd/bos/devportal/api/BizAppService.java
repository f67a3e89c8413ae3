package kd.bos.devportal.api;

import com.alibaba.fastjson.JSONArray;

/**
 * Host stand-in: the developer portal's application service (which app a form belongs to).
 * Looked up through ServiceFactory under the name "BizAppService".
 */
public interface BizAppService {

    /** The id of the app that the form with that number belongs to, or null. */
    String getAppIdByFormNum(String formNumber);

    /** The id of the app with that number, or null. */
    String getAppIdByAppNumber(String appNumber);

    /**
     * Every app by cloud: one array per cloud, the cloud first ({id, number, name: texts by
     * language, iscloud: true}), then its apps ({id, number, name, cloudid}); extension apps are
     * left out (they show under their source app).
     */
    JSONArray getAllAppInfo();
}
