/*
 * Backs an attachment panel with two stores. Saved attachments go through AttachmentServiceHelper,
 * addressed by entity number, document key and panel key. Temporary attachments live as JSON in
 * the page cache of the view with the given pageId. getData with a pageId returns both, saved
 * first. uploadTemp merges into the cached JSON through getCacheJsonString, and removeTemp
 * rewrites it. The overloads without appId or entityId pass null. readCache and list return new
 * empty collections when nothing is cached.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.attachment.AttachmentPreview;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.session.EncreptSessionUtils;

/**
 * 附件面板的附件模型（附件面板 AttachmentPanel 按类名创建）：单据已保存的附件经附件服务
 * （AttachmentServiceHelper）读写，未随单据保存的临时附件存在页面缓存 "TampAttCache"+页面ID 中，
 * 格式为 {面板标识: [附件, ...]}。
 */
public class AttachmentModel implements IAttachmentModel {

    /**
     * The page id is appended to this prefix, giving each page its own cache entry.
     */
    private static final String TAMP_ATT_CACHE = "TampAttCache";

    private static final String ATT_UID = "uid";

    private static final String ATT_URL = "url";

    private static final String PREVIEWURL = "previewurl";

    @Override
    public List<Map<String, Object>> getData(IDataModel model, String key) {
        return getData(model, key, null, false);
    }

    /**
     * 单据在附件面板中已保存的附件。
     *
     * @param entityId 附件所属的实体（附件面板的 EntityId 属性），为空时是模型的实体
     * @param mobile   是否移动端：移动端的下载和预览地址带上会话
     */
    @Override
    public List<Map<String, Object>> getData(IDataModel model, String key, String entityId, boolean mobile) {
        Object pkValue = model.getDataEntity().getPkValue();
        List<Map<String, Object>> data = new ArrayList<>();
        // A document without a key (null, blank or a Long 0) has no saved attachments, so the
        // service is not called.
        if (pkValue == null || StringUtils.isBlank(pkValue) || (pkValue instanceof Long && (Long) pkValue == 0L)) {
            return data;
        }
        data.addAll(AttachmentServiceHelper.getAttachments(entityNum(model, entityId), pkValue, key));
        for (Map<String, Object> att : data) {
            // A missing preview address is derived from the download address when the file can be
            // previewed: ".../download.do?x" becomes ".../preview.do?x".
            if (StringUtils.isBlank(att.get(PREVIEWURL)) && ablePreView(att)) {
                att.put(PREVIEWURL, String.valueOf(att.get(ATT_URL)).replace("download.do", "preview.do"));
            }
            // Runs after the preview step, so a derived preview address is also wrapped with the
            // session.
            if (mobile) {
                att.put(ATT_URL, EncreptSessionUtils.encryptSession((String) att.get(ATT_URL)));
                if (StringUtils.isNotBlank(att.get(PREVIEWURL))) {
                    att.put(PREVIEWURL, EncreptSessionUtils.encryptSession((String) att.get(PREVIEWURL)));
                }
            }
        }
        return data;
    }

    /** 已保存的附件，其后是页面中还未保存的临时附件。 */
    @Override
    public List<Map<String, Object>> getData(IDataModel model, String key, String pageId) {
        // The temporary part depends only on key and pageId, not on the model.
        List<Map<String, Object>> data = getData(model, key, null, false);
        data.addAll(getTempData(model, key, pageId, null));
        return data;
    }

    @Deprecated
    @Override
    public List<Map<String, Object>> getTempData(IDataModel model, String key, String pageId) {
        return getTempData(model, key, pageId, null);
    }

    /** 页面缓存中这个附件面板的临时附件。 */
    @Override
    public List<Map<String, Object>> getTempData(IDataModel model, String key, String pageId, String appId) {
        // Read only from the page cache; an unknown page or panel gives an empty list.
        Map<String, Object> cached = readCache(pageId);
        return list(cached, key);
    }

    @Override
    public void upload(IDataModel model, String key, List<Map<String, Object>> attachments) {
        upload(model, key, attachments, null);
    }

    /** 把附件保存为模型中单据的附件（临时文件存入附件文件服务）。 */
    @Override
    public void upload(IDataModel model, String key, List<Map<String, Object>> attachments, String appId) {
        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put(key, attachments);
        // Without appId, the app of the model's form configuration is used; the map holds this
        // panel's attachments under its key.
        AttachmentServiceHelper.saveTempAttachments(entityNum(model, null), model.getDataEntity().getPkValue(),
                appId != null ? appId : FormMetadataCache.getFormConfig(model.getDataEntityType().getName()).getAppId(),
                attachmentMap);
    }

    @Override
    public void uploadTemp(IDataModel model, String key, String pageId, List<Map<String, Object>> attachments) {
        uploadTemp(model, key, pageId, attachments, null);
    }

    /** 把附件作为临时附件记入页面缓存，单据保存时再保存。 */
    @Override
    public void uploadTemp(IDataModel model, String key, String pageId, List<Map<String, Object>> attachments,
            String appId) {
        // If no view exists for pageId, the attachments are not recorded.
        IPageCache cache = pageCache(pageId);
        if (cache != null) {
            // The existing JSON under the same key is merged before being written back.
            cache.put(TAMP_ATT_CACHE + pageId, getCacheJsonString(key, attachments, cache.get(TAMP_ATT_CACHE + pageId)));
        }
    }

