/*
 * Backs the print business service: printing by template id, reading stored templates, and storing
 * and deleting image resources. doPrint completes each task from the template table and form
 * metadata, then passes the same PrintWork to BosPrintService. getPrintMetadata reads the template
 * JSON and fills blank id, key, version and name from the table row and the t_svc_printmeta_L
 * names. saveFile reads image bytes and keeps them either inline or in the attachment file
 * service. It writes the row through saveTplResources, which deleteFile mirrors when it removes
 * the row and any stored file.
 */
package kd.bos.print.business.service;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.utils.PrintModelTypeUtil;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.exception.PrintException;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打印业务服务：按模板ID打印，读取模板，保存及删除模板资源（图片、字体）。服务名 "BosPrintBusinessService"。
 * 模板存于 t_svc_printmeta（fdata 为模板 JSON，多语言名称在 t_svc_printmeta_L），资源存于
 * t_svc_printresource。
 */
public class BosPrintBusinessServiceImpl implements BosPrintBusinessService {

    private static final Log log = LogFactory.getLog(BosPrintBusinessServiceImpl.class);

    private static final String PROJECT_NAME = "bos-print-business";

    /**
     * 按模板打印：每个任务补齐模板（按模板ID读取）、表单（模板绑定的表单）、页面ID（缺省取作业的）及打印
     * 类型（缺省按表单的模型类型，未知表单为 dynamic），再由打印服务在调用方给定的任务ID下打印。
     */
    @Override
    public String doPrint(String taskId, PrintWork work) {
        List<PrintTask> tasks = work.getTaskList();
        for (PrintTask task : tasks) {
            // A template is loaded only for tasks without metadata. An unknown template id stops
            // the whole print with error code "4".
            if (task.getMetadata() == null) {
                PrintMetadata metadata = getPrintMetadata(task.getTplId());
                if (metadata == null) {
                    throw new PrintException("4", ResManager.loadKDString("模版不存在。",
                            "BosPrintBusinessServiceImpl_1", PROJECT_NAME));
                }
                task.setMetadata(metadata);
            }
            // The template's form overrides the task's form only when the template names one.
            if (StringUtils.isNotBlank(task.getMetadata().getFormId())) {
                task.setFormId(task.getMetadata().getFormId());
            }
            if (StringUtils.isEmpty(task.getPageId())) {
                task.setPageId(work.getPageId());
            }
        }
        // This runs after the loop because it groups tasks by their final formId.
        fillModelType(tasks);
        @SuppressWarnings("unchecked")
        BosPrintService<PrintWork> printService = ServiceFactory.getService(BosPrintService.class);
        // The tasks were completed in place, so the print service receives the same work object
        // under the caller's task id.
        return printService.doPrint(taskId, work);
    }

