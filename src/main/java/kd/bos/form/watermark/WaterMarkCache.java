/*
 * Resolves which watermark setting applies to a form and caches it in two tiers. loadFromCache
 * looks in a local memory cache for each tenant and account, then in a distributed cache keyed by
 * cloud, app and form id, then in the bos_watermark table. From the table it takes the most
 * specific level: object, then app, then cloud, then root. When no row matches, a shared invisible
 * root watermark is cached, so the miss is remembered too. Each distributed path is also added to
 * a reference set, which lets deleteCache remove entries by level prefix. setWaterMarkText then
 * fills in user-specific text for each request, or runs a configured plugin.
 */
package kd.bos.form.watermark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

public class WaterMarkCache {

    private static final Log LOG = LogFactory.getLog(WaterMarkCache.class);

    /**
     * Serves as the suffix of the distributed cache type and as the first segment of every cached
     * path, both distributed and local.
     */
    private static final String CACHE_KEY = "waterMark";

    /**
     * Suffix of the set that records every distributed path written. deleteCacheByPrefix relies on
     * this set to find the entries to remove.
     */
    private static final String CACHE_REF_KEY = "waterMarkRef";

    /**
     * The order matters: index i pairs with objectIds[i] in loadFromDb, and deleteCache tests
     * levels by index, 3 being object and 0 root.
     */
    private static final String[] LEVELS = {"root", "cloud", "app", "object"};
    /**
     * 水印链接类型(不可见)
     */
    public static final String TYPE_INVISIBLE = "0";
    /**
     * 水印链接类型(文字)
     */
    public static final String TYPE_TEXT = "1";
    /**
     * 水印链接类型(图片)
     */
    public static final String TYPE_PICTURE = "2";
    /**
     * 水印类型(图片顶部,文字底部)
     */
    public static final String TYPE_UPPIC_DOWNTEXT = "3";
    /**
     * 水印类型(图片左侧,文字右侧)
     */
    public static final String TYPE_LEFTPIC_RIGHTTEXT = "4";
    /**
     * 水印文字类型(自定义文字)
     */
    public static final String TEXTTYPE_CUSTOM = "1";
    /**
     * 水印文字类型(用户姓名)
     */
    public static final String TEXTTYPE_USERNAME = "2";
    /**
     * 水印文字类型(用户姓名+手机号后4位)
     */
    public static final String TEXTTYPE_USERNAME_PHONE = "3";
    /**
     * 水印文字类型(用户姓名+工号)
     */
    public static final String TEXTTYPE_USERNAME_JOBNUMBER = "4";
    /**
     * 水印类型（插件）
     */
    public static final String TYPE_PLUGIN = "5";

    /**
     * Fallback cached when no setting matches, so later lookups for that form skip the database.
     * One instance is shared by every miss.
     */
    private static final WaterMark INVISIBLE_ROOT_WATER_MARK = new WaterMark();

    static {

        INVISIBLE_ROOT_WATER_MARK.setText("");
        INVISIBLE_ROOT_WATER_MARK.setPicture("");
        INVISIBLE_ROOT_WATER_MARK.setTextType("");
        INVISIBLE_ROOT_WATER_MARK.setType(WaterMarkCache.TYPE_INVISIBLE);
        INVISIBLE_ROOT_WATER_MARK.setLevel("root");
        INVISIBLE_ROOT_WATER_MARK.setObjectId("rootNode");
        INVISIBLE_ROOT_WATER_MARK.setFontSize("12px");
        INVISIBLE_ROOT_WATER_MARK.setColor("#333");
        INVISIBLE_ROOT_WATER_MARK.setGlobalAlpha(10);
    }

    /**
     * Filled with the tenant and account ids. For tenant t1 and account a1 this gives "t1_a1_",
     * and adding CACHE_KEY gives the cache type "t1_a1_waterMark".
     */
    private static final String TENANT_ACCOUNT_PREFIX = "%s_%s_";
    /**
     * 水印单据类型标识字段
     */
    private static final String OBJECTID = "objectid";

