/*
 * Turns loaded documents into JSON rows shaped by the export format and passes them to the
 * context's current list data writer. Per call, export looks up in one batch which documents have
 * attachments. Per document, it works out the fields unreadable under its main organization and
 * builds JSON with toJson. toJson recurses into entry collections named by sub-formats, and
 * displayValue, refValue and desensitize shape each value. A document whose first entry list
 * exceeds the per-file row limit is spread over successive calls, with bigBillPart choosing the
 * slice for the current file. exported accumulates across calls.
 */
package kd.bos.mvc.export.dataconvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * 把加载的单据按引出格式换成显示的值并写入上下文中当前的文件（每次取，文件会换）：基础资料取编码、
 * 名称等属性，下拉取名称，数值按字段精度；无读权限的字段为 ******，脱敏字段按插件规则或隐私中心
 * 脱敏。有附件的单据把附件列表加入 attachArr（每单一个列表，第一项带 pkId），并在行尾标记。
 */
public class ExportDataConvert {

    /**
     * Written in place of any value of a field the user may not read.
     */
    private static final String MASK = "******";

    /**
     * Scene name passed to the privacy center so its export rules apply.
     */
    private static final String SCENE_EXPORT = "EXPORT";

    /**
     * Read afresh on each call for the writer, the formats and the big-document completion state.
     */
    private final ExportDataContext context;

    private final ExportFileType fileType;

    private ExportProgress exportProgress;

    private int total;

    private int exported;

    /**
     * Receives one attachment list per document that has attachments; while null, no attachment
     * lookup is made at all.
     */
    private List<List<Map<String, Object>>> attachArr;

    /** 拆成多个文件的大单据正在写的部分（从 0 起），其最后一个文件写完后归 0 */
    private int bigBillPart;

