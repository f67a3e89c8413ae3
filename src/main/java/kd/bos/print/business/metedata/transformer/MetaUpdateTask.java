/*
 * Upgrades old print templates into new-format templates as a scheduled task. execute takes the
 * template ids passed in the task parameters, converts each one, and returns a JSON list of
 * per-template results through custom feedback data. Each id goes through metaUpdate. It reads the
 * stored PrintMetadata, runs a Transformer from TransformerFactory to fill a new print metadata
 * object, and saves that content as a new template through createNewPrintTemplate. Batches of more
 * than 100 ids are converted on the shared static executor, and smaller ones one after another.
 * Both paths turn missing metadata and conversion exceptions into zero-compatibility results,
 * report progress per template and sort results by compatibility, highest first.
 */
package kd.bos.print.business.metedata.transformer;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.MetaUpdateResult;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 打印模板元数据升级任务
 */
public class MetaUpdateTask extends AbstractTask {

    /**
     * Cached pool shared by every instance of the task; the parallel batch path submits one
     * FutureTask per template id to it.
     */
    public static final ExecutorService exec = ThreadPools.newCachedExecutorService("update");
    private static final String PROJECT_NAME = "bos-print-business";

    /**
     * Appended to the source key and localized name to form the new template's number and name,
     * e.g. key sal_order becomes sal_order_NEW; the lookup in createNewPrintTemplate relies on
     * this number to detect a template that was already upgraded.
     */
    private static final String UPDATE_KEY_SUFFIX = "_NEW";
    private static final String UPDATE_NAME_SUFFIX = "_新";

    /**
     * Persists the DesignMetadata built in createNewPrintTemplate; each MetaUpdateTask instance,
     * including the one created for parallel work, has its own.
     */
    private AbstractTplService<DesignMetadata> tplService = new PrintTplService();

    private static final String PRINT_METEDATA = "bos_print_meta";
    /**
     * Written to both the template data map and the DesignMetadata version field of every template
     * this task creates.
     */
    private static String NEW_TPL_VERSION = "2";

    private static final String Key_List_Color_Enable = "#1BA854";
    private static final String Key_List_Color_DisEnable = "#999999";
    private static final String Key_Card_Color_Enable = " #ffffff";
    private static final String Key_Card_Color_DisEnable = "#f2f2f2";
    private static final Log log = LogFactory.getLog(MetaUpdateTask.class);

    @SuppressWarnings("checkstyle:LineLength")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Progress starts at 0 and is set to 100 only after the results have been fed back; the
        // batch handlers report the steps in between.
        feedbackProgress(0, ResManager.loadKDString("打印已经进入任务执行环节", "PrintDataProgressFormPlugin_0", "bos-form-mvc")
                , null);

        HashMap<String, Object> result = new HashMap<String, Object>(2);

        // The task parameters must hold a list of template ids under tplIds; each id yields one
        // result entry except where a parallel future fails.
        List<String> tplIds = (List<String>) map.get("tplIds");
        List<MetaUpdateResult> metaUpdateResults = batchMetaUpdate(tplIds);

        // Results are serialized to a JSON string and returned to the caller under the key
        // meta-update-result.
        String resultJson = JSONObject.toJSONString(metaUpdateResults);
        result.put("meta-update-result", resultJson);

        feedbackCustomdata(result);

