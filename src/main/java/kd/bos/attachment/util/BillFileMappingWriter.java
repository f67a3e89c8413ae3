/*
 * Records which bill, entity and app each stored file belongs to, as rows of
 * bos_bill_file_mapping. Callers either pass ready AttachmentInfo lists or only a path. For a
 * path, the attachment panel table and the attachment field references are searched to rebuild the
 * infos. Both kinds of sync run on a shared pool and end in write, which filters the infos and
 * saves new rows. A path sync first saves a syncing placeholder so that parallel runs for the same
 * path stop early, and deletes it at the end. removeMappingRecord deletes rows by resolved path.
 */
package kd.bos.attachment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class BillFileMappingWriter {

    private static String BOS_SVC_COMMON = "bos-svc-common";
    /**
     * Fixed pool of five workers shared by both sync methods; those methods return without waiting
     * for their task.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("BillFileMappingWriter", 5);
    private static final Log log = LogFactory.getLog(BillFileMappingWriter.class);

    /**
     * Public entity name used by every lookup, save and delete in this class.
     */
    public static final String ENTITY_BOS_BILL_FILE_MAPPING = "bos_bill_file_mapping";

    private static final String FIELD_FILENAME = "filename"; // 文件名称
    private static final String FIELD_BIZOBJ = "bizobj"; // 业务实体
    private static final String FIELD_FILELOCATION = "filelocation"; // 存放类型 0 全路径 1相对路径
    private static final String FIELD_ATTPKID = "attpkid"; // 附件内码
    private static final String FIELD_BILLPKID = "billpkid"; // 单据内码
    private static final String FIELD_APPID = "appid"; // 应用标识
    private static final String FIELD_FIELDTYPE = "fieldtype"; // 附件来源
    private static final String FIELD_PATH = "path"; // 文件路径
    private static final String FIELD_FIELDKEY = "fieldkey"; // 字段标识
    private static final String FIELD_BILLENTRYPKID = "billentrypkid"; // 单据分录内码
    private static final String FIELD_CREATOR = "creator"; // 创建人
    private static final String FIELD_CREATEDATE = "createdate"; // 创建时间
    private static final String FIELD_SYNCSTATUS = "syncstatus"; // 同步状态
    private static final String FIELD_SYNCDATE = "syncdate"; // 同步时间

    /**
     * Returns at once; the lookup, placeholder save, reference search and placeholder delete all
     * happen on the pool.
     */
    public static void syncWriteFileBillMapping(final String path) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Any record for path ends this run, including another run's placeholder. If the
                // lookup or write throws, the placeholder is still deleted, so later calls for
                // this path can retry.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                    ENTITY_BOS_BILL_FILE_MAPPING,
                    "id", new QFilter[]{new QFilter(FIELD_PATH, "=", path)});
                // 已存在同步中或同步成功的记录
                if (dynamicObject != null) {
                    return;
                }
                // 先增加一条“同步中”的记录，避免对同样的path进行多次解析
                Object[] pkArray = write(createSyncingData(path));
                try {
                    // 再进行解析和写入
                    List<AttachmentInfo> attachmentInfoList = getRefListByPath(path);
                    // The placeholder still exists here, but checkMappingRecord matches only
                    // Success rows. Its ING status therefore does not block the real rows.
                    write(attachmentInfoList);
                } finally {
                    // 删除掉“同步中”的记录
                    MainEntityType billFileMapping = EntityMetadataCache.getDataEntityType(ENTITY_BOS_BILL_FILE_MAPPING);
                    // Only the placeholder keys are deleted; rows saved by the write above stay.
                    DeleteServiceHelper.delete(billFileMapping, pkArray);
                }
            }
        });
    }

    // 生成“同步中”的记录
    private static List<AttachmentInfo> createSyncingData(String path) {
        // Placeholder info: syncing status, a fixed non-zero bill id, panel field type and
        // attachment id 0. Entity, app and file name stay unset, so the file name falls back to
        // the last part of the path.
        List<AttachmentInfo> attachmentInfoList = new ArrayList<>(1);
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setDownloadUrl(path);
        attachmentInfo.setSyncStatus(SyncStatus.ING);
        attachmentInfo.setBillPkId("123");
        attachmentInfo.setFieldType(FieldType.AttachmentPanel);
        attachmentInfo.setAttPkId(0L);
        attachmentInfoList.add(attachmentInfo);
        return attachmentInfoList;
    }

    // 根据path查询关联信息
    private static List<AttachmentInfo> getRefListByPath(String path) {

        // Gives the stored file id mapped to the path, or the input unchanged when the path has no
        // dot or no mapping.
        String pathOrId = tryQueryEncryptPath(path);
        // 去除其中的"/"
        pathOrId = pathOrId.replace("/", "");
        String urlFiledName = "ffileid";
        QFilter[] filters = new QFilter[] {
                new QFilter(urlFiledName, "=", path).or(new QFilter(urlFiledName, "=", pathOrId))
        };
        String selectFields = " FID ,FBILLTYPE ,FINTERID ,FFILEID ,FATTACHMENTNAME ,FATTACHMENTPANEL ";
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment",
                selectFields, filters);
        // Builds one AttachmentPanel info per attachment row, with entry id "0" and the row key as
        // attachment id. The app id comes from the metadata of the row's bill type.
        List<AttachmentInfo> attachmentInfoList = new ArrayList<>(attachments.length);
        for (DynamicObject attachmentpanel : attachments) {
            String entityNum = attachmentpanel.getString("FBillType");
            String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setFieldType(FieldType.AttachmentPanel);
            attachmentInfo.setEntityNum(entityNum);
            attachmentInfo.setAppId(appId);
            attachmentInfo.setBillEntryPkId("0");
            attachmentInfo.setFieldKey(attachmentpanel.getString("FATTACHMENTPANEL"));
            // The row's primary key must be a Long, or this cast throws ClassCastException.
            attachmentInfo.setAttPkId((Long) attachmentpanel.getPkValue());
            attachmentInfo.setBillPkId(attachmentpanel.getString("FINTERID"));
            attachmentInfo.setDownloadUrl(path);
            attachmentInfoList.add(attachmentInfo);
        }
        IAttachmentFieldModelProxy attachmentFieldModel =
                ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        urlFiledName = "url";
        filters = new QFilter[] {
                new QFilter(urlFiledName, "=", path).or(new QFilter(urlFiledName, "=", pathOrId))
        };
        // Attachment-field records are matched on url with the same two values. Each record may be
        // referenced by several bills and yields one AttachmentEdit info per reference.
        Map<Object, DynamicObject> attachmentFieldMap =
                BusinessDataServiceHelper.loadFromCache("bd_attachment", filters);
        for (Map.Entry<Object, DynamicObject> it : attachmentFieldMap.entrySet()) {
            DynamicObject attachmentField = it.getValue();
            List<Map> refMapList = attachmentFieldModel.getAttachmentRefList(attachmentField.getPkValue());
            for (Map map : refMapList) {
                String entityNum = (String) map.get("refEntityKey");
                String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                AttachmentInfo attachmentInfo = new AttachmentInfo();
                attachmentInfo.setFieldType(FieldType.AttachmentEdit);
                attachmentInfo.setEntityNum(entityNum);
                attachmentInfo.setAppId(appId);
                attachmentInfo.setFieldKey((String) map.get("attKey"));
                attachmentInfo.setAttPkId((Long) attachmentField.getPkValue());
                // Each reference map must hold billPkId and entryPkId; a missing value makes
                // toString throw NullPointerException.
                attachmentInfo.setBillPkId(map.get("billPkId").toString());
                attachmentInfo.setBillEntryPkId(map.get("entryPkId").toString());
                attachmentInfo.setDownloadUrl(path);
                attachmentInfoList.add(attachmentInfo);
            }
        }
        return attachmentInfoList;
    }

    /**
     * Only text with a dot is treated as a readable path. It is URL-decoded, its leading double
     * slashes are reduced one at a time, and t_bas_filepathmapping is queried by FPATH.
     */
    private static String tryQueryEncryptPath(String pathOrId) {
        if (StringUtils.isBlank(pathOrId)) {
            return pathOrId;
        }
        if (!pathOrId.contains(".")) {
            return pathOrId;
        }
        String sql = "select FFILEID from t_bas_filepathmapping where FPATH = ? ";
        SqlParameter[] params = new SqlParameter[1];
        String path = pathOrId;
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        while (path.startsWith("//")) {
            path = path.replaceFirst("//", "/");
        }
        params[0] = new SqlParameter(":FPATH", Types.VARCHAR, path);
        // With several matching rows the loop keeps the last FFILEID read; with none it returns
        // null, which falls back below.
        String encryptPath = DB.query(DBRoute.base, sql, params, (ResultSet rs) -> {
            String result = null;
            while (rs.next()) {
                result = rs.getString("FFILEID");
            }
            return result;
        });
        // Falls back to the original input as given, not the decoded path.
        if (StringUtils.isBlank(encryptPath)) {
            return pathOrId;
        }
        return encryptPath;
    }


    /**
     * Hands the list to write on the pool with no placeholder; the returned keys are dropped.
     */
    public static void syncWriteFileBillMapping(final List<AttachmentInfo> infos) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                write(infos);
            }
        });
    }

    /**
     * Saves one mapping per qualifying info and returns the saved keys, or an empty array if none
     * qualify. An info is skipped when isWriteMapping is false, when the URL is a temp-file
     * download, when the bill id is 0 for attachment-field types, or when a Success row with the
     * same path, entity and app already exists. Infos within one call are not checked against each
     * other.
     */
    private static Object[] write(List<AttachmentInfo> infos) {

        // now is read once, so every row saved in one call shares the same create and sync time.
        RequestContext rc = RequestContext.get();
        Date now = new Date();
        List<DynamicObject> billFillMappings = new ArrayList<>(10);

        for (AttachmentInfo info : infos) {
            if (!info.isWriteMapping()) continue;

            // A null URL becomes "", which getLocationTypeByUrl classes as "1". A null or
            // non-numeric bill id becomes 0.
            String downloadUrl = AttachmentOpLogUtil.converString(info.getDownloadUrl());
            String locationType = AttachmentOpLogUtil.getLocationTypeByUrl(downloadUrl);
            Long billPkId = AttachmentOpLogUtil.convertoLong(info.getBillPkId());
            boolean attachFieldType = FieldType.AttachmentPanel.equals(info.getFieldType()) ||
                FieldType.AttachmentEdit.equals(info.getFieldType());

            if (!"0".equals(locationType)) { // 全路径，跳过不写入关系数据
                // Bill id 0 is skipped only for panel and edit types. A picture info from
                // createAttachInfoForPicture whose entity has no key gets 0 and is still written
                // under another field type.
                if (billPkId != 0L || !attachFieldType) { // 未保存的不写入

                    // The URL is reduced to a path and then resolved by the file service for the
                    // field type. That resolved path is what rows are stored and checked under.
                    String path = getPathFromUrl(downloadUrl, locationType);
                    path = AttachmentOpLogUtil.getRealPath(path, info.getFieldType());
                    // 同一个附件被上传到同一单据多次（无论单据状态、非单据保存入口、是否属于同一附件字段）
                    // 均只记录一条关系
                    Boolean hasMappingRecord = checkMappingRecord(path, info.getEntityNum(), info.getAppId());
                    if (!hasMappingRecord) {

                        DynamicObject billFillMapping = BusinessDataServiceHelper
                                .newDynamicObject(ENTITY_BOS_BILL_FILE_MAPPING);
                        billFillMapping.set(FIELD_APPID, AttachmentOpLogUtil.converString(info.getAppId()));
                        billFillMapping.set(FIELD_BIZOBJ, AttachmentOpLogUtil.converString(info.getEntityNum()));
                        // Without a file name, the text after the last slash of the resolved path
                        // is used, so /a/b/c.pdf gives c.pdf.
                        String fileName = StringUtils.isNotBlank(AttachmentOpLogUtil.converString(info.getFileName())) ?
                            AttachmentOpLogUtil.converString(info.getFileName()) : getFileNameFormPath(path);
                        billFillMapping.set(FIELD_FILENAME, fileName);
                        billFillMapping.set(FIELD_PATH, path);
                        billFillMapping.set(FIELD_FILELOCATION, locationType);
                        // getFieldType must be non-null here; getRealPath above has already
                        // received it.
                        billFillMapping.set(FIELD_FIELDTYPE, AttachmentOpLogUtil.converString(info.getFieldType().getValue()));
                        billFillMapping.set(FIELD_FIELDKEY, AttachmentOpLogUtil.converString(info.getFieldKey()));
                        billFillMapping.set(FIELD_ATTPKID, info.getAttPkId());
                        billFillMapping.set(FIELD_BILLPKID, billPkId);
                        billFillMapping.set(FIELD_BILLENTRYPKID, AttachmentOpLogUtil.convertoLong(info.getBillEntryPkId()));
                        billFillMapping.set(FIELD_CREATOR, rc.getCurrUserId());
                        billFillMapping.set(FIELD_CREATEDATE, now);
                        // Infos without a status are saved as Success, which checkMappingRecord
                        // later matches.
                        billFillMapping.set(FIELD_SYNCSTATUS,
                                info.getSyncStatus() != null ? info.getSyncStatus().getValue() : SyncStatus.Success.getValue());
                        billFillMapping.set(FIELD_SYNCDATE, now);
                        billFillMappings.add(billFillMapping);
                    }
                }
            }
        }

        // Skips save when nothing qualifies, so the path sync's finally block deletes an empty key
        // list.
        if (billFillMappings.size() == 0) {
            return new Object[0];
        }

        Object[] saved = SaveServiceHelper.save(billFillMappings.toArray(new DynamicObject[0]));
        // save returns the saved objects; the callers delete by these keys
        Object[] pkList = new Object[saved.length];
        for (int i = 0; i < saved.length; i++) {
            // Entries that are not DynamicObjects are taken as keys as they are.
            pkList[i] = saved[i] instanceof DynamicObject ? ((DynamicObject) saved[i]).getPkValue() : saved[i];
        }
        return pkList;
    }

    /**
     * Only type "1" URLs change: the path parameter is decoded and every "//" is collapsed while
     * one leads, so ?path=%2F%2Fx.png gives /x.png.
     */
    private static String getPathFromUrl(String downloadUrl, String locationType) {
        if (!"1".equals(locationType)) {
            return downloadUrl;
        }

        String path = UrlUtil.getParam(downloadUrl, "path");
        if(StringUtils.isNotBlank(path)){
            try {
                downloadUrl = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                log.warn("URLDecoder.decode path UnsupportedEncodingException : path = " + path, ignore);
            }
            while(downloadUrl.startsWith("//")) {
                downloadUrl = downloadUrl.replace("//", "/");
            }
        }

        return downloadUrl;
    }

    private static String getFileNameFormPath(String path) {
        // With no slash, lastIndexOf gives -1 and the whole path is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    private static Boolean checkMappingRecord(String path, String entityNum, String appId) {
        QFilter pathEquals = new QFilter(FIELD_PATH, "=", path);
        QFilter entityNumEquals = new QFilter(FIELD_BIZOBJ, "=", entityNum);
        QFilter appIdEquals = new QFilter("appId", "=", appId);
        QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
        QFilter[] qFilters = new QFilter[]{pathEquals, entityNumEquals, appIdEquals, syncStatusEquals};
        //判断 path、entityNum、appid 相同且同步成功的记录是否存在，如果不存在，则写入
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOS_BILL_FILE_MAPPING,
                "id", qFilters);
        // Any Success row with these three values counts; rows in other statuses, such as the
        // syncing placeholder, are ignored.
        return dynamicObject != null;
    }


    /**
     * Source "image" resolves through the image file service; any other value, null included, goes
     * through the attachment service. Every mapping row with that path is then deleted, whatever
     * its entity, app or status.
     */
    public static void removeMappingRecord(String path, String source) {

        if ("image".equals(source)) {
            path = FileServiceExtFactory.getImageFileServiceExt().getRealPath(path);
        } else {
            path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
        }
        QFilter pathEquals = new QFilter(FIELD_PATH, "=", path);
        QFilter[] qFilters = new QFilter[]{pathEquals};
        DeleteServiceHelper.delete(BillFileMappingWriter.ENTITY_BOS_BILL_FILE_MAPPING, qFilters);
    }

    // 创建附件关联信息（图片字段）
    public static AttachmentInfo createAttachInfoForPicture(IDataModel model,
                                                            String fieldKey,
                                                            FieldType fieldType,
                                                            String path) {

        // The model entity's form config supplies the entity and app ids. The bill id is the
        // entity key as text, or "" when it has none, which write turns into 0.
        FormConfig formConfig = FormMetadataCache.getFormConfig(model.getDataEntityType().getName());
        String entityNum = formConfig.getEntityTypeId();
        String appId = formConfig.getAppId();

        Object pkValue = model.getDataEntity().getPkValue();
        String billPkId = (pkValue == null ? "" : pkValue.toString());

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setFieldType(fieldType);
        attachmentInfo.setEntityNum(entityNum);
        attachmentInfo.setAppId(appId);
        attachmentInfo.setBillEntryPkId("0");
        attachmentInfo.setFieldKey(fieldKey);
        // Attachment id 0 and entry id "0"; the caller's path becomes the download URL, which
        // write later classes with getLocationTypeByUrl.
        attachmentInfo.setAttPkId(0L);
        attachmentInfo.setBillPkId(billPkId);
        attachmentInfo.setDownloadUrl(path);

        return attachmentInfo;
    }
}