    public ExportDataConvert(ExportDataContext context, ExportFileType fileType) {
        this.context = context;
        this.fileType = fileType;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setAttachArr(List<List<Map<String, Object>>> attachArr) {
        this.attachArr = attachArr;
    }

    /** 已写入的单据数 */
    public int getExportResult() {
        return exported;
    }

    public ExportFileType getFileType() {
        return fileType;
    }

    /** 从 startRow 行起写入各单据，返回写入的行数 */
    public int export(DynamicObject[] objs, int startRow) {
        // An empty batch writes nothing and calls no service.
        if (objs.length == 0) {
            return 0;
        }
        // Fetched per call, so a switch to a new file in the context between calls is picked up.
        ListDataExporter writer = context.getExcelWriter();
        // Only the first format is used: its fields are the header columns and its next list holds
        // the entry sub-formats.
        ExportWriterFormat format = context.getFormats().get(0);
        // A sub-main type, when set, replaces the main type for the attachment lookup and the main
        // organization.
        BillEntityType type = context.getSubMainType() != null ? context.getSubMainType() : context.getMainEntityType();
        // One batch query per call, so documents without attachments cost no per-document lookup.
        Set<Object> attachPkIds = attachmentPkIds(type.getName(), objs);
        int row = startRow;
        for (DynamicObject obj : objs) {
            // Computed per document because the unreadable set depends on that document's main
            // organization.
            Set<String> canNotRead = canNotReadFields(obj, type);
            JSONObject json = toJson(obj, format, canNotRead);
            // Only the first entry sub-format is checked against the row limit.
            JSONArray entries = format.next.isEmpty() ? null : json.getJSONArray(format.next.get(0).name);
            if (entries != null && entries.size() > ExportFileInfo.maxFileRowSize) { // 大单据的每个文件只写本部分的分录行
                // Example with a limit of 1000 and 2500 entries: parts 0, 1 and 2 write entries
                // 0-999, 1000-1999 and 2000-2499. from is clamped, so a part past the end yields
                // an empty slice.
                int from = Math.min(bigBillPart * ExportFileInfo.maxFileRowSize, entries.size());
                json.put(format.next.get(0).name, new JSONArray(entries.subList(from, Math.min(from + ExportFileInfo.maxFileRowSize, entries.size()))));
                // Checked after slicing: the part advances each call until the context reports the
                // document complete, then resets to 0 for the next large document.
                bigBillPart = context.isBigBillComplete() ? 0 : bigBillPart + 1;
            }
            // Keys are compared by their string form, matching the set built in attachmentPkIds. A
            // document the batch listed whose fetch returns nothing is not marked.
            boolean hasAttach = attachPkIds.contains(String.valueOf(obj.getPkValue())) && addAttachments(type.getName(), obj);
            // writeData returns the number of rows it wrote, which moves the start row for the
            // next document.
            row += writer.writeData(json, row, format, hasAttach, null, context.isFillParent());
            exported++;
        }
        return row - startRow;
    }

    /** 有附件的单据主键（文字） */
    private Set<Object> attachmentPkIds(String formId, DynamicObject[] objs) {
        Set<Object> result = new HashSet<>();
        // Without attachArr, the service is never fetched and the result stays empty.
        IAttachmentModelProxy proxy = attachArr == null ? null : ServiceFactory.getService(IAttachmentModelProxy.class);
        if (proxy == null) {
            return result;
        }
        Set<Object> pkIds = new HashSet<>();
        for (DynamicObject obj : objs) {
            pkIds.add(obj.getPkValue());
        }
        // Keys are stored as strings so a Long key and its string form compare equal in export.
        for (Object pk : proxy.filterExistAttachmentByExport(formId, pkIds)) {
            result.add(String.valueOf(pk));
        }
        return result;
    }

    private boolean addAttachments(String formId, DynamicObject obj) {
        IAttachmentModelProxy proxy = ServiceFactory.getService(IAttachmentModelProxy.class);
        List<Map<String, Object>> atts = proxy.getAttachmentsByExport(formId, obj.getPkValue());
        if (atts == null || atts.isEmpty()) {
            return false;
        }
        // The first attachment carries the document key so each list can be matched to its
        // document.
        atts.get(0).put("pkId", obj.getPkValue());
        attachArr.add(atts);
        return true;
    }

    /** 该单据主业务组织下不可读的字段；没有字段权限规则时为空 */
    private Set<String> canNotReadFields(DynamicObject obj, BillEntityType type) {
        Set<String> fields = new HashSet<>();
        FieldControlRules rules = context.getFieldControlRules();
        // With no rules, or rules without entries, every field is readable.
        if (rules == null || rules.getFieldControlRuleDtos() == null) {
            return fields;
        }
        // orgId stays 0 when the type has no main organization property or the document has none
        // set.
        long orgId = 0;
        String mainOrg = type.getMainOrg();
        if (mainOrg != null && type.getProperties().get(mainOrg) != null && obj.getDynamicObject(mainOrg) != null) {
            orgId = Long.parseLong(String.valueOf(obj.getDynamicObject(mainOrg).getPkValue()));
        }
        for (FieldControlRuleDto dto : rules.getFieldControlRuleDtos()) {
            // A rule applies when orgId is 0 (then every rule applies), when its main organization
            // equals orgId, or when it covers sub-organizations and lists orgId. Example: for org
            // 100, a rule with main 200, sub-organizations on and {100} applies.
            boolean forOrg = orgId == 0 || (dto.getMainOrgId() != null && dto.getMainOrgId() == orgId)
                || (dto.getIncludeSubOrg() && dto.getSubOrgId() != null && dto.getSubOrgId().contains(orgId));
            FieldControlRule rule = dto.getFieldControlRule();
            if (forOrg && rule != null && rule.getCanNotReadFields() != null) {
                // The unreadable fields of all applicable rules are combined.
                fields.addAll(rule.getCanNotReadFields());
            }
        }
        return fields;
    }

    private JSONObject toJson(DynamicObject obj, ExportWriterFormat format, Set<String> canNotRead) {
        // An ordered JSONObject keeps the keys in format order.
        JSONObject json = new JSONObject(true);
        json.put("id", obj.getPkValue());
        for (ExportWriterFormat.FieldFormat field : format.fields) {
            // A key such as "a.b" names property a and a path b inside the data it references.
            String[] path = field.key.split("\\.");
            IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(path[0]);
            // Format fields the entity lacks are skipped and leave no key in the JSON.
            if (prop == null) {
                continue;
            }
            Object value;
            // Only the top-level name is checked, so every sub-path of an unreadable field is
            // masked; masked values skip desensitization.
            if (canNotRead.contains(path[0])) {
                value = MASK;
            } else {
                value = displayValue(prop, obj.get(path[0]), Arrays.copyOfRange(path, 1, path.length));
                value = desensitize(field.key, prop, obj, value);
            }
            json.put(field.key, value);
        }
        // Each sub-format becomes a JSON array under its name, its entries converted recursively
        // with the same unreadable set.
        for (ExportWriterFormat sub : format.next) {
            if (obj.getDataEntityType().getProperties().get(sub.name) == null) {
                continue;
            }
            JSONArray rows = new JSONArray();
            for (DynamicObject entry : obj.getDynamicObjectCollection(sub.name)) {
                rows.add(toJson(entry, sub, canNotRead));
            }
            json.put(sub.name, rows);
        }
        return json;
    }

    /** 字段值的显示：基础资料沿 path 取属性（没有时取编码），多选基础资料以分号连接 */
    private Object displayValue(IDataEntityProperty prop, Object value, String[] path) {
        if (value == null) {
            return null;
        }
        // Each link row of a multi-select field holds its referenced record in fbasedataid.
        // Resolved values are joined with ";" and nulls dropped: A01 and A02 give "A01;A02", none
        // gives "".
        if (prop instanceof MulBasedataProp && value instanceof DynamicObjectCollection) {
            List<String> texts = new ArrayList<>();
            for (DynamicObject link : (DynamicObjectCollection) value) {
                Object ref = link.get("fbasedataid");
                if (ref instanceof DynamicObject) {
                    Object v = refValue((DynamicObject) ref, path);
                    if (v != null) {
                        texts.add(v.toString());
                    }
                }
            }
            return String.join(";", texts);
        }
        if (prop instanceof BasedataProp && value instanceof DynamicObject) {
            return refValue((DynamicObject) value, path);
        }
        if (prop instanceof ComboProp) {
            // The stored value is looked up by its string form.
            return ListDataExporter.comboName((ComboProp) prop, value.toString());
        }
        if (prop instanceof TimeProp && value instanceof Number) {
            // Numeric time values are passed on as int.
            return ListDataExporter.timeText(((Number) value).intValue());
        }
        if (prop instanceof DecimalProp && value instanceof BigDecimal) {
            // Rounded half-up to the field's scale: 2.345 at scale 2 becomes 2.35, and 2.3 becomes
            // 2.30.
            return ((BigDecimal) value).setScale(((DecimalProp) prop).getScale(), BigDecimal.ROUND_HALF_UP);
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        return value;
    }

    private static Object refValue(DynamicObject ref, String[] path) {
        // Without a path, the number property is read.
        String name = path.length > 0 ? path[0] : "number";
        IDataEntityType refType = ref.getDataEntityType();
        // A missing named property yields null, but when the default number property is missing
        // the primary key is returned.
        if (refType.getProperties().get(name) == null) {
            return path.length > 0 ? null : ref.getPkValue();
        }
        Object value = ref.get(name);
        // A deeper path is followed only through referenced records; otherwise the value found is
        // returned and any remaining path is ignored.
        if (value instanceof DynamicObject && path.length > 1) {
            return refValue((DynamicObject) value, Arrays.copyOfRange(path, 1, path.length));
        }
        return value instanceof ILocaleString ? value.toString() : value;
    }

    /** 插件声明的脱敏字段按其规则（或脱敏函数）处理，其余字段由隐私中心按引出场景决定 */
    private Object desensitize(String key, IDataEntityProperty prop, DynamicObject obj, Object value) {
        if (value == null) {
            return null;
        }
        SensitiveArgs args = context.getSensitiveArgs();
        // Fields declared by the plugin are handled here only and never reach the privacy center.
        if (args != null && args.contain(key)) {
            SensitiveArgs.SensitiveRule rule = args.getRule(key);
            String text = value.toString();
            // The rule's regex must match the whole text; the replacement may use its groups.
            // Example: (\d{3})\d{4}(\d{4}) with $1****$2 turns 13812345678 into 138****5678.
            if (rule != null && Pattern.matches(rule.regex, text)) {
                return text.replaceAll(rule.regex, rule.replacement);
            }
            // With no rule or no match, the plugin's function masks the text; either way the
            // result is a string.
            return args.getDesensitiveFun().handle(key, text);
        }
        String lang = ResManager.getLanguage();
        // The privacy center decides per property, language and document.
        if (PrivacyCenterServiceHelper.isDesensitizeField(prop, lang, SCENE_EXPORT, obj)) {
            return PrivacyCenterServiceHelper.getDesensitizeValue(prop, lang, SCENE_EXPORT, obj, value);
        }
        return value;
    }
}
