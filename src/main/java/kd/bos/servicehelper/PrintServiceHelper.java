/*
 * Runs old-template print jobs through the export service and delivers the output as a saved task
 * result, a temporary download link or a sample preview; it also copies template metadata. For
 * printing, prepare builds index-aligned lists of templates and data providers and collects the
 * plugin proxies it creates. Export writes one file from these lists and always ends those
 * proxies, and the bytes then go to a file or temp URL. A prepared set is single-use because
 * export ends its proxies.
 */
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dornemex.bos.ctrl.helper.ExportService;
import com.dornemex.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.ORM;
import kd.bos.print.PrintJob;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.print.dataprovider.PrintDataProviderFactory;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * 旧模板打印服务：旧模板（旧打印引擎）的打印任务输出为PDF或Excel。
 */
public class PrintServiceHelper {

    /**
     * 旧打印引擎输出文件的来源标记
     */
    private static final String SOURCE_OLD = "A";

    private PrintServiceHelper() {
    }

    /**
     * 打印：所有任务套打到一个文件（一个任务时单独导出），作为打印任务的结果保存（数字任务ID存入打印结果表单，其他存入缓存）。
     *
     * @param taskId  打印任务ID
     * @param expType 输出类型：pdf，xls
     * @param jobs    旧模板打印任务
     */
    public static void doPrint(String taskId, String expType, List<PrintJob> jobs) {
        // Null or empty jobs produce no file and no result.
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        // Any type other than "xls", compared ignoring case, exports PDF.
        boolean xls = "xls".equalsIgnoreCase(expType);
        Prepared p = prepare(jobs);
        byte[] content = export(p, xls);
        String fileName = p.fileName(xls ? ".xls" : ".pdf");
        String filePath = PrintFileUtil.bytesToFileUrl(fileName, content);
        // The first job's form decides the result's form and application.
        saveResult(taskId, jobs.get(0).getFormId(), fileName, filePath, xls ? "xls" : "pdf");
    }

    /**
     * 导出Excel：所有任务套打到一个Excel文件，返回其临时下载地址。
     */
    public static String createXlsUrl(List<PrintJob> jobs) {
        // Returns null instead of a URL when there are no jobs.
        if (jobs == null || jobs.isEmpty()) {
            return null;
        }
        Prepared p = prepare(jobs);
        byte[] content = export(p, true);
        String formId = jobs.get(0).getFormId();
        return PrintFileUtil.byteToTempUrl(p.fileName(".xls"), appId(formId), formId, content);
    }

    /**
     * 模板预览：用表单的第一张单据（没有单据时不带数据）按模板编码打印示例PDF，返回其临时地址。
     *
     * @param pageId         设计器页面ID
     * @param formId         表单标识
     * @param templateFormId 模板编码
     */
    public static String createSamplePdfUrl(String pageId, String formId, String templateFormId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        IPrintDataProvider provider = PrintDataProviderFactory.createProvider(PrintDataProviderFactory.BILL);
        provider.setMainEntityType(entityType);
        provider.setPageId(pageId);
        // Only the first loaded bill is used; with none the key list stays empty and the sample
        // prints without data.
        DynamicObject[] first = ORM.create().load(formId, null, null, 1);
        List<Object> pkIds = new ArrayList<>(1);
        if (first.length > 0) {
            pkIds.add(first[0].getPkValue());
        }
        provider.setPkIds(pkIds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExportService().exportPdf(templateFormId, provider, out);
        FormMetadata meta = MetadataDao.readMeta(MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form),
                MetaCategory.Form);
        // The file name falls back to the template code when the metadata or its name is missing.
        String name = meta == null || meta.getName() == null ? templateFormId : meta.getName().getLocaleValue();
        return PrintFileUtil.byteToTempUrl(name + ".pdf", appId(formId), formId, out.toByteArray());
    }