    @Override
    public void remove(IDataModel model, Map<String, Object> attachment) {
        remove(model, attachment, null);
    }

    /**
     * 删除单据已保存的附件（按 uid），连同文件。
     *
     * @param entityId 附件所属的实体（附件面板的 EntityId 属性），为空时是模型的实体
     */
    @Override
    public void remove(IDataModel model, Map<String, Object> attachment, String entityId) {
        // The attachment is identified only by its uid.
        AttachmentServiceHelper.remove(entityNum(model, entityId), model.getDataEntity().getPkValue(),
                (String) attachment.get(ATT_UID));
    }

    @Override
    public void removeTemp(IDataModel model, String pageId, Map<String, Object> attachment) {
        removeTemp(model, pageId, attachment, null);
    }

    /** 从页面缓存中去掉临时附件（按 uid），并删除它的临时文件。 */
    @Override
    public void removeTemp(IDataModel model, String pageId, Map<String, Object> attachment, String appId) {
        IPageCache cache = pageCache(pageId);
        // With no view for the page, nothing is removed, including temporary files.
        if (cache == null) {
            return;
        }
        Map<String, Object> cached = readCache(pageId);
        // Every panel's list is searched, so the uid is removed wherever it sits, and each match
        // also has its temporary file dropped by URL.
        for (Object value : cached.values()) {
            if (!(value instanceof List)) {
                continue;
            }
            // The iterator's remove allows deleting while looping without a
            // ConcurrentModificationException.
            for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext();) {
                Map<?, ?> att = (Map<?, ?>) it.next();
                if (att.get(ATT_UID) != null && att.get(ATT_UID).equals(attachment.get(ATT_UID))) {
                    it.remove();
                    if (att.get(ATT_URL) != null) {
                        CacheFactory.getCommonCacheFactory().getTempFileCache().remove(att.get(ATT_URL).toString());
                    }
                }
            }
        }
        // The whole map is serialized back, even when nothing matched.
        cache.put(TAMP_ATT_CACHE + pageId, SerializationUtils.toJsonString(cached));
    }

    /**
     * 把附件并入页面的临时附件缓存。
     *
     * @param key         附件面板标识
     * @param attachments 新附件
     * @param cacheJson   缓存中原有的 JSON（{面板标识: [附件, ...]}），可以为空
     * @return 并入后的 JSON：该面板原有的附件在前，新附件在后，同一 uid 的附件以新的为准
     */
    @Override
    public String getCacheJsonString(String key, List<Map<String, Object>> attachments, String cacheJson) {
        Map<String, Object> cached = new HashMap<>();
        // A blank or null cache JSON starts from an empty map.
        if (StringUtils.isNotBlank(cacheJson)) {
            cached = SerializationUtils.fromJsonString(cacheJson, Map.class);
        }
        // list returns a new list, so the map only changes when it is put back below.
        List<Map<String, Object>> list = list(cached, key);
        for (Map<String, Object> att : attachments) {
            // An old entry with the same uid is removed before the new one is appended, so a
            // re-upload moves to the end: [a, b] plus [b'] gives [a, b']. Entries without uid
            // never replace others.
            list.removeIf(old -> old.get(ATT_UID) != null && old.get(ATT_UID).equals(att.get(ATT_UID)));
            list.add(att);
        }
        cached.put(key, list);
        return SerializationUtils.toJsonString(cached);
    }

    @Override
    public void mark(String uid, String description) {
        AttachmentServiceHelper.mark(uid, description);
    }

    @Override
    public void rename(String uid, String name) {
        AttachmentServiceHelper.rename(uid, name);
    }

    /** 临时文件的预览地址：带域名的地址，download.do 换为 preview.do。 */
    @Override
    public String getTempFilePreviewUrl(String tempUrl) {
        return AttachmentPreview.getTempFilePreviewUrl(tempUrl);
    }

    /** 文件名中不允许的字符（\ / : * ? " &lt; &gt; |），以空格分隔；没有时为空串。 */
    @Override
    public String checkSpeSymbol(String fileName) {
        return AttachmentPreview.checkSpeSymbol(fileName);
    }

    /** 附件能否在线预览：按扩展名（type）和大小（size）。 */
    @Override
    public boolean ablePreView(Map attMap) {
        return AttachmentPreview.ablePreView(attMap);
    }

    // ----------------------------------------------------------------

    private static String entityNum(IDataModel model, String entityId) {
        // A non-blank entityId is used as given; otherwise the entity type id from the model's
        // form configuration.
        if (StringUtils.isNotBlank(entityId)) {
            return entityId;
        }
        return FormMetadataCache.getFormConfig(model.getDataEntityType().getName()).getEntityTypeId();
    }

    private static IPageCache pageCache(String pageId) {
        // Looks the view up without plugins; null when the current session has no such page.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        return view == null ? null : view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readCache(String pageId) {
        IPageCache cache = pageCache(pageId);
        String json = cache == null ? null : cache.get(TAMP_ATT_CACHE + pageId);
        // A missing page or a blank entry gives a new empty map.
        return StringUtils.isBlank(json) ? new HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> cached, String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object value = cached.get(key);
        // A missing or non-list value yields an empty list.
        if (value instanceof List) {
            for (Object o : (List<Object>) value) {
                list.add((Map<String, Object>) o);
            }
        }
        return list;
    }
}
