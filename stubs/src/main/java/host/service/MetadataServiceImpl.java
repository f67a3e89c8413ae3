package host.service;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: the metadata service ("MetadataService"). The export format of a form lists its
 * header fields and, under "next", each entry with its fields (sub-entries nested the same way).
 * Base data fields give two columns, KEY.number and KEY.name (multi base data: KEY.number);
 * the key, the entry sequence and the raw reference keys (KEY_id) are left out. A template
 * (bos_importtemplate) keeps the fields whose keys, or base data field keys, its "fields" list
 * (comma separated) names; a blank list keeps all. The plug-in and its data are not run here.
 */
public class MetadataServiceImpl implements kd.bos.service.metadata.MetadataService {

    @Override
    public String getExportWriter(String formId, long templateId, String plugin, String extenddata) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Set<String> chosen = new LinkedHashSet<>();
        if (templateId > 0) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
            String fields = template == null ? null : template.getString("fields");
            if (fields != null) {
                for (String f : fields.split(",")) {
                    if (!f.trim().isEmpty()) {
                        chosen.add(f.trim());
                    }
                }
            }
        }
        JSONArray formats = new JSONArray();
        formats.add(format(type, formId, chosen));
        return formats.toJSONString();
    }

    private static JSONObject format(DynamicObjectType entity, String name, Set<String> chosen) {
        JSONObject format = new JSONObject(true);
        format.put("name", name);
        format.put("displayName", entity.getDisplayName().toString());
        JSONArray fields = new JSONArray();
        JSONArray next = new JSONArray();
        for (IDataEntityProperty p : entity.getProperties()) {
            if (p instanceof EntryProp) {
                JSONObject sub = format(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName(), chosen);
                if (!sub.getJSONArray("fields").isEmpty() || !sub.getJSONArray("next").isEmpty()) {
                    next.add(sub);
                }
                continue;
            }
            if (!exported(entity, p) || (!chosen.isEmpty() && !chosen.contains(p.getName())
                    && !chosen.contains(p.getName() + ".number") && !chosen.contains(p.getName() + ".name"))) {
                continue;
            }
            String caption = p.getDisplayName().toString();
            if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                        : ((MulBasedataProp) p).getBaseEntityId();
                MainEntityType refType = ref == null ? null : EntityMetadataCache.getDataEntityType(ref);
                String number = refType instanceof BasedataEntityType ? ((BasedataEntityType) refType).getNumberProperty()
                        : "number";
                String refName = refType instanceof BasedataEntityType ? ((BasedataEntityType) refType).getNameProperty()
                        : "name";
                addField(fields, chosen, p.getName(), p.getName() + "." + number, caption + ".编码", "basedata");
                if (p instanceof BasedataProp) {
                    addField(fields, chosen, p.getName(), p.getName() + "." + refName, caption + ".名称", "basedata");
                }
                continue;
            }
            addField(fields, chosen, p.getName(), p.getName(), caption, type(p));
        }
        format.put("fields", fields);
        format.put("next", next);
        return format;
    }

    private static void addField(JSONArray fields, Set<String> chosen, String prop, String key, String caption,
            String type) {
        if (!chosen.isEmpty() && !chosen.contains(prop) && !chosen.contains(key)) {
            return;
        }
        JSONObject field = new JSONObject(true);
        field.put("key", key);
        field.put("caption", caption);
        field.put("type", type);
        fields.add(field);
    }

    /** Leaves out the primary key, the entry sequence and the raw reference keys KEY_id. */
    private static boolean exported(DynamicObjectType entity, IDataEntityProperty p) {
        String name = p.getName();
        if (p instanceof PKFieldProp || p == entity.getPrimaryKey() || "seq".equals(name)) {
            return false;
        }
        return !(name.endsWith("_id") && entity.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp);
    }

    private static String type(IDataEntityProperty p) {
        if (p instanceof DecimalProp) {
            return "decimal";
        }
        if (p instanceof IntegerProp || p instanceof LongProp || p instanceof BigIntProp) {
            return "integer";
        }
        if (p instanceof DateTimeProp) {
            return "date";
        }
        if (p instanceof BooleanProp) {
            return "boolean";
        }
        if (p instanceof ComboProp) {
            return "combo";
        }
        return "text";
    }

    /**
     * The operations of the form: the "operations" array of its definition (see
     * kd.bos.form.FormMetadataCache), e.g. [{"key": "save", "type": "save"}]; none: an empty list.
     */
    @Override
    public java.util.List<String> loadEntityAllOperationMeta(String entityNumber) {
        java.util.List<String> result = new java.util.ArrayList<>();
        JSONObject def = kd.bos.form.FormMetadataCache.getFormDefinition(entityNumber);
        JSONArray operations = def == null ? null : def.getJSONArray("operations");
        if (operations != null) {
            for (Object op : operations) {
                result.add(com.alibaba.fastjson.JSON.toJSONString(op));
            }
        }
        return result;
    }
}
