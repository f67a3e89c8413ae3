/*
 * Turns the print template rows that PrintTemplateDataService returns for a form into an ordered
 * map from template metadata id to template name.
 */
package kd.bos.template.orgctrl.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印模板服务：开启模板组织隔离后，按当前用户有权限的组织取单据可用的打印模板。
 */
public class PrintTemplateService {

    /**
     * 当前用户可用的单据打印模板（新、旧模板）：分配给其有权限组织的及控制策略为全局共享的。
     *
     * @param formId 单据标识
     * @return 模板元数据id（printtplid） -> 模板名称，按查询顺序
     */
    public Map<String, String> getUserPermPrintTemplateMap(String formId) {
        List<Map<String, Object>> templates = PrintTemplateDataService.getUserPermAllPrintTemplate(formId);
        Map<String, String> result = new LinkedHashMap<>(templates.size());
        for (Map<String, Object> template : templates) {
            // Rows without a metaId are skipped, and a missing name is kept as a null value. A
            // repeated metaId keeps its first position in the LinkedHashMap but takes the later
            // name.
            Object metaId = template.get("metaId");
            if (metaId != null) {
                Object name = template.get("name");
                result.put(metaId.toString(), name == null ? null : name.toString());
            }
        }
        return result;
    }
}