        feedbackProgress(100, ResManager.loadKDString("打印已经进入任务执行环节", "PrintDataProgressFormPlugin_0", "bos-form-mvc")
                , null);

    }

    private List<MetaUpdateResult> batchMetaUpdate(List<String> tplIds) {

        // Exactly 100 ids still take the sequential path; only 101 and more are spread across the
        // thread pool.
        if (tplIds.size() > 100) {
            return asynBatchHandler(tplIds);
        }
        return synBatchHandler(tplIds);
    }

    @SuppressWarnings("checkstyle:LineLength")
    private List<MetaUpdateResult> asynBatchHandler(List<String> tplIds) {
        // Callables are inner instances of a fresh MetaUpdateTask, so metaUpdate and its template
        // service run on that instance while progress is still reported by this task.
        MetaUpdateTask inst = new MetaUpdateTask();
        List<FutureTask<MetaUpdateResult>> taskList = new ArrayList<FutureTask<MetaUpdateResult>>(tplIds.size());
        for (int i = 0; i < tplIds.size(); i++) {
            FutureTask<MetaUpdateResult> ft = new FutureTask<MetaUpdateResult>(inst.new ComputeTask(tplIds.get(i)));
            taskList.add(ft);
            // All tasks are submitted before any result is awaited, so conversions run
            // concurrently while the loop below collects them in input order.
            exec.submit(ft);
        }

        double n = 0.0;
        double size = tplIds.size();
        List<MetaUpdateResult> metaUpdateResults = new ArrayList<>();
        for (FutureTask<MetaUpdateResult> ft : taskList) {
            n += 1.0;

            try {
                // Blocks until this template is done; a failing future is only logged and adds
                // neither a result nor a progress step.
                MetaUpdateResult metaUpdateResult = ft.get();
                metaUpdateResults.add(metaUpdateResult);

                // Progress is the share of futures collected so far, rounded: with 3 ids the steps
                // are 33, 67 and 100.
                double progress = (n / size) * 100.0;
                int pro = (int) Math.round(progress);
                feedbackProgress(pro
                        , ResManager.loadKDString("打印已经进入任务执行环节", "PrintDataProgressFormPlugin_0", "bos-form-mvc")
                        , null);
            } catch (InterruptedException | ExecutionException e) {
                log.error(e);
            }
        }
        try {
            // Highest compatibility comes first, so zero-compatibility failures sink to the end;
            // if sorting throws, the list stays in collection order.
            metaUpdateResults.sort(Comparator.comparing(MetaUpdateResult::getCompatibility).reversed());
        } catch (Exception e) {
        }
        return metaUpdateResults;
    }

    /**
     * Converts one template on a pool thread, mapping each outcome it catches to a result so the
     * future normally completes without an exception.
     */
    private class ComputeTask implements Callable<MetaUpdateResult> {

        private String tplId = "";

        public ComputeTask(String tplId) {
            this.tplId = tplId;
        }

        public String getTplId() {
            return tplId;
        }

        @Override
        public MetaUpdateResult call() throws Exception {

            MetaUpdateResult metaUpdateResult = null;
            // Reads the metadata here to fill the fallback results; metaUpdate reads it again
            // itself.
            PrintMetadata meta = (PrintMetadata) MetadataDao.readMeta(tplId, MetaCategory.Form);
            if (meta == null) {
                // Missing metadata is reported as on the one-by-one path.
                metaUpdateResult = new MetaUpdateResult();
                metaUpdateResult.setCompatibility(new BigDecimal("0"));
                metaUpdateResult.setTplId(tplId);
                metaUpdateResult.setTplCode(tplId);
                metaUpdateResult.setTplName(new LocaleString(""));
                metaUpdateResult.setDifferenceAnalysis("该模板元数据为空。");
                return metaUpdateResult;
            }

            // A conversion exception becomes a zero-compatibility result naming the source
            // template and is logged, rather than surfacing from FutureTask.get as an
            // ExecutionException.
            try {
                metaUpdateResult = metaUpdate(tplId);

            } catch (Exception ex) {
                //系统错误处理

                metaUpdateResult = new MetaUpdateResult();
                metaUpdateResult.setCompatibility(new BigDecimal("0"));
                metaUpdateResult.setTplId(meta.getId());
                metaUpdateResult.setTplCode(meta.getRootAp().getKey());
                metaUpdateResult.setTplName(meta.getRootAp().getName());
                metaUpdateResult
                        .setDifferenceAnalysis("模板转换系统错误");

                log.error(ex);
                return metaUpdateResult;
            }
            //模板没有内容处理
            if (metaUpdateResult == null) {
                metaUpdateResult = new MetaUpdateResult();
                metaUpdateResult.setCompatibility(new BigDecimal("0"));
                metaUpdateResult.setTplId(meta.getId());
                metaUpdateResult.setTplCode(meta.getRootAp().getKey());
                metaUpdateResult.setTplName(meta.getRootAp().getName());
                metaUpdateResult
                        .setDifferenceAnalysis("模板转换系统错误");
            }

            return metaUpdateResult;
        }

    }

    /**
     * Builds a cell style that colors the given field at row i; the row index is stored as given.
     */
    protected CellStyle genStyle(String key, int i, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(key);
        cellStyle.setRow(i);
        // A blank color falls back to the grey of Key_List_Color_DisEnable.
        cellStyle.setForeColor(StringUtils.isBlank(foreColor) ? Key_List_Color_DisEnable : foreColor);
        return cellStyle;
    }

    /**
     * Same per-template handling as ComputeTask, but run on the calling thread in input order, so
     * every id yields exactly one entry and progress is reported after each id whatever the
     * outcome.
     */
    private List<MetaUpdateResult> synBatchHandler(List<String> tplIds) {
        double n = 0.0;
        double size = tplIds.size();
        List<MetaUpdateResult> metaUpdateResults = new ArrayList<>();

        for (String tplId : tplIds) {
            n += 1.0;

            PrintMetadata meta = (PrintMetadata) MetadataDao.readMeta(tplId, MetaCategory.Form);
            if (meta == null) {
                MetaUpdateResult mResult = new MetaUpdateResult();

                mResult.setCompatibility(new BigDecimal("0"));
                mResult.setTplId(tplId);
                mResult.setTplCode(tplId);
                mResult.setTplName(new LocaleString(""));
                mResult.setDifferenceAnalysis("该模板元数据为空。");
                metaUpdateResults.add(mResult);

            } else {
                try {
                    MetaUpdateResult metaUpdateResult = metaUpdate(tplId);
                    metaUpdateResults.add(metaUpdateResult);

                } catch (Exception ex) {
                    //系统错误处理
                    MetaUpdateResult mResult = new MetaUpdateResult();
                    mResult.setCompatibility(new BigDecimal("0"));
                    mResult.setTplId(meta.getId());
                    mResult.setTplCode(meta.getRootAp().getKey());
                    mResult.setTplName(meta.getRootAp().getName());
                    mResult.setDifferenceAnalysis("模板转换系统错误");
                    metaUpdateResults.add(mResult);
                    log.error(ex);

                }
            }

            // With 4 ids the progress steps are 25, 50, 75 and 100.
            double progress = (n / size) * 100.0;
            int pro = (int) Math.round(progress);
            feedbackProgress(pro, ResManager.loadKDString("打印已经进入任务执行环节", "PrintDataProgressFormPlugin_0", "bos-form-mvc")
                    , null);
        }

        try {
            metaUpdateResults.sort(Comparator.comparing(MetaUpdateResult::getCompatibility).reversed());
        } catch (Exception e) {
        }
        return metaUpdateResults;
    }

    /**
     * Expects the template metadata to exist, which both batch paths check before calling; it
     * converts the template, saves the content as a new template and returns the transformer's
     * result, or a zero-compatibility result when the new key already exists or no compatibility
     * was set.
     */
    public MetaUpdateResult metaUpdate(String tplId) {
        PrintMetadata meta = (PrintMetadata) MetadataDao.readMeta(tplId, MetaCategory.Form);

        TransformerFactory transformerFactory = new TransformerFactory();
        Transformer transformer = null;
        // The new id is generated before transforming so the transformer and the saved template
        // share it.
        String newTplId = DB.genStringId("t_svc_printmeta");

        try {
            // If the factory cannot instantiate a transformer, the exception is dropped and
            // transformer stays null, which leads to an empty result below.
            transformer = transformerFactory.newTransformer();
        } catch (InstantiationException | IllegalAccessException e) {
        }
        kd.bos.print.api.metedata.PrintMetadata printMetadata = new kd.bos.print.api.metedata.PrintMetadata();
        MetaUpdateResult metaUpdateResult = null;
        // The transformer receives the source metadata and the empty target object; the target is
        // serialized afterwards, so whatever the transform writes into it becomes the new template
        // content.
        metaUpdateResult = Optional.ofNullable(transformer).map(m -> m.transform(newTplId, meta, printMetadata)).orElse(null);
        if (metaUpdateResult == null) {
            metaUpdateResult = new MetaUpdateResult();
        }
        String jsonStr = SerializeUtils.toJsonString(printMetadata);
        // Serializing and parsing back turns the target object into plain maps and lists that
        // createNewPrintTemplate can edit and store.
        Map<String, Object> sTpldata = SerializeUtils.fromJsonString(jsonStr, Map.class);

        //创建新模板
        String key = printMetadata.getKey() + UPDATE_KEY_SUFFIX;
        ILocaleString name = new LocaleString(printMetadata.getName().getLocaleValue() + UPDATE_NAME_SUFFIX);

        // The template is saved here unless its key already exists, before the checks below decide
        // what result to return.
        Map newTplResult = createNewPrintTemplate(newTplId, key, name, printMetadata.getEntityId(), printMetadata.getFormId(), sTpldata);

        //添加模板的ID;
        metaUpdateResult.setNewTplId((String) newTplResult.get("tplId"));

        //判断模板是否已经升级过
        if ("1".equals(newTplResult.get("error"))) {
            // Error 1 means the _NEW key already exists: the existing template's id was recorded
            // above and the result is overwritten with zero compatibility and the already-upgraded
            // message.
            metaUpdateResult.setTplId(meta.getId());
            metaUpdateResult.setTplCode(meta.getRootAp().getKey());
            metaUpdateResult.setTplName(meta.getRootAp().getName());
            metaUpdateResult.setCompatibility(new BigDecimal("0"));
            metaUpdateResult
                    .setDifferenceAnalysis("模板已经升级过，不允许再次升级");
        }

        //处理空模板情况
        if (metaUpdateResult.getCompatibility() == null) {

            // A compatibility still unset after transforming is treated as an empty template, and
            // a fresh result replaces the transformer's.
            MetaUpdateResult metaUpdateResult1 = new MetaUpdateResult();
            metaUpdateResult1.setTplId(meta.getId());
            metaUpdateResult1.setTplCode(meta.getRootAp().getKey());
            metaUpdateResult1.setTplName(meta.getRootAp().getName());
            metaUpdateResult1.setCompatibility(new BigDecimal("0"));
            metaUpdateResult1.setDifferenceAnalysis("模板没有内容，转换失败");
            return metaUpdateResult1;

        }
        return metaUpdateResult;
    }

    /**
     * Saves a new template under tplId and returns a map with error 0, or with error 1 plus the id
     * of the existing template when the key is taken, saving nothing in that case.
     */
    private Map createNewPrintTemplate(String tplId, String key, ILocaleString name, String entityId, String formId,
                                       Map<String, Object> sTpldata) {
        Map result = new HashMap();
        result.put("error", "0");

        //校验key值
        QFilter[] qFilters = {
                new QFilter("number", "=", key)
        };
        // The existence check and the id lookup both query bos_print_meta by number with the same
        // key.
        boolean exists = QueryServiceHelper.exists(PRINT_METEDATA, qFilters);
        if (exists) {
            QFilter[] qFilters1 = {
                    new QFilter("number", "=", key)
            };
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(PRINT_METEDATA, "id", qFilters1);
            String tplId1 = (String) dynamicObject.get("id");
            result.put("error", "1");
            result.put("tplId", tplId1);
            return result;
        }

        //查询表单的bizappId
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        // The business app of the new template is taken from the form metadata of the entity it
        // prints.
        String bizAppId = formMeta.getBizappId();
        //模板创建者为当前用户
        long creator = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();

        Map<String, Object> data = new HashMap<>(16);
        data.put("id", tplId);
        data.put("key", key);
        data.put("name", name);
        data.put("type", TplType.PrintTpl.toString());
        // A blank placeholder that is replaced by the source template's id when template data is
        // present.
        data.put("stplId", " ");//需要设置默认值
        data.put("entityId", entityId);
        data.put("formId", formId);
        data.put("bizappId", bizAppId);
        data.put("version", NEW_TPL_VERSION);
        data.put("refDs", null);
        data.put("customDs", null);

        if (sTpldata != null) {

            // The copied paper is re-keyed and renamed so it matches the new template's number and
            // name.
            Map paper = (Map) sTpldata.get("paper");
            paper.put("key", key);
            paper.put("name", name);
            data.put("paper", paper);
            data.put("pages", sTpldata.get("pages"));
            data.put("stplId", sTpldata.get("id"));

            // Data sources are copied only when present; otherwise the null entries set above
            // remain.
            Object refDs = sTpldata.get("refDs");
            if (refDs != null) {
                data.put("refDs", refDs);
            }
            Object customDs = sTpldata.get("customDs");
            if (customDs != null) {
                data.put("customDs", customDs);
            }

        } else {
            //创建空页面
            Map<String, Object> paper = new HashMap();
            // Without source data a blank portrait A4 paper of 210 by 297 with margins 20, 20, 17
            // and 17 is created, holding one empty page.
            paper.put("id", tplId);
            paper.put("key", key);
            paper.put("name", name);
            paper.put("type", "Paper");
            paper.put("paperType", "A4");
            paper.put("width", 210);
            paper.put("height", 297);
            paper.put("paperDirection", "vertical");
            paper.put("economicType", "");
            paper.put("marginTop", 20);
            paper.put("marginBottom", 20);
            paper.put("marginLeft", 17);
            paper.put("marginRight", 17);
            paper.put("inteFormat", "zh_CN");
            paper.put("backgroundImg", "");
            data.put("paper", paper);
            List pages = new ArrayList();
            pages.add(Collections.EMPTY_LIST);
            data.put("pages", pages);
        }

        DesignMetadata dMetadata = new DesignMetadata();

        dMetadata.setId(tplId);
        // The new template is its own master, and its number is the _NEW key that the existence
        // check above searches for.
        dMetadata.setMasterid(tplId);
        dMetadata.setNumber(key);

        dMetadata.setStplId((String) data.get("stplId"));
        dMetadata.setName(name.getLocaleValue());
        dMetadata.setlName(name);
        dMetadata.setFormId(formId);

        dMetadata.setCreator(creator);
        dMetadata.setModifier(creator);

        // Type B matches the printV value returned to the caller.
        dMetadata.setType("B");
        dMetadata.setBizappid(bizAppId);
        dMetadata.setCreatetime(new Date());
        dMetadata.setModifytime(new Date());
        dMetadata.setOrg(orgId);

        // The assembled data map is stored as JSON in the design metadata.
        dMetadata.setData(SerializationUtils.toJsonString(data));
        dMetadata.setStatus("C");
        dMetadata.setEnable("1");
        dMetadata.setVersion(NEW_TPL_VERSION);

        // Callers turn any exception thrown while saving into a zero-compatibility error result.
        tplService.saveWithEnable(dMetadata);

        result.put("success", true);
        result.put("tplId", tplId);
        result.put("printV", "B");
        return result;
    }

    private void createNewPrintTemplate() {

    }

}
