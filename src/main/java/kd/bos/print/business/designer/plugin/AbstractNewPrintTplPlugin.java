/*
 * Base for dialogs that create a print template in the new format. registerListener hooks the OK
 * and cancel buttons, and subclasses call createPrintTemplate with the entered number, name, form
 * and template data. That method rejects a duplicate number, builds a fresh template map from the
 * given data with its identity fields rewritten, wraps it in a DesignMetadata marked as new format
 * and enabled, saves it through PrintTplService and returns a small result map.
 */
package kd.bos.print.business.designer.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * 新建打印模板的对话框插件基类：确定（btnok）、取消（btncancel）按钮，以及按编码、名称和模板数据
 * 创建新格式的打印模板。
 */
public abstract class AbstractNewPrintTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    protected static final String PROJECT_NAME = "bos-print-business";

    /**
     * Written both into the template JSON and into the metadata's version column.
     */
    private static final String NEW_TPL_VERSION = "2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as click listener for the btnok and btncancel controls.
        this.addClickListeners("btnok", "btncancel");
    }

    /**
     * Empty, so F7 selection is left unfiltered unless a subclass overrides it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * 新模板的默认编码。
     */
    protected String genTplNumber(String number) {
        // Returns the number unchanged; an override can supply another default.
        return number;
    }

    /**
     * 创建新格式的打印模板并启用。
     *
     * @param number   模板编码，不能与已有模板重复
     * @param name     模板名称
     * @param entityId 模板的数据实体ID
     * @param formId   模板的业务表单
     * @param data     模板数据（纸张、页面、数据源等），其中的ID、编码和名称按新模板改写
     * @return tplId 新模板ID，number 编码，success、printV 新格式（B）
     * @throws KDBizException 编码已存在
     */
    protected Map<String, Object> createPrintTemplate(String number, ILocaleString name, String entityId,
            String formId, Map data) {
        // The duplicate check runs before any ID is generated or anything is saved.
        if (NumberCheckUtils.isNumberExist(number)) {
            throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。", "NumberCheckUtils_3",
                    PROJECT_NAME));
        }
        // A null name, or one whose current-language value is blank, falls back to the number.
        ILocaleString tplName = name == null || StringUtils.isBlank(name.getLocaleValue()) ? new LocaleString(number)
                : name;
        String tplId = DB.genStringId("t_svc_printmeta");
        // Read before tplData overwrites "id", so the new template records the template its data
        // came from; a non-String id fails this cast.
        String sourceTplId = data == null ? null : (String) data.get("id");
        String bizAppId = null;
        // A blank entityId, or no form metadata for it, leaves bizAppId null.
        FormMetadata formMeta = StringUtils.isBlank(entityId) ? null : MetadataDao.readMeta(entityId, MetaCategory.Form);
        if (formMeta != null) {
            bizAppId = formMeta.getBizappId();
        }

        Map<String, Object> tplData = new LinkedHashMap<>(16);
        // The caller's map is copied, not changed, but nested values other than paper are shared
        // with it.
        if (data != null) {
            tplData.putAll(data);
        }
        tplData.put("id", tplId);
        tplData.put("key", number);
        tplData.put("name", tplName);
        tplData.put("type", TplType.PrintTpl.toString());
        // With no source ID a single space is stored instead of null.
        tplData.put("stplId", StringUtils.isBlank(sourceTplId) ? " " : sourceTplId);
        tplData.put("entityId", entityId);
        tplData.put("formId", formId);
        tplData.put("bizappId", bizAppId);
        tplData.put("version", NEW_TPL_VERSION);
        Object paper = tplData.get("paper");
        // The paper is copied before its key and name are set, so the caller's paper map keeps its
        // values; a paper that is not a Map is kept as given.
        if (paper instanceof Map) {
            Map<String, Object> newPaper = new HashMap<>((Map<String, Object>) paper);
            newPaper.put("key", number);
            newPaper.put("name", tplName);
            tplData.put("paper", newPaper);
        }

        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DesignMetadata meta = new DesignMetadata();
        meta.setId(tplId);
        // A new template is its own master, so id and masterid are equal.
        meta.setMasterid(tplId);
        meta.setNumber(number);
        meta.setStplId((String) tplData.get("stplId"));
        meta.setName(tplName.getLocaleValue());
        meta.setlName(tplName);
        meta.setFormId(formId);
        meta.setCreator(userId);
        meta.setModifier(userId);
        // Type B together with version 2 marks the new format; status is set to "C" and enable to
        // "1".
        meta.setType("B");
        meta.setBizappid(bizAppId);
        meta.setCreatetime(now);
        meta.setModifytime(now);
        meta.setOrg(RequestContext.get().getOrgId());
        meta.setData(SerializationUtils.toJsonString(tplData));
        meta.setStatus("C");
        meta.setEnable("1");
        meta.setVersion(NEW_TPL_VERSION);
        // Saves and enables in one call; a failure propagates before the result map is built.
        new PrintTplService().saveWithEnable(meta);

        Map<String, Object> result = new HashMap<>(8);
        // printV repeats the "B" type so the caller can tell which format was created.
        result.put("success", true);
        result.put("tplId", tplId);
        result.put("number", number);
        result.put("printV", "B");
        return result;
    }
}
