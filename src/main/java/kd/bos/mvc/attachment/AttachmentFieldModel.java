/*
 * Keeps bd_attachment rows in step with what the client sends. saveAttachments turns each live
 * attachment map into a saved row: it reuses a row that find locates by attPkId or uid, and
 * otherwise calls create. Deletion uses find and notes and renames use update to locate the row
 * first; the preview checks pass straight to AttachmentPreview. Every write goes through
 * SaveServiceHelper one object at a time, and rows are read through
 * BusinessDataServiceHelper.loadSingleFromCache.
 */
package kd.bos.mvc.attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IAttachmentFieldModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件字段的附件模型（附件字段 AttachmentEdit 按类名创建）。附件字段的附件是基础资料 bd_attachment：
 * 前端回传的附件保存为 bd_attachment（临时文件存入附件文件服务，tempfile 为 1），字段值是它们的内码。
 */
public class AttachmentFieldModel implements IAttachmentFieldModel {

    private static final String ENTITY = "bd_attachment";

    private static final String TEMP_URL = "tempfile/download.do";

    /** 附件状态编码：B 上传成功 */
    private static final String STATUS_SUCCESS = "B";

    /**
     * 保存前端回传的附件：已保存过的（同一 uid）直接取出，新的保存为 bd_attachment。标记删除的、
     * 还没有地址的（上传中、失败）附件不保存。
     *
     * @param model       单据的数据模型
     * @param pageId      上传所在的页面
     * @param entityName  单据实体
     * @param attachments 前端回传的附件（uid、name、url、size、type、description、uploadTime，以及
     *                    附件字段补上的 entityNum、billPkId、attKey、appid ...）
     * @return 附件对象，与保存的附件一一对应
     */
    @Override
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityName,
            List<Map<String, Object>> attachments) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> att : attachments) {
            // delete is parsed from its text, so only Boolean true or the string "true" in any
            // case skips the entry; a null value becomes "null" and does not. A blank url also
            // skips the entry, so the result can be shorter than the input.
            if (Boolean.parseBoolean(String.valueOf(att.get("delete"))) || StringUtils.isBlank(att.get("url"))) {
                continue;
            }
            DynamicObject saved = find(att);
            // A found row is returned as loaded, so a changed name or description in the map is
            // not written back for an existing attachment.
            result.add(saved != null ? saved : create(pageId, entityName, att));
        }
        return result;
    }

    /**
     * 删除附件（连同文件）。
     *
     * @param entityName 单据实体
     * @param tableName  附件字段的关联表，给出时同时删除单据对它的引用
     * @param attachment 附件（attPkId 或 uid）
     */
    @Override
    public void deleteAttachments(String entityName, String tableName, Map<String, Object> attachment) {
        // Nothing happens when no row matches, so deleting an unknown or never-saved attachment is
        // a no-op.
        DynamicObject att = find(attachment);
        if (att != null) {
            AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(entityName, tableName,
                    new Object[] {att.getPkValue()});
        }
    }

    @Override
    public void mark(String uid, LocaleString description) {
        update(uid, "description", description);
    }

    @Override
    public void rename(String uid, String name) {
        // rename wraps the plain name in a new LocaleString, while mark stores the caller's
        // LocaleString as given.
        update(uid, "name", new LocaleString(name));
    }

    @Override
    public boolean ablePreView(String fileName) {
        return AttachmentPreview.ablePreView(fileName);
    }

    @Override
    public boolean ablePreView(Map attMap) {
        return AttachmentPreview.ablePreView(attMap);
    }

    @Override
    public String getTempFilePreviewUrl(String tempUrl) {
        return AttachmentPreview.getTempFilePreviewUrl(tempUrl);
    }

    @Override
    public String checkSpeSymbol(String fileName) {
        return AttachmentPreview.checkSpeSymbol(fileName);
    }

    // ----------------------------------------------------------------

    /** 已保存的附件：按 attPkId，否则按 uid；没有时为 null。 */
    private static DynamicObject find(Map<String, Object> att) {
        Object pk = att.get("attPkId");
        QFilter filter;
        // attPkId counts only as a Number other than 0; a String key or 0 falls back to uid. For
        // example, {attPkId: 0, uid: "u1"} searches by uid.
        if (pk instanceof Number && ((Number) pk).longValue() != 0L) {
            filter = new QFilter("id", "=", ((Number) pk).longValue());
        } else if (StringUtils.isNotBlank(att.get("uid"))) {
            filter = new QFilter("uid", "=", String.valueOf(att.get("uid")));
        } else {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter[] {filter});
    }

    private static DynamicObject create(String pageId, String entityName, Map<String, Object> att) {
        String url = String.valueOf(att.get("url"));
        String name = att.get("name") == null ? null : String.valueOf(att.get("name"));
        String entityNum = StringUtils.isNotBlank(att.get("entityNum")) ? String.valueOf(att.get("entityNum"))
                : entityName;
        int tempfile = 1;
        String stored;
        // There are three URL kinds. Temp-download URLs are copied into file storage, URLs with a
        // path= parameter keep only the decoded path, and anything else is kept as-is with
        // tempfile 0. Order matters: a temp URL that also carries path= takes the first branch.
        if (url.contains(TEMP_URL)) {
            stored = AttachmentServiceHelper.saveTempToFileService(url, (String) att.get("appid"), entityNum,
                    String.valueOf(att.get("billPkId")), name);
        } else if (url.contains("path=")) {
            stored = path(url);
        } else {
            // 外部地址，按原样引用
            stored = url;
            tempfile = 0;
        }
        if (StringUtils.isBlank(name)) {
            // A missing name falls back to the last path segment; for example, stored
            // "/a/b/report.pdf" gives "report.pdf".
            name = stored.substring(stored.lastIndexOf('/') + 1);
        }
        String uid = StringUtils.isNotBlank(att.get("uid")) ? String.valueOf(att.get("uid"))
                : java.util.UUID.randomUUID().toString();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        obj.set("number", uid);
        obj.set("uid", uid);
        obj.set("name", new LocaleString(name));
        obj.set("url", stored);
        obj.set("type", StringUtils.isNotBlank(att.get("type")) ? String.valueOf(att.get("type"))
                : AttachmentOpLogUtil.getExtFromFileName(name));
        // size must parse as a long when present; text such as "1.5" throws NumberFormatException
        // and nothing is saved.
        obj.set("size", att.get("size") == null ? 0L : Long.parseLong(String.valueOf(att.get("size"))));
        obj.set("status", STATUS_SUCCESS);
        obj.set("tempfile", tempfile);
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("description", description(att.get("description")));
        // uploadTime wins over createdate. Only a Number, read as epoch milliseconds, is used;
        // anything else, such as a date string, gives the current time.
        Object uploadTime = att.get("uploadTime") != null ? att.get("uploadTime") : att.get("createdate");
        Date now = new Date();
        obj.set("createtime", uploadTime instanceof Number ? new Date(((Number) uploadTime).longValue()) : now);
        obj.set("modifytime", now);
        obj.set("previewurl", "");
        obj.set("pageid", pageId);
        obj.set("entitynum", entityNum);
        obj.set("attkey", att.get("attKey") == null ? null : String.valueOf(att.get("attKey")));
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** 描述：多语言文本原样保留，其他值取文本；没有时为空文本（不为空值）。 */
    private static LocaleString description(Object value) {
        if (value instanceof ILocaleString) {
            LocaleString text = new LocaleString();
            // Copies every language entry into a new LocaleString, so the stored description does
            // not share the caller's object.
            text.putAll((ILocaleString) value);
            return text;
        }
        return new LocaleString(value == null ? "" : String.valueOf(value));
    }

    private static String path(String url) {
        // Takes the text after the first path= up to the next &. For example,
        // "...?path=%252Fa%252Fb.pdf&x=1" decodes twice to "/a/b.pdf". URLDecoder also turns '+'
        // into a space.
        String path = url.substring(url.indexOf("path=") + 5);
        if (path.indexOf('&') >= 0) {
            path = path.substring(0, path.indexOf('&'));
        }
        // 附件字段的下载地址中路径编码了两次
        for (int i = 0; i < 2 && path.contains("%"); i++) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        // Leading double slashes collapse to one: "//a/b" becomes "/a/b", and "///a" becomes "/a".
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return path;
    }

    private static void update(String uid, String property, Object value) {
        DynamicObject att = BusinessDataServiceHelper.loadSingleFromCache(ENTITY,
                new QFilter[] {new QFilter("uid", "=", uid)});
        // An unknown uid changes nothing and reports nothing. modifytime is refreshed on every
        // update that finds its row.
        if (att != null) {
            att.set(property, value);
            att.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {att});
        }
    }
}