    /**
     * 复制旧模板：模板 bizFormId 复制为编码 formNumber、名称 tplName 的新模板。
     *
     * @return success（是否成功）、formid（新模板ID）、number；失败时 message
     */
    public static Map<String, Object> copyPrintMetadata(String bizFormId, String bizAppId, String bizUnitId,
            String formNumber, LocaleString tplName) {
        Map<String, Object> result = new HashMap<>(4);
        FormMetadata source = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
        // Fails when the source id does not load as an old print template.
        if (!(source instanceof PrintMetadata)) {
            result.put("success", Boolean.FALSE);
            result.put("message", "打印模板不存在：" + bizFormId);
            return result;
        }
        // The new code must be non-blank and not already used by any form metadata.
        if (formNumber == null || formNumber.trim().isEmpty()
                || MetadataDao.getIdByNumber(formNumber, MetaCategory.Form) != null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "模板编码已存在或为空：" + formNumber);
            return result;
        }
        // The loaded metadata object is given a new id from the form design table and the new key,
        // then saved as the new template.
        PrintMetadata copy = (PrintMetadata) source;
        String newId = DB.genStringId("t_meta_formdesign");
        copy.setId(newId);
        copy.setKey(formNumber);
        // Name and application stay as in the source when these arguments are null or empty.
        if (tplName != null && !tplName.isEmpty()) {
            copy.setName(tplName);
        }
        if (bizAppId != null && !bizAppId.isEmpty()) {
            copy.setBizappId(bizAppId);
        }
        // The root container's key follows the new code.
        if (copy.getRootAp() != null) {
            copy.getRootAp().setKey(formNumber);
        }
        MetadataDao.save(copy);
        result.put("success", Boolean.TRUE);
        result.put("formid", newId);
        result.put("number", formNumber);
        return result;
    }

    /**
     * 每个任务读出模板、备好数据提供者（任务未带时按表单与单据主键取数）与模板的打印插件。
     */
    private static Prepared prepare(List<PrintJob> jobs) {
        Prepared p = new Prepared();
        try {
        for (PrintJob job : jobs) {
            String tplId = job.getTemplateId() == null ? null : job.getTemplateId().toString();
            FormMetadata meta = MetadataDao.readRuntimeMeta(tplId, MetaCategory.Form);
            // Every template must load as old print metadata; otherwise the whole batch stops with
            // KDBizException.
            if (!(meta instanceof PrintMetadata)) {
                throw new KDBizException("打印模板不存在或不是旧模板：" + tplId);
            }
            PrintMetadata printMeta = (PrintMetadata) meta;
            IPrintDataProvider provider = job.getDataProvider();
            // Jobs without their own provider get a bill provider that reads the job's bills by
            // primary key.
            if (provider == null) {
                provider = PrintDataProviderFactory.createProvider(PrintDataProviderFactory.BILL);
                provider.setMainEntityType(EntityMetadataCache.getDataEntityType(job.getFormId()));
                provider.setPageId(job.getPageId());
                provider.setPkIds(pkIds(job));
            }
            // Plugins are attached only when the provider has no proxy yet, and only proxies made
            // here are recorded, so a proxy already set on the provider is not ended by this
            // class.
            if (provider.getPluginProxy() == null) {
                List<Map<String, Object>> plugins = new ArrayList<>();
                if (printMeta.getRootAp() != null) {
                    for (Plugin plugin : printMeta.getRootAp().getPlugins()) {
                        // Only enabled plugins of the template's root container are passed, each
                        // as a type and class name map; with none, no proxy is set.
                        if (plugin.isEnabled()) {
                            Map<String, Object> m = new HashMap<>(2);
                            m.put("type", plugin.getType());
                            m.put("className", plugin.getClassName());
                            plugins.add(m);
                        }
                    }
                }
                if (!plugins.isEmpty()) {
                    provider.setPluginProxy(new PrintServicePluginProxy(plugins));
                    p.proxies.add(provider.getPluginProxy());
                }
            }
            p.metas.add(printMeta);
            p.providers.add(provider);
        }
        } catch (RuntimeException e) {
            // If a later job fails, the proxies created for earlier jobs are ended before the
            // exception propagates.
            p.destroy();
            throw e;
        }
        return p;
    }

    /**
     * 导出备好的任务，之后（导出失败时也）结束模板的打印插件。
     */
    private static byte[] export(Prepared p, boolean xls) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExportService service = new ExportService();
            // Excel always goes through the list export. PDF uses the single export for one job,
            // and two or more jobs give one merged PDF.
            if (xls) {
                service.exportXls(p.metas, p.providers, out);
            } else if (p.metas.size() == 1) {
                service.exportPdf(p.metas.get(0), p.providers.get(0), out);
            } else {
                service.exportPdf(p.metas, p.providers, out);
            }
            return out.toByteArray();
        } finally {
            // Runs after success and after failure alike.
            p.destroy();
        }
    }

    private static List<Object> pkIds(PrintJob job) {
        // The bill id list wins over the single bill id, and an empty string id counts as none;
        // each case returns a new mutable list.
        if (job.getBillIds() != null && !job.getBillIds().isEmpty()) {
            return new ArrayList<>(job.getBillIds());
        }
        if (job.getBillId() != null && !"".equals(job.getBillId())) {
            return new ArrayList<>(Collections.singletonList(job.getBillId()));
        }
        return new ArrayList<>();
    }

    /**
     * 输出文件追加到打印任务已有的结果后面（新旧模板同一任务一起打印时）。
     */
    private static void saveResult(String taskId, String formId, String fileName, String filePath, String fileType) {
        // The current request's organization and user become the result's owner.
        RequestContext rc = RequestContext.get();
        PrtTaskResult result = PrtTaskResult.forTask(taskId, formId, appId(formId), String.valueOf(rc.getOrgId()),
                rc.getUserId());
        PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
        attach.setFileName(fileName);
        attach.setFilePath(filePath);
        attach.setFileType(fileType);
        attach.setSource(SOURCE_OLD);
        result.addAttach(attach);
        PrtTaskResultServiceHelper.savePrtResult(result);
    }

    private static String appId(String formId) {
        FormService formService = ServiceFactory.getService(FormService.class);
        // Null when the form service is unavailable or no form id is given.
        return formService == null || formId == null ? null : formService.getAppId(formId);
    }

    /**
     * 备好的模板、数据提供者，及要结束的插件代理
     */
    private static final class Prepared {

        /**
         * The same index in metas and providers belongs to the same job.
         */
        private final List<PrintMetadata> metas = new ArrayList<>();

        private final List<IPrintDataProvider> providers = new ArrayList<>();

        private final List<PrintServicePluginProxy> proxies = new ArrayList<>();

        /**
         * Needs at least one template, which prepare guarantees for a non-empty job list. The name
         * is the localized name, else the key, else "print"; e.g. no name and key "sal_tpl" gives
         * "sal_tpl.pdf".
         */
        private String fileName(String suffix) {
            PrintMetadata first = metas.get(0);
            String name = first.getName() == null ? first.getKey() : first.getName().getLocaleValue();
            return (name == null || name.isEmpty() ? "print" : name) + suffix;
        }

        private void destroy() {
            for (PrintServicePluginProxy proxy : proxies) {
                proxy.destory();
            }
        }
    }
}
