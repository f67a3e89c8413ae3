/*
 * Reads per-form export settings as tri-state flags. Each public method names one column and
 * delegates to flag, which loads the form's setting row from the cache through setting.
 */
package kd.bos.mservice.svc.expt;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引入引出设置服务：设置保存在表单 bos_exportsetting 中，每个业务表单一行（formid）。填充上级信息
 * 的三项取值 "1" 是、"0" 否、空为未设置；汇总行为布尔值。
 */
public class ExportServiceImpl implements IExportService {

    private static final String SETTING_ENTITY = "bos_exportsetting";

    private static DynamicObject setting(String formId) {
        // A null form ID yields no row, so every getter reports the value as unset.
        if (formId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(SETTING_ENTITY,
            new QFilter[] {new QFilter("formid", "=", formId)});
    }

    private static Optional<Boolean> flag(String formId, String field) {
        DynamicObject setting = setting(formId);
        String value = setting == null ? null : setting.getString(field);
        // Missing row, null or blank value gives empty. Otherwise "1" or "true" in any case, after
        // trimming, gives true, and any other text such as "0" or "yes" gives false.
        if (value == null || value.trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtImportTemplate(String entityNumber) {
        return flag(entityNumber, "fillparentimpt");
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtExportTemplate(String entityNumber) {
        return flag(entityNumber, "fillparentexpt");
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtList(String entityNumber) {
        return flag(entityNumber, "fillparentlist");
    }

    @Override
    public boolean getSettingOfExportSummaryLine(String billFormId) {
        // The summary line has no unset state: empty becomes false.
        return flag(billFormId, "summaryline").orElse(false);
    }
}
