/*
 * Builds the designer's data source tree for one form. buildDataSource resolves the given ID to a
 * form number, picks the main-node builder from the form's print model type and entity type, puts
 * that node first, and may append a workflow approval-line node. The approval-line node is
 * assembled here as nested maps with Key, Name, Icon, flags, Tag and Items, its fields taken from
 * a fixed table.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.PrintModelTypeUtil;
import kd.bos.print.business.designer.datasource.simple.BillDsBuilder;
import kd.bos.print.business.designer.datasource.simple.QueryDsBuilder;
import kd.bos.print.business.designer.datasource.simple.ReportDsBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构造表单的数据源树：报表表单按报表、列表（查询）按列表、其余按单据构造主数据源；需要时为单据
 * 加上工作流审批线路数据源。
 */
public class PrtDataSourceUtil {

    /**
     * Resource project passed to ResManager for every localized text in this class.
     */
    private static final String PROJECT_NAME = "bos-print-business";

    // 审批线路的字段（工作流服务返回的审批节点文本）
    private static final String[][] APPROVE_LINE_FIELDS = {
            {"activityname", "节点名称", "PrtDataSourceUtil_3"},
            {"assignee", "审批人", "PrtDataSourceUtil_4"},
            {"resultname", "审批结果", "PrtDataSourceUtil_5"},
            {"message", "审批意见", "PrtDataSourceUtil_6"},
            {"time", "审批时间", "PrtDataSourceUtil_7"}};

    private PrtDataSourceUtil() {
    }

    /**
     * 表单的数据源树（不含工作流）。
     *
     * @param entityId 表单的实体ID（或表单编码）
     */
    public static DataSourceInfo buildDataSource(String entityId) {
        // Delegates with withWorkflow false, so only the main node is built.
        return buildDataSource(entityId, false);
    }

    /**
     * 表单的数据源树。
     *
     * @param entityId     表单的实体ID（或表单编码）
     * @param withWorkflow 单据是否加上工作流审批线路数据源
     */
    public static DataSourceInfo buildDataSource(String entityId, boolean withWorkflow) {
        // entityId may be an entity ID or already a form number; when no number is found for it,
        // it is used as the number directly.
        String formId = MetadataDao.getNumberById(entityId);
        if (StringUtils.isBlank(formId)) {
            formId = entityId;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        List<Map> dataSource = new ArrayList<>();
        Map<String, Object> main;
        // The report check comes before the entity type is looked at; a form with no bos_formmeta
        // row gives null here and falls to the other branches.
        if ("report".equals(modelType(formId))) {
            main = new ReportDsBuilder().setEntityNum(formId).build();
        } else if (entityType instanceof QueryEntityType) {
            main = new QueryDsBuilder().setEntityType(entityType).build();
        } else {
            main = new BillDsBuilder().setEntityType(entityType).build();
        }
        dataSource.add(main);
        // Added only for bill entities that are not query entities, and always after the main
        // node, so dataSource.get(0) is the main node.
        if (withWorkflow && entityType instanceof BillEntityType && !(entityType instanceof QueryEntityType)) {
            dataSource.add(buildApproveLine(formId));
        }
        DataSourceInfo info = new DataSourceInfo();
        // entityId keeps the caller's value while formId holds the resolved number; the two match
        // when a number was passed.
        info.setEntityId(entityId);
        info.setFormId(formId);
        info.setDataSource(dataSource);
        return info;
    }

    /**
     * 打印类型（billForm、querylist、report、dynamic），按表单元数据的模型类型。
     */
    private static String modelType(String formId) {
        // Reads only the modeltype column of the row whose number equals formId.
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "modeltype",
                new QFilter[] {new QFilter("number", "=", formId)});
        return formMeta == null ? null : PrintModelTypeUtil.bosModelType2Print(formMeta.getString("modeltype"));
    }

    /**
     * 工作流审批线路数据源，绑定为 "表单.workflow.approveline"。
     */
    private static Map<String, Object> buildApproveLine(String formId) {
        Map<String, Object> node = new HashMap<>(16);
        // For formId "demo_bill" the key is "demo_bill.workflow.approveline".
        node.put("Key", formId + ".workflow.approveline");
        node.put("Name", ResManager.loadKDString("审批线路", "PrtDataSourceUtil_1", PROJECT_NAME));
        node.put("Icon", DsType.Approveline.getIcon());
        node.put("IsDs", Boolean.TRUE);
        node.put("IsDataGridDs", Boolean.TRUE);
        // Stores the enum constant itself, not its code string.
        node.put("DsType", DsType.Approveline);
        Map<String, Object> tag = new HashMap<>(4);
        tag.put("Name", ResManager.loadKDString("工作流", "PrtDataSourceUtil_2", PROJECT_NAME));
        tag.put("Color", "#40A9FF");
        node.put("Tag", tag);
        // One text field per row of APPROVE_LINE_FIELDS, in table order: the key, then the default
        // name and resource ID passed to ResManager.
        List<Object> items = new ArrayList<>(APPROVE_LINE_FIELDS.length);
        for (String[] field : APPROVE_LINE_FIELDS) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("Key", field[0]);
            // Every approval field is typed and formatted as Text and carries the Text icon.
            item.put("Type", FieldType.Text.getCode());
            item.put("Name", ResManager.loadKDString(field[1], field[2], PROJECT_NAME));
            item.put("IsField", Boolean.TRUE);
            item.put("Icon", FieldType.Text.getIcon());
            Map<String, Object> initAttr = new HashMap<>(2);
            initAttr.put("TextFormat", FieldType.Text.getCode());
            item.put("InitAttr", initAttr);
            items.add(item);
        }
        node.put("Items", items);
        return node;
    }
}
