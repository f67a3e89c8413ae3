/*
 * Reads and writes print templates in the basedata database through DB calls on DBRoute.basedata.
 * getDesignMeta loads one t_svc_printmeta row into DesignMetadata, parsing the fname text with
 * toLocaleString and taking stplId from the fdata JSON. saveWithEnable rejects a blank id and then
 * replaces the template row. It rewrites the language rows from one names() map, so they match the
 * fname JSON, and finally calls enable to update or create the template-management entry.
 */
package kd.bos.print.business.metedata.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.print.business.metedata.bean.DesignMetadata;

/**
 * 打印模板的存取：模板在 t_svc_printmeta（fdata 为模板 JSON，fname 为各语言名称的 JSON），各语言名称
 * 在 t_svc_printmeta_L；启用的模板在模板管理（t_bas_printtplinfo）中登记，打印时可选。
 */
public class PrintTplService extends AbstractTplService<DesignMetadata> {

    /**
     * Module name passed to ResManager.loadKDString so that messages resolve against this
     * project's strings.
     */
    private static final String PROJECT_NAME = "bos-print-business";

    /**
     * 读取模板。
     *
     * @param id 模板ID
     * @throws KDBizException 模板不存在
     */
    public DesignMetadata getDesignMeta(String id) {
        // A blank id skips the query and falls through to the not-found exception, so a blank id
        // fails the same way as an unknown one.
        DesignMetadata meta = StringUtils.isBlank(id) ? null : DB.query(DBRoute.basedata,
                "select fid, fmasterid, fnumber, fname, fformid, ftype, fbizappid, fcreatorid, fmodifierid,"
                        + " fcreatetime, fmodifytime, forgid, fstatus, fenable, fversion, fdata"
                        + " from t_svc_printmeta where fid = ?",
                new Object[] {id}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    DesignMetadata m = new DesignMetadata();
                    m.setId(rs.getString("fid"));
                    m.setMasterid(rs.getString("fmasterid"));
                    m.setNumber(rs.getString("fnumber"));
                    m.setlName(toLocaleString(rs.getString("fname")));
                    m.setFormId(rs.getString("fformid"));
                    m.setType(rs.getString("ftype"));
                    m.setBizappid(rs.getString("fbizappid"));
                    m.setCreator(rs.getLong("fcreatorid"));
                    m.setModifier(rs.getLong("fmodifierid"));
                    m.setCreatetime(rs.getTimestamp("fcreatetime"));
                    m.setModifytime(rs.getTimestamp("fmodifytime"));
                    m.setOrg(rs.getLong("forgid"));
                    m.setStatus(rs.getString("fstatus"));
                    m.setEnable(rs.getString("fenable"));
                    m.setVersion(rs.getString("fversion"));
                    m.setData(rs.getString("fdata"));
                    return m;
                });
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("打印模板不存在：%s。",
                    "PrintTplService_0", PROJECT_NAME), id));
        }
        meta.setName(meta.getlName() == null ? meta.getNumber() : meta.getlName().getLocaleValue());
        if (StringUtils.isNotBlank(meta.getData())) {
            // stplId is set only when fdata parses as a JSON object. Parse failures leave it unset
            // instead of failing the read.
            try {
                JSONObject data = JSON.parseObject(meta.getData());
                meta.setStplId(data.getString("stplId"));
            } catch (RuntimeException e) {
                // 模板数据不是 JSON 时没有来源模板
            }
        }
        return meta;
    }

    /**
     * 保存模板（同一ID的模板被替换）及其各语言名称，并在模板管理中登记为启用。
     */
    @Override
    public void saveWithEnable(DesignMetadata meta) {
        if (StringUtils.isBlank(meta.getId())) {
            throw new KDBizException(ResManager.loadKDString("模板ID不能为空。", "PrintTplService_1", PROJECT_NAME));
        }
        // Built once so that the fname JSON and the per-language rows hold the same entries in the
        // same order.
        Map<String, String> names = names(meta);
        String namesJson = JSON.toJSONString(names);
        Date now = new Date();
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta where fid = ?", new Object[] {meta.getId()});
        // A blank masterid defaults to the template's own id, and missing times default to the
        // same now. ftpltype is written as null and fenable is always 1.
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta (fid, fmasterid, fnumber, fname, fformid, ftype,"
                + " ftpltype, fbizappid, fcreatorid, fmodifierid, fcreatetime, fmodifytime, forgid, fstatus, fenable,"
                + " fversion, fdata) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {meta.getId(), StringUtils.isBlank(meta.getMasterid()) ? meta.getId() : meta.getMasterid(),
                        meta.getNumber(), namesJson, meta.getFormId(), meta.getType(), null, meta.getBizappid(),
                        meta.getCreator(), meta.getModifier(), meta.getCreatetime() == null ? now : meta.getCreatetime(),
                        meta.getModifytime() == null ? now : meta.getModifytime(), meta.getOrg(), meta.getStatus(),
                        "1", meta.getVersion(), meta.getData()});
        // Language rows are fully replaced, each with a fresh id from DB.genStringId. An empty
        // names map leaves the template with no language rows.
        DB.execute(DBRoute.basedata, "delete from t_svc_printmeta_L where fid = ?", new Object[] {meta.getId()});
        for (Map.Entry<String, String> name : names.entrySet()) {
            DB.execute(DBRoute.basedata, "insert into t_svc_printmeta_L (fpkid, fid, flocaleid, fname)"
                    + " values (?, ?, ?, ?)", new Object[] {DB.genStringId("t_svc_printmeta_L"), meta.getId(),
                            name.getKey(), name.getValue()});
        }
        meta.setEnable("1");
        enable(meta, namesJson, now);
    }

    /**
     * 在模板管理中登记模板（已登记的改为启用）。
     */
    private void enable(DesignMetadata meta, String namesJson, Date now) {
        Long infoId = DB.query(DBRoute.basedata, "select fid from t_bas_printtplinfo where fprinttplid = ?",
                new Object[] {meta.getId()}, rs -> rs.next() ? rs.getLong(1) : null);
        // An existing entry is only switched back on and stamped with the modifier and time. Its
        // number, name and type stay as they were.
        if (infoId != null) {
            DB.execute(DBRoute.basedata, "update t_bas_printtplinfo set fenable = ?, fmodifierid = ?, fmodifytime = ?"
                    + " where fid = ?", new Object[] {"1", meta.getModifier(), now, infoId});
            return;
        }
        // An org of 0 means unset, so a new entry falls back to the org of the current request.
        long orgId = meta.getOrg() != 0L ? meta.getOrg() : RequestContext.get().getOrgId();
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid, fnumber, fname, fbillformid, fprinttplid,"
                + " ftype, fenable, fisdefault, fcreateorg, fctrlstrategy, fmodifierid, fmodifytime)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_bas_printtplinfo"), meta.getNumber(), namesJson, meta.getFormId(),
                        meta.getId(), meta.getType(), "1", "0", orgId, "5", meta.getModifier(), now});
    }

    /**
     * 各语言的名称；对所有语言通用的名称记在当前语言下。
     */
    private static Map<String, String> names(DesignMetadata meta) {
        Map<String, String> names = new LinkedHashMap<>();
        String currentLang = RequestContext.get().getLang().name();
        ILocaleString lName = meta.getlName();
        if (lName != null) {
            for (Map.Entry<String, String> e : lName.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                String lang = LocaleString.GLANG.equals(e.getKey()) ? currentLang : e.getKey();
                // A language-specific entry always wins over the general one, in either order. For
                // example, {GLANG:A, zh_CN:B} with current zh_CN gives {zh_CN:B}, while with
                // current en_US it gives {en_US:A, zh_CN:B}.
                if (!names.containsKey(lang) || !LocaleString.GLANG.equals(e.getKey())) {
                    names.put(lang, e.getValue());
                }
            }
        }
        // Fallback when lName is null or holds only null values. If the plain name is blank as
        // well, the map stays empty.
        if (names.isEmpty() && StringUtils.isNotBlank(meta.getName())) {
            names.put(currentLang, meta.getName());
        }
        return names;
    }

    /**
     * Blank text gives null, and getDesignMeta then uses the number as the name. Text starting
     * with { is read as a JSON map from language to name. Any other text, or JSON that fails to
     * parse, becomes one untrimmed name for all languages.
     */
    private static LocaleString toLocaleString(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String t = text.trim();
        LocaleString ls = new LocaleString();
        if (t.startsWith("{")) {
            try {
                for (Map.Entry<String, Object> e : JSON.parseObject(t).entrySet()) {
                    ls.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
                return ls;
            } catch (RuntimeException e) {
                // 不是 JSON 时为所有语言通用的名称
            }
        }
        return new LocaleString(text);
    }
}
