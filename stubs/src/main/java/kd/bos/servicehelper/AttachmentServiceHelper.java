package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;

/**
 * Host stand-in: the platform's attachment-panel service. A bill's panel files are the rows of
 * bos_attachment (table t_bas_attachment): form (fbilltype), bill (finterid), panel
 * (fattachmentpanel), uid, name, extension, size, the stored path (ffileid), description, creator
 * and times. Files are kept by the attachment file service; a temp file (tempfile/download.do
 * URL) is moved there when it is saved with a bill. An attachment as a map has the keys the
 * attachment panel shows: uid, name, url (full download URL), size, type, createdate (epoch
 * milliseconds), creator (name), description, status ("success"), attPkId and previewurl.
 */
public final class AttachmentServiceHelper {

    private static final Log log = LogFactory.getLog(AttachmentServiceHelper.class);

    private static final String ENTITY = "bos_attachment";

    private static final String TEMP_URL = "tempfile/download.do";

    private AttachmentServiceHelper() {
    }

    /** The attachments of the bill in the panel, in upload order. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : load(formId, pkId, attachKey)) {
            result.add(toMap(row));
        }
        return result;
    }

    /** The attachments of the bill in all its panels, in upload order (for exports). */
    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        return getAttachments(formId, pkId, null);
    }

    /** Those of the bills that have panel attachments. */
    public static Set<Object> filterExistAttachmentByExport(String formId, Set<Object> pkIds) {
        Set<Object> result = new LinkedHashSet<>();
        if (pkIds == null || pkIds.isEmpty()) {
            return result;
        }
        List<String> ids = new ArrayList<>();
        for (Object pk : pkIds) {
            ids.add(String.valueOf(pk));
        }
        Set<String> found = new HashSet<>();
        for (DynamicObject row : ORM.create().query(ENTITY, "finterid",
                new QFilter[] {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "in", ids)}, null, 0)) {
            found.add(row.getString("finterid"));
        }
        for (Object pk : pkIds) {
            if (found.contains(String.valueOf(pk))) {
                result.add(pk);
            }
        }
        return result;
    }

    /**
     * Saves temp attachments as the bill's panel attachments.
     *
     * @param attachmentMap panel key -&gt; list of attachment maps (uid, name, url, size,
     *                      description, createdate ...), as the panel keeps them in its page cache
     * @return the saved bos_attachment rows
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId,
            Map<String, Object> attachmentMap) {
        DynamicObjectCollection saved = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY),
                null);
        List<AttachmentInfo> infos = new ArrayList<>();
        for (Map.Entry<String, Object> e : attachmentMap.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                continue;
            }
            for (Object o : (List<Object>) e.getValue()) {
                Map<String, Object> att = (Map<String, Object>) o;
                if (att.get("url") == null) {
                    continue;
                }
                DynamicObject row = save(formId, pkId, appId, e.getKey(), att);
                saved.add(row);
                infos.add(info(row, appId));
            }
        }
        if (!infos.isEmpty()) {
            manager().afterDoOperation(infos, AttachmentOpType.Save);
        }
        return saved;
    }

    /** Moves the bill's panel attachments that still point at temp files into the file service. */
    public static DynamicObject[] saveTempAttachments(String formId, Object pkId) {
        List<DynamicObject> moved = new ArrayList<>();
        List<AttachmentInfo> infos = new ArrayList<>();
        for (DynamicObject row : load(formId, pkId, null)) {
            String fileId = row.getString("ffileid");
            if (fileId != null && fileId.contains(TEMP_URL)) {
                row.set("ffileid", saveTempToFileService(fileId, null, formId, String.valueOf(pkId),
                        row.getString("fattachmentname")));
                row.set("fmodifytime", new Date());
                moved.add(row);
                infos.add(info(row, null));
            }
        }
        if (!moved.isEmpty()) {
            SaveServiceHelper.save(moved.toArray(new DynamicObject[0]));
            manager().afterDoOperation(infos, AttachmentOpType.Save);
        }
        return moved.toArray(new DynamicObject[0]);
    }

    /** Deletes all panel attachments of the bill, with their files. */
    public static void remove(String formId, Object pkId) {
        delete(load(formId, pkId, null));
    }

    /** Deletes the bill's panel attachment with that uid, with its file. */
    public static void remove(String formId, Object pkId, String uid) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : load(formId, pkId, null)) {
            if (uid != null && uid.equals(row.getString("fuid"))) {
                rows.add(row);
            }
        }
        delete(rows);
    }

    /** Sets the description of the stored attachment with that uid. */
    public static void mark(String uid, String description) {
        update(uid, "fdescription", description);
    }

    /** Renames the stored attachment with that uid. */
    public static void rename(String uid, String name) {
        update(uid, "fattachmentname", name);
    }

    /** The bill's panel attachments for an API: name -&gt; full download URL. */
    public static Map<String, String> getAttachmentsForApi(String formId, Object pkId) {
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject row : load(formId, pkId, null)) {
            result.put(row.getString("fattachmentname"), UrlService.getAttachmentFullUrl(row.getString("ffileid")));
        }
        return result;
    }

    /** The URL with the user's session in it (for mobile clients). */
    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * Stores a temp file in the attachment file service, under
     * /tenant/app/form/yyyyMM/unique folder/file name, and drops it from the temp-file cache.
     *
     * @return the stored path
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, String pkId,
            String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(tempUrl);
        if (in == null) {
            throw new KDBizException("临时文件不存在或已过期：" + tempUrl);
        }
        String name = fileName != null && !fileName.trim().isEmpty() ? fileName.trim() : cache.getFileName(tempUrl);
        String path = "/" + RequestContext.get().getTenantId() + "/" + (appId == null || appId.isEmpty() ? "bos" : appId)
                + "/" + formId + "/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        FileItem item = new FileItem(name, path, in);
        item.setCreateNewFileWhenExists(true);
        String stored = FileServiceFactory.getAttachmentFileService().upload(item);
        try {
            in.close();
        } catch (IOException e) {
            log.warn("AttachmentServiceHelper.saveTempToFileService close failed : " + e);
        }
        cache.remove(tempUrl);
        log.info("AttachmentServiceHelper.saveTempToFileService " + tempUrl + " -> " + stored);
        return stored;
    }

    // ---------------------------------------------------------------- rows

    private static List<DynamicObject> load(String formId, Object pkId, String attachKey) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fbilltype", "=", formId));
        filters.add(new QFilter("finterid", "=", String.valueOf(pkId)));
        if (attachKey != null) {
            filters.add(new QFilter("fattachmentpanel", "=", attachKey));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : ORM.create().load(ENTITY, filters.toArray(new QFilter[0]), "fcreatetime, id", 0)) {
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject save(String formId, Object pkId, String appId, String key, Map<String, Object> att) {
        String url = String.valueOf(att.get("url"));
        String name = att.get("name") == null ? null : String.valueOf(att.get("name"));
        String path;
        if (url.contains(TEMP_URL)) {
            path = saveTempToFileService(url, appId, formId, String.valueOf(pkId), name);
        } else {
            path = storedPath(url);
        }
        if (name == null) {
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("fbilltype", formId);
        row.set("finterid", String.valueOf(pkId));
        row.set("fattachmentpanel", key);
        row.set("fuid", att.get("uid") == null ? UUID.randomUUID().toString() : String.valueOf(att.get("uid")));
        row.set("fattachmentname", name);
        row.set("fextname", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1));
        row.set("fattachmentsize", att.get("size") == null ? 0L : Long.parseLong(String.valueOf(att.get("size"))));
        row.set("ffileid", path);
        row.set("fdescription", att.get("description") == null ? "" : String.valueOf(att.get("description")));
        row.set("fcreatemen", RequestContext.get().getCurrUserId());
        Object created = att.get("uploadTime") != null ? att.get("uploadTime") : att.get("createdate");
        Date now = new Date();
        row.set("fcreatetime", created instanceof Number ? new Date(((Number) created).longValue())
                : created instanceof Date ? created : now);
        row.set("fmodifytime", now);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** The stored path of an attachment URL (its decoded "path" parameter), or the text itself. */
    private static String storedPath(String url) {
        String path = UrlUtil.getParam(url, "path");
        return path != null ? path : url;
    }

    private static void update(String uid, String property, String value) {
        DynamicObject[] rows = ORM.create().load(ENTITY, new QFilter[] {new QFilter("fuid", "=", uid)}, null, 0);
        for (DynamicObject row : rows) {
            row.set(property, value);
            row.set("fmodifytime", new Date());
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    private static void delete(List<DynamicObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        FileService files = FileServiceFactory.getAttachmentFileService();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
            String path = row.getString("ffileid");
            if (path != null && !path.contains(TEMP_URL) && files.exists(path)) {
                files.delete(path);
            }
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY), ids.toArray());
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> att = new LinkedHashMap<>();
        String path = row.getString("ffileid");
        att.put("uid", row.getString("fuid"));
        att.put("name", row.getString("fattachmentname"));
        att.put("url", path != null && path.contains(TEMP_URL) ? path : UrlService.getAttachmentFullUrl(path));
        att.put("size", row.get("fattachmentsize"));
        att.put("type", row.getString("fextname"));
        Date created = row.getDate("fcreatetime");
        att.put("createdate", created == null ? null : created.getTime());
        Object creator = row.get("fcreatemen");
        att.put("creator", creator instanceof DynamicObject ? ((DynamicObject) creator).getString("name") : "");
        att.put("description", row.getString("fdescription"));
        att.put("status", "success");
        att.put("attPkId", row.getPkValue());
        att.put("previewurl", "");
        return att;
    }

    private static AttachmentInfo info(DynamicObject row, String appId) {
        AttachmentInfo info = new AttachmentInfo();
        info.setAttSourceType(AttachmentType.attachmentpanel);
        info.setAttKey(row.getString("fattachmentpanel"));
        info.setFieldKey(row.getString("fattachmentpanel"));
        info.setFieldType(FieldType.AttachmentPanel);
        info.setEntityNum(row.getString("fbilltype"));
        info.setBillPkId(row.getString("finterid"));
        info.setAttPkId((Long) row.getPkValue());
        info.setFileName(row.getString("fattachmentname"));
        info.setExt(row.getString("fextname"));
        info.setFileSize(row.getLong("fattachmentsize"));
        info.setDownloadUrl(UrlService.getAttachmentFullUrl(row.getString("ffileid")));
        info.setPreviewUrl(info.getDownloadUrl().replace("download.do", "preview.do"));
        info.setMark(row.getString("fdescription"));
        info.setAppId(appId != null ? appId
                : EntityMetadataCache.getDataEntityType(row.getString("fbilltype")).getAppId());
        info.setCreateTime(row.getDate("fcreatetime"));
        info.setModifyTime(row.getDate("fmodifytime"));
        info.setCreateUserId(RequestContext.get().getUserId());
        info.setClient("web");
        return info;
    }

    private static IAttachmentManagerService manager() {
        return ServiceFactory.getService("IAttachmentManagerService");
    }
}