    /**
     * 服务端缓存，结构：PREFIX_{tenantId}_{accountId}_CACHE_KEY{key:{fields}}
     */
    private static DistributeSessionlessCache statelessCache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));

    /**
     * 用户信息缓存
     */
    private static DistributeSessionlessCache userServiceCache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("userservice",
            new DistributeCacheHAPolicy(true, true));

    /**
     * Drops the cached entries affected by a setting at the given level and objectId. A blank
     * level or objectId does nothing, and so does a level that is not in LEVELS.
     */
    public static void deleteCache(String tenantId, String accountId, String level, String objectId) {
        LOG.info(
            String.format("begin delete cache, tenantId:[%s],accountId:[%s],level:[%s],objectId:[%s]", tenantId,
                accountId, level, objectId));
        if (StringUtils.isBlank(level) || StringUtils.isBlank(objectId)) {
            return;
        }
        // Object level: rebuilds the distributed path exactly as loadFromCache does. For cloud C,
        // app A and form F that path is "waterMark_C_A_F". The app and cloud must resolve to the
        // same ids here as at load time, or the entry is missed.
        if (WaterMarkCache.LEVELS[3].equalsIgnoreCase(level)) {
            LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
            String statelessCacheType = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_KEY;
            FormConfig fc = FormMetadataCache.getFormConfig(objectId);
            BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
            String appPkId;
            if (StringUtils.isBlank(fc.getBizAppNumber())) {
                appPkId = bizAppService.getAppIdByFormNum(objectId);

            } else {
                appPkId = bizAppService.getAppIdByAppNumber(fc.getBizAppNumber());
            }
            // cloudPkId stays null when no app id is found. String concatenation then writes
            // "null" into the path, which matches the path used at load time.
            String cloudPkId = null;
            if (StringUtils.isNotBlank(appPkId)) {
                AppInfo info = EntityMetadataCache.getAppInfo(appPkId);
                cloudPkId = info.getCloudId();
            }

            String cachePath = CACHE_KEY + '_' + cloudPkId + '_' + appPkId + '_' + objectId;
            statelessCache.remove(statelessCacheType, cachePath);
            LOG.info(String.format("finish delete object redis cache, statelessCacheType:[%s],cachePath:[%s]",
                statelessCacheType, cachePath));
            // Local paths use tenant and account where distributed paths use cloud and app, e.g.
            // "waterMark_t1_a1_F".
            String localCachePath = CACHE_KEY + '_' + tenantId + '_' + accountId + '_' + objectId;
            localCache.remove(new String[] {localCachePath});
            LOG.info(String.format("finish delete object local cache, cachePath:[%s]", localCachePath));
            return;
        } else if (WaterMarkCache.LEVELS[2].equalsIgnoreCase(level)) {
            // App level: objectId is the app id, so the prefix "waterMark_C_A_" covers every form
            // of that app.
            AppInfo info = EntityMetadataCache.getAppInfo(objectId);
            String cloudPkId = info.getCloudId();
            String prefix = cloudPkId + '_' + objectId + '_';
            deleteCacheByPrefix(tenantId, accountId, CACHE_KEY + '_' + prefix);
            return;
        } else if (WaterMarkCache.LEVELS[1].equalsIgnoreCase(level)) {
            // Cloud level: the prefix "waterMark_C_" covers every app and form under the cloud.
            String prefix = objectId + '_';
            deleteCacheByPrefix(tenantId, accountId, CACHE_KEY + '_' + prefix);
            return;
        } else if (WaterMarkCache.LEVELS[0].equalsIgnoreCase(level)) {
            // An empty prefix selects every path in the reference set.
            deleteCacheByPrefix(tenantId, accountId, "");
            return;
        }
    }

    /**
     * 删除对应的缓存,prefix可以为"" ,表示删除该租户下所有水印
     * 
     */
    private static void deleteCacheByPrefix(String tenantId, String accountId, String prefix) {
        String cacheRefKey = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_REF_KEY;
        String statelessCacheType = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_KEY;
        String[] cachedPaths = statelessCache.getSetValues(cacheRefKey);
        LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
        // Without a reference set there is no list of the stored paths, so the whole distributed
        // type and the whole local region are cleared.
        if (null == cachedPaths || cachedPaths.length == 0) {
            statelessCache.removeType(statelessCacheType);
            localCache.clear();
            LOG.info(String.format("clear local cache in case of local data clear failed, statelessCacheType:[%s]",
                statelessCacheType));
            return;
        }
        LOG.info(String.format("cachedAppIds:[%s]", StringUtils.join(cachedPaths, ",")));
        // A blank prefix keeps every path; otherwise only paths starting with the prefix are kept.
        Set<String> needDeleteIds =
            Arrays.stream(cachedPaths)
                .filter(s -> StringUtils.isBlank(prefix) || StringUtils.startsWith(s, prefix))
                .collect(Collectors.toSet());
        if (needDeleteIds.isEmpty()) {
            LOG.info("there is no ids need to remove.");
            return;
        }
        String[] deleteKeysArr = needDeleteIds.toArray(new String[needDeleteIds.size()]);
        String[] deleteLocalCacheKeysArr = new String[deleteKeysArr.length];
        // Turns each distributed path into its local path by replacing the first three "_"
        // segments. Example: for "waterMark_C_A_F", beReplaceStr is "waterMark_C_A", the rest is
        // "_F", and the result is "waterMark_t1_a1_F".
        for (int i = 0; i < deleteKeysArr.length; i++) {
            String deleteKey = deleteKeysArr[i];
            String[] deleteKeySplit = deleteKey.split("_");
            // A path with fewer than three segments is used unchanged as the local key.
            if (deleteKeySplit.length < 3) {
                deleteLocalCacheKeysArr[i] = deleteKey;
                continue;
            }
            String beReplaceStr = deleteKeySplit[0] + "_" + deleteKeySplit[1] + "_" + deleteKeySplit[2];
            deleteLocalCacheKeysArr[i] = CACHE_KEY + "_" + tenantId + "_" + accountId + deleteKey.substring(beReplaceStr.length());
        }
        statelessCache.remove(statelessCacheType, deleteKeysArr);
        // The paths are removed from the reference set along with the entries, so the set lists
        // only entries that still exist.
        statelessCache.removeSetValues(cacheRefKey, deleteKeysArr);
        LOG.info(String.format("finish delete redis cache...statelessCacheType:[%s],deleteKeysArr:[%s]",
            statelessCacheType, StringUtils.join(deleteKeysArr, ",")));
        // Above 1000 paths the whole local region is cleared instead of removing the keys one by
        // one.
        if (needDeleteIds.size() > 1000) {// 清全量本地缓存
            localCache.clear();
            LOG.info("finish clear all local caches...");
            return;
        }
        localCache.remove(deleteLocalCacheKeysArr);
        LOG.info(String.format("finish clear local caches...deleteKeysArr:[%s]",
            StringUtils.join(deleteLocalCacheKeysArr, ",")));
    }

    /**
     * Returns the local cache for the region "tenantId_accountId", e.g. "t1_a1", with timeout
     * 12*60*60 = 43200 and max size 10000. Load and delete both call this, so they reach the same
     * region.
     */
    private static LocalMemoryCache getLocalCache(String tenantId, String accountId) {
        CacheConfigInfo cacheConfig = new CacheConfigInfo();

        cacheConfig.setTimeout(12 * 60 * 60);
        cacheConfig.setMaxMemSize(10000);

        String region = String.format("%s_%s", tenantId, accountId);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, CACHE_KEY, cacheConfig);
    }

    /**
     * Returns the watermark setting for a form, or null. The result is null for a blank id, a
     * failed config read, or an entry whose isVisible() is false. Otherwise cloneObj() of the
     * cached entry is returned rather than the entry itself, since setWaterMarkText later calls
     * setText on what it receives.
     */
    public static WaterMark loadFromCache(String formPkId) {
        if (StringUtils.isBlank(formPkId)) {

            return null;
        }
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // 优先本地缓存
        LocalMemoryCache localCache = getLocalCache(tenantId, accountId);
        String cachePath = CACHE_KEY + '_' + tenantId + '_' + accountId + '_' + formPkId;
        LOG.info(String.format("begin load waterMark..., cachePath:[%s]", cachePath));
        // A local hit may be the invisible fallback stored after an earlier miss. isVisible()
        // turns that into null without another lookup.
        WaterMark waterMark = (WaterMark)localCache.get(cachePath);
        if (null != waterMark) {
            LOG.info(String.format("load waterMark from local cache, the value is:[%s]",
                SerializationUtils.toJsonString(waterMark)));
            // 本地缓存，入缓存为未配置水印则填充空的水印缓存(方便以后判断),返回时判断是否有配置水印.
            return waterMark.isVisible() ? waterMark.cloneObj() : null;
        }
        FormConfig fc;
        // If the form config cannot be read, null is returned and nothing is cached, so the next
        // call tries again.
        try {
            fc = FormMetadataCache.getFormConfig(formPkId);
        } catch (Exception e) {
            LOG.error("FormMetadataCache#getFormConfig is error, formPkId: " + formPkId, e);
            return null;
        }

        BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
        String appPkId;
        // The app is found by form number when the form has no business app number, otherwise by
        // that app number.
        if (StringUtils.isBlank(fc.getBizAppNumber())) {
            appPkId = bizAppService.getAppIdByFormNum(formPkId);

        } else {
            appPkId = bizAppService.getAppIdByAppNumber(fc.getBizAppNumber());
        }

        String cloudPkId = null;
        if (StringUtils.isNotBlank(appPkId)) {
            AppInfo info = EntityMetadataCache.getAppInfo(appPkId);
            cloudPkId = info.getCloudId();
        }

        waterMark = loadFromRedisCache(tenantId, accountId, cloudPkId, appPkId, formPkId);
        // Whatever loadFromRedisCache returns is cached locally, including the fallback.
        localCache.put(cachePath, waterMark);
        return waterMark.isVisible() ? waterMark.cloneObj() : null;

    }

    /**
     * Reads the JSON stored under "waterMark_cloud_app_form" in the tenant and account type. On a
     * miss it queries the database and writes the result back.
     */
    private static WaterMark loadFromRedisCache(String tenantId, String accountId, String cloudPkId, String appPkId,
        String formPkId) {
        String cacheType = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_KEY;
        String cachePath = CACHE_KEY + '_' + cloudPkId + '_' + appPkId + '_' + formPkId;
        String cachedWaterMark = (String)statelessCache.get(cacheType, cachePath);
        LOG.info(String.format("begin loadFromRedisCache waterMark..., cacheType:[%s], cachePath:[%s]", cacheType,
            cachePath));
        // A blank stored string counts as a miss.
        if (StringUtils.isNotBlank(cachedWaterMark)) {
            WaterMark waterMark = SerializationUtils.fromJsonString(cachedWaterMark, WaterMark.class);
            LOG.info(String.format("load waterMark from redis cache, the value is:[%s]",
                SerializationUtils.toJsonString(waterMark)));
            return waterMark;
        }
        WaterMark waterMark = loadFromDb(cloudPkId, appPkId, formPkId);
        if (null != waterMark) {
            LOG.info(String.format("load waterMark from db, the value is:[%s]",
                SerializationUtils.toJsonString(waterMark)));
        } else {
            // No level matched, so the invisible root watermark is cached in its place.
            waterMark = INVISIBLE_ROOT_WATER_MARK;
            LOG.info(String.format("can not found any waterMark, return the default waterMark:[%s]",
                SerializationUtils.toJsonString(waterMark)));
        }
        waterMark = null == waterMark ? INVISIBLE_ROOT_WATER_MARK : waterMark;
        // The path is written and then added to the reference set. Without that second step,
        // prefix deletes at app, cloud or root level would never find this entry.
        statelessCache.put(cacheType, cachePath, SerializationUtils.toJsonString(waterMark));
        String cacheRefKey = String.format(TENANT_ACCOUNT_PREFIX, tenantId, accountId) + CACHE_REF_KEY;
        statelessCache.addToSet(cacheRefKey, new String[] {cachePath});
        return waterMark;

    }

    /**
     * Runs one query that covers all four levels. Each objectIds[i] belongs to LEVELS[i], and the
     * loop walks from index 3 down to 0, so a form row beats app, app beats cloud, and cloud beats
     * root. Example: with matching app and root rows, the app row is returned.
     */
    private static WaterMark loadFromDb(String cloudPkId, String appPkId, String formPkId) {
        String[] objectIds = {"rootNode", cloudPkId, appPkId, formPkId};
        QFilter[] filters = {new QFilter(OBJECTID, "in", objectIds)};
        DynamicObjectCollection list = ORM.create().query("bos_watermark",
            "id,texttype,text,picture,type,level,objectid,fontsize,color,globalalpha,plugin", filters);
        // No rows at all gives null, which the caller replaces with the invisible fallback.
        if (null == list || list.isEmpty()) {
            return null;
        }
        for (int i = LEVELS.length - 1; i >= 0; i--) {
            WaterMark mark = findMark(LEVELS[i], objectIds[i], list);
            if (mark != null) {
                return mark;
            }

        }
        return null;
    }

    /**
     * Returns the first row whose level and objectid both equal the ones asked for and whose type
     * is not blank. Rows with a blank type are skipped, so a lower level can still be chosen.
     */
    private static WaterMark findMark(String level, String objectId, DynamicObjectCollection list) {
        for (DynamicObject obj : list) {
            String type = obj.getString("type");
            String tObjectId = obj.getString(OBJECTID);
            String tLevel = obj.getString("level");
            LOG.info("findMark type is " + type + " ,tObjectId is " + tObjectId + ",tLevel is " + tLevel
                + " ,level is " + level + ",objectId is " + objectId);
            if (StringUtils.isBlank(type) || !StringUtils.equals(level, tLevel)
                || !StringUtils.equals(objectId, tObjectId)) {
                continue;
            }
            WaterMark waterMark = new WaterMark();
            if (TYPE_PLUGIN.equals(type)) {
                // The setting itself is cached; setWaterMarkText runs the plugin for each request's user.
                waterMark.setType(type);
                waterMark.setPlugin(obj.getString("plugin"));
                waterMark.setLevel(tLevel);
                waterMark.setObjectId(tObjectId);
                return waterMark;
            }
            waterMark.setTextType(obj.getString("texttype"));
            waterMark.setText(obj.getString("text"));
            waterMark.setPicture(obj.getString("picture"));
            waterMark.setType(type);
            waterMark.setObjectId(obj.getString(OBJECTID));
            waterMark.setLevel(obj.getString("level"));
            waterMark.setFontSize(obj.getString("fontsize"));
            waterMark.setColor(obj.getString("color"));
            // globalalpha is read as an int, while font size and color stay strings.
            waterMark.setGlobalAlpha(obj.getInt("globalalpha"));
            return waterMark;
        }
        return null;
    }

    /**
     * 重写方法获取水印信息
     */
    private static WaterMark getWaterMarkByOverPlugin(String pluginJson) {
        if (StringUtils.isBlank(pluginJson)) {
            return new WaterMark();
        }
        List<Map<String, String>> pluginList = new ArrayList<>(10);
        try {
            pluginList = SerializationUtils.fromJsonString(pluginJson, List.class);
        } catch (Exception e) {
            LOG.error(e);
        }
        if (CollectionUtils.isEmpty(pluginList)) {
            return new WaterMark();
        }
        IWaterMarkPlugin waterMarkPlugin = null;
        try {
            waterMarkPlugin =
                (IWaterMarkPlugin)TypesContainer.createInstance(pluginList.get(pluginList.size() - 1).get("ClassName"));
        } catch (Exception ex) {
            LOG.error("FormShowParameter-setWaterMarkTextByOverPlugin-水印的全局插件格式不正确");
        }
        if (waterMarkPlugin == null) {
            return new WaterMark();
        }
        LoadWaterMarkInfoEventArgs e = new LoadWaterMarkInfoEventArgs(new Object());
        waterMarkPlugin.setWaterMarkInfo(e);
        return e.getWaterMark();
    }

    /***
     * 转换水印内容
     */
    public static WaterMark setWaterMarkText(WaterMark waterMark) {
        if (null != waterMark) {
            if (TYPE_INVISIBLE.equals(waterMark.getType())) {
                return waterMark;
            }
            if (TYPE_PLUGIN.equals(waterMark.getType())) {
                return getWaterMarkByOverPlugin(waterMark.getPlugin());
            }
            Map<String, Object> userMap = getCurrentUserInfo();
            // A blank cached name falls back to the user name from the request context.
            String userName = StringUtils.isBlank((String)userMap.get("name")) ? RequestContext.get().getUserName()
                : (String)userMap.get("name");
            if (TEXTTYPE_USERNAME.equals(waterMark.getTextType())) {
                waterMark.setText(userName);
            } else if (TEXTTYPE_USERNAME_PHONE.equals(waterMark.getTextType())) {
                String phone = (String)userMap.get("phone");
                // Only a phone longer than four characters adds its last four, e.g. "5551234"
                // gives name + "1234". A shorter or empty phone leaves just the name.
                if (StringUtils.isNotEmpty(phone) && phone.length() > 4) {
                    phone = phone.substring(phone.length() - 4);
                    waterMark.setText(userName + phone);
                } else {
                    waterMark.setText(userName);
                }
            } else if (TEXTTYPE_USERNAME_JOBNUMBER.equals(waterMark.getTextType())) {
                String number = (String)userMap.get("number");
                // The job number is appended with no separator.
                waterMark.setText(userName + number);
            }
        }
        return waterMark;
    }

    /**
     * Gets the user's id, name, phone and number from the shared "userservice" cache, under
     * "watermark_userinfo" plus the user id. A miss queries bos_user and stores the JSON with
     * expiry 3600. If no user row exists, an empty map is returned and nothing is cached, so the
     * next call queries again.
     */
    private static Map<String, Object> getCurrentUserInfo() {
        DynamicObject userDynamicObject;
        Map<String, Object> userMap = new HashMap<>(16);
        String cacheName = "watermark_userinfo";
        long userId = Long.parseLong(RequestContext.get().getUserId());
        userDynamicObject = null;
        LOG.info("getCurrentUserInfo cache key is " + cacheName + userId);
        if (null == userServiceCache.get(cacheName + userId)) {
            LOG.info("getCurrentUserInfo cache value is null ");
            userDynamicObject = ORM.create().queryOne("bos_user", "id,name,phone,number",
                new QFilter[] {new QFilter("id", "=", userId)});
            if (null != userDynamicObject) {
                userMap.put("id", userDynamicObject.get("id"));
                userMap.put("phone", userDynamicObject.get("phone"));
                userMap.put("number", userDynamicObject.get("number"));
                // The name is stored as its locale value, so the cached text is in the current
                // request's language.
                userMap.put("name", userDynamicObject.getLocaleString("name").getLocaleValue());
                userServiceCache.put(cacheName + userId, SerializationUtils.toJsonString(userMap), 3600);
                LOG.info("getCurrentUserInfo userDynamicObject value is not null, cache put value is "
                    + SerializationUtils.toJsonString(userMap));
            }
        } else {
            userMap = SerializationUtils
                .fromJsonString((String)userServiceCache.get(cacheName + userId), Map.class);
            LOG.info("getCurrentUserInfo cache value is not null " + SerializationUtils.toJsonString(userMap));
        }

        return userMap;
    }

}
