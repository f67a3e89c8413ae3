package kd.bos.servicehelper.attachment;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostDb;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * Host stand-in: the platform's attachment-field service. Attachment-field files are the base
 * data bd_attachment (see 004 /entities/attachment.json); a bill refers to them through its
 * attachment field's link table (fbasedataid). Each row records the page, form (entitynum) and
 * field (attkey) it was uploaded in, which tells where to look for the bills that refer to it.
 */
public final class AttachmentFieldServiceHelper {

    private static final String ENTITY = "bd_attachment";

    /** Minutes after which an attachment no bill refers to counts as timed out (setting, default 120). */
    private static final String TIMEOUT_SETTING = "attachment.temp.timeout";

    private AttachmentFieldServiceHelper() {
    }

    /** Whether the form has an attachment field (a multi-select field of bd_attachment). */
    public static boolean checkIfHasAttProp(String formId) {
        return !attachmentFields(EntityMetadataCache.getDataEntityType(formId)).isEmpty();
    }

    /** Deletes the attachments uploaded in the page that no bill refers to, with their files. */
    public static void removeTempAttachments(String pageId) {
        List<DynamicObject> unused = new ArrayList<>();
        for (DynamicObject att : pageAttachments(pageId)) {
            if (getAttachmentRefList(att.getPkValue()).isEmpty()) {
                unused.add(att);
            }
        }
        delete(unused);
    }

    /**
     * Deletes the attachments with those ids, with their files; with a link table, the bills'
     * references to them too.
     */
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds) {
        if (attPkIds == null || attPkIds.length == 0) {
            return;
        }
        if (tableName != null && tableName.matches("[A-Za-z0-9_]+")) {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < attPkIds.length; i++) {
                marks.append(i == 0 ? "?" : ", ?");
            }
            DB.execute(DBRoute.basedata, "DELETE FROM " + tableName + " WHERE fbasedataid IN (" + marks + ")",
                    attPkIds);
        }
        delete(new ArrayList<>(java.util.Arrays.asList(
                ORM.create().load(ENTITY, new QFilter[] {new QFilter("id", "in", attPkIds)}, null, 0))));
    }

    /** The attachments uploaded in the page that no bill refers to and that are older than the timeout. */
    public static List<DynamicObject> getTimeOutAttList(String pageId) {
        String setting = SystemPropertyUtils.getProptyByTenant(TIMEOUT_SETTING, RequestContext.get().getTenantId());
        long minutes = setting == null || setting.trim().isEmpty() ? 120 : Long.parseLong(setting.trim());
        long before = System.currentTimeMillis() - minutes * 60000L;
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject att : pageAttachments(pageId)) {
            Date created = att.getDate("createtime");
            if (created != null && created.getTime() < before && getAttachmentRefList(att.getPkValue()).isEmpty()) {
                result.add(att);
            }
        }
        return result;
    }

    /**
     * The bills that refer to the attachment: one map per reference, with refEntityKey (form),
     * attKey (field), billPkId and entryPkId (0 for a header field).
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> getAttachmentRefList(Object pk) {
        List<Map> refs = new ArrayList<>();
        DynamicObject att = ORM.create().queryOne(ENTITY, "id, entitynum, attkey",
                new QFilter[] {new QFilter("id", "=", pk)});
        if (att == null || StringUtils.isBlank(att.getString("entitynum"))
                || StringUtils.isBlank(att.getString("attkey"))) {
            return refs;
        }
        String entityNum = att.getString("entitynum");
        String attKey = att.getString("attkey");
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityNum);
        for (MulBasedataProp field : attachmentFields(main)) {
            if (!field.getName().equalsIgnoreCase(attKey)) {
                continue;
            }
            EntityType owner = (EntityType) field.getParent();
            String ownerColumn = owner.getPrimaryKey().getAlias();
            List<Object> ownerIds = DB.query(DBRoute.basedata,
                    "SELECT " + ownerColumn + " FROM " + field.getAlias() + " WHERE fbasedataid = ?", new Object[] {pk},
                    HostDb.firstColumn(ResultSet::getObject));
            for (Object ownerId : ownerIds) {
                Map<String, Object> ref = new HashMap<>();
                ref.put("refEntityKey", entityNum);
                ref.put("attKey", field.getName());
                ref.put("billPkId", owner == main ? ownerId : billOf(owner, ownerId));
                ref.put("entryPkId", owner == main ? 0L : ownerId);
                refs.add(ref);
            }
        }
        return refs;
    }

    // ----------------------------------------------------------------

    /** The bill id of an entry row: up through the parents' link columns to the header. */
    private static Object billOf(EntityType entry, Object rowId) {
        EntityType type = entry;
        Object id = rowId;
        while (type.getParent() != null) {
            EntityType parent = type.getParent();
            String sql = "SELECT " + parent.getPrimaryKey().getAlias() + " FROM " + type.getAlias() + " WHERE "
                    + type.getPrimaryKey().getAlias() + " = ?";
            id = DB.query(DBRoute.basedata, sql, new Object[] {id}, rs -> rs.next() ? rs.getObject(1) : null);
            type = parent;
        }
        return id;
    }

    private static List<MulBasedataProp> attachmentFields(MainEntityType main) {
        List<MulBasedataProp> fields = new ArrayList<>();
        for (EntityType entity : main.getAllEntities().values()) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p instanceof MulBasedataProp && ENTITY.equals(((MulBasedataProp) p).getBaseEntityId())) {
                    fields.add((MulBasedataProp) p);
                }
            }
        }
        return fields;
    }

    private static List<DynamicObject> pageAttachments(String pageId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject att : ORM.create().load(ENTITY, new QFilter[] {new QFilter("pageid", "=", pageId)}, null,
                0)) {
            result.add(att);
        }
        return result;
    }

    private static void delete(List<DynamicObject> atts) {
        if (atts.isEmpty()) {
            return;
        }
        FileService files = FileServiceFactory.getAttachmentFileService();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject att : atts) {
            ids.add(att.getPkValue());
            String url = att.getString("url");
            if (att.getInt("tempfile") == 1 && url != null && files.exists(url)) {
                files.delete(url);
            }
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY), ids.toArray());
    }
}