    /**
     * 读取模板：模板 JSON 未带的ID、编码、版本及名称取自模板表（没有名称时以编码为名）。
     *
     * @param tplId 模板ID
     * @return 模板，模板ID为空或模板不存在时为null
     */
    @Override
    public PrintMetadata getPrintMetadata(String tplId) {
        if (StringUtils.isBlank(tplId)) {
            return null;
        }
        // Columns come back as {fid, fnumber, fversion, fdata}. A missing row yields null.
        String[] row = DB.query(DBRoute.basedata,
                "select fid, fnumber, fversion, fdata from t_svc_printmeta where fid = ?", new Object[] {tplId},
                rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)}
                        : null);
        // A template row without JSON is reported the same way as a missing template.
        if (row == null || StringUtils.isBlank(row[3])) {
            return null;
        }
        PrintMetadata metadata = SerializeUtils.fromJsonString(row[3], PrintMetadata.class);
        // Fields already set in the JSON take precedence. Only blank ones are filled from the
        // table row.
        if (StringUtils.isBlank(metadata.getId())) {
            metadata.setId(row[0]);
        }
        if (StringUtils.isBlank(metadata.getKey())) {
            metadata.setKey(row[1]);
        }
        if (StringUtils.isBlank(metadata.getVersion())) {
            metadata.setVersion(row[2]);
        }
        // A null or empty name triggers the load of localized names.
        if (metadata.getName() == null || metadata.getName().isEmpty()) {
            LocaleValue<String> names = loadNames(row[0]);
            // 没有名称的模板以编码为名
            metadata.setName(names.isEmpty() && StringUtils.isNotBlank(row[1]) ? new LocaleValue<>(row[1]) : names);
        }
        return metadata;
    }

    /**
     * 保存图片为模板资源。
     *
     * @param param    url：图片地址（http地址或文件服务路径），printtplid：模板ID，fileName：文件名
     * @param keepData true 时图片内容存在资源中，false 时存入附件文件服务
     * @return 资源ID
     */
    public Long saveFile(Map<String, Object> param, boolean keepData) {
        String url = (String) param.get("url");
        // The template id may arrive as any type and is stored as its string form.
        String tplId = param.get("printtplid") == null ? null : String.valueOf(param.get("printtplid"));
        String fileName = (String) param.get("fileName");
        // A null result means the image could not be read, and the url is reported in the
        // exception message.
        byte[] bytes = ImageUtil.getImageByUrl(url);
        if (bytes == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("图片读取失败：%s",
                    "BosPrintBusinessServiceImpl_2", PROJECT_NAME), url));
        }
        // The suffix is the text after the last dot. "logo.PNG" gives "PNG", "a.b.jpg" gives
        // "jpg", and "logo" or a null name gives "".
        String suffix = fileName == null || fileName.lastIndexOf('.') < 0 ? ""
                : fileName.substring(fileName.lastIndexOf('.') + 1);
        TplResource resource = new TplResource();
        // Each saved image gets a newly generated id, so repeated saves never replace each other.
        resource.setRcId(DB.genLongId("t_svc_printresource"));
        resource.setFilename(fileName);
        resource.setType("1");
        resource.setPowerscope("4");
        resource.setFiletype(suffix);
        resource.setPrinttplid(tplId);
        resource.setCreatorid(RequestContext.get().getCurrUserId());
        resource.setCreatetime(new Date());
        resource.setFilesize(bytes.length);
        // The inline bytes go into fdata and the url is left blank, so deleteFile finds no file to
        // remove in the file service.
        if (keepData) {
            resource.setData(bytes);
            resource.setUrl(" ");
        } else {
            // The stored path has the form /prtimg/tenantId/tplId/uuid.suffix, and the dot is
            // omitted when there is no suffix.
            String path = String.format("/%s/%s/%s/%s", "prtimg", RequestContext.get().getTenantId(), tplId,
                    UUID.randomUUID() + (suffix.isEmpty() ? "" : "." + suffix));
            FileItem fileItem = new FileItem(fileName, path, new ByteArrayInputStream(bytes));
            fileItem.setCreateNewFileWhenExists(true);
            // The url returned by the upload is stored as the resource's url, and deleteFile later
            // uses it to find the file.
            resource.setUrl(FileServiceFactory.getAttachmentFileService().upload(fileItem));
        }
        saveTplResources(tplId, Collections.singletonList(resource));
        return resource.getRcId();
    }

    /**
     * 保存模板资源，同一资源ID已有的资源被替换。
     *
     * @param tplId     资源所属的模板ID
     * @param resources 资源
     */
    public void saveTplResources(String tplId, List<TplResource> resources) {
        // Each resource is deleted and then inserted by id, so saving an existing id replaces the
        // old row. An empty list writes nothing.
        for (TplResource resource : resources) {
            DB.execute(DBRoute.basedata, "delete from t_svc_printresource where fid = ?",
                    new Object[] {resource.getRcId()});
            DB.execute(DBRoute.basedata, "insert into t_svc_printresource (fid, fprinttplid, ffilename, furl, ftype,"
                    + " ffiletype, fpowerscope, ffilesize, fcreatorid, fcreatetime, fdata)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {resource.getRcId(), tplId, resource.getFilename(), resource.getUrl(),
                            resource.getType(), resource.getFiletype(), resource.getPowerscope(),
                            resource.getFilesize(), resource.getCreatorid(), resource.getCreatetime(),
                            resource.getData()});
        }
    }

    /**
     * 删除模板资源及其在附件文件服务中的文件。
     *
     * @param rcId 资源ID
     */
    public void deleteFile(long rcId) {
        // A missing row gives a null url, so only the delete below runs, and it removes nothing.
        String url = DB.query(DBRoute.basedata, "select furl from t_svc_printresource where fid = ?",
                new Object[] {rcId}, rs -> rs.next() ? rs.getString(1) : null);
        if (StringUtils.isNotBlank(url)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The url is trimmed before the existence check and the delete, and the file is
            // removed only if the file service reports it exists.
            if (fileService.exists(url.trim())) {
                fileService.delete(url.trim());
            }
        }
        // The row is deleted whether or not a file was removed.
        DB.execute(DBRoute.basedata, "delete from t_svc_printresource where fid = ?", new Object[] {rcId});
        log.info("打印资源已删除：" + rcId);
    }

    /**
     * 没有打印类型的任务按其表单的模型类型取打印类型，未知表单为 dynamic。
     */
    private void fillModelType(List<PrintTask> tasks) {
        // Only tasks without a print type are considered. Their distinct form ids are resolved in
        // a single query.
        List<String> formIds = tasks.stream().filter(task -> StringUtils.isBlank(task.getPrintType()))
                .map(PrintTask::getFormId).distinct().collect(Collectors.toList());
        if (formIds.isEmpty()) {
            return;
        }
        Map<String, String> modelTypes = new HashMap<>(formIds.size());
        DataSet dataSet = QueryServiceHelper.queryDataSet("Print.QueryModelType", "bos_formmeta", "number,modeltype",
                new QFilter[] {new QFilter("number", "in", formIds)}, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            modelTypes.put(row.getString("number"), PrintModelTypeUtil.bosModelType2Print(row.getString("modeltype")));
        }
        // The DataSet is closed once fully read, before the results are applied.
        dataSet.close();
        for (PrintTask task : tasks) {
            if (StringUtils.isBlank(task.getPrintType())) {
                // A form missing from bos_formmeta falls back to "dynamic".
                task.setPrintType(modelTypes.getOrDefault(task.getFormId(), "dynamic"));
            }
        }
    }

    /**
     * 模板的多语言名称（t_svc_printmeta_L）。
     */
    private LocaleValue<String> loadNames(String tplId) {
        LocaleValue<String> names = new LocaleValue<>();
        // The callback fills names through the closure and returns nothing. Rows with a null
        // locale or null name are skipped, so the result can be empty.
        DB.query(DBRoute.basedata, "select flocaleid, fname from t_svc_printmeta_L where fid = ?",
                new Object[] {tplId}, rs -> {
                    while (rs.next()) {
                        if (rs.getString(1) != null && rs.getString(2) != null) {
                            names.put(rs.getString(1), rs.getString(2));
                        }
                    }
                    return null;
                });
        return names;
    }
}
