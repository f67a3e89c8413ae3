/*
 * Shared base for the print designer's data-source builders, which describe an entity as nested
 * HashMap nodes. A caller sets entityNum or entityType through the chainable setters, then build
 * runs init to fill key, name and, in subclasses, dsType, and returns the header map; subclasses
 * add Items through buildItems. buildItems walks the entity's properties recursively: shown plain
 * fields become field nodes, item-class basedata becomes a container of its number and name
 * fields, and other complex properties become containers of their referenced type's fields.
 * ViewName paths join display names with dots, and each field node gets its control type, icon and
 * InitAttr from the property's class.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.datasource.FieldType;
import kd.bos.print.business.designer.datasource.IDsBuilder;

/**
 * 数据源构造
 */
public abstract class SimpleDsBuilder implements IDsBuilder {
    protected static final String PROJECT_NAME = "bos-print-business";

    /**
     * Filled by init and written by build as the header's Key and Name.
     */
    protected String key;
    protected String name;
    /**
     * Not set by this class; each subclass's init must assign it before build reads its icon.
     */
    protected DsType dsType;
    /**
     * Marks the header map as a data source; field and container nodes carry no IsDs.
     */
    protected Boolean isDs = Boolean.TRUE;
    protected String entityNum;
    protected EntityType entityType;

    public SimpleDsBuilder setEntityNum(String formId) {
        this.entityNum = formId;
        return this;
    }

    public SimpleDsBuilder setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }


    @Override
    public void init() {
        // Requires entityType to be set; setEntityNum alone is not enough for this init.
        this.key = entityType.getName();
        this.name = entityType.getDisplayName().toString();
    }

    @Override
    public Map<String, Object> build() {
        // Runs even when a subclass build already called init, so the header always reflects the
        // entity set at this moment.
        init();
        Map<String, Object> ds = new HashMap<>(16);
        ds.put("Key", key);
        ds.put("Name", name);
        ds.put("Icon", dsType.getIcon());
        ds.put("IsDs", isDs);
        ds.put("DsType", dsType);
        return ds;
    }

    @Override
    public List buildItems() {
        // Dispatches to an overriding version when a subclass has one, so QueryDsBuilder applies
        // its select-field logic here.
        return buildItems(this.entityType, "");
    }

    /**
     * 构造单据节点
     */
    protected List<Object> buildItems(IDataEntityType dataEntityType, String viewPrefix) {
        List<Object> nodes = new ArrayList<>();
        //元数据为空时返回空列表
        if (dataEntityType == null) {
            return nodes;
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();

        for (IDataEntityProperty property : properties) {
            // Hidden properties produce no node at any depth, since nested calls filter the same
            // way.
            if (!isShowProperty(dataEntityType, property)) {
                continue;
            }
            if (property instanceof FieldProp || property instanceof FlexProp || property instanceof MulBasedataProp) {
                nodes.add(createFieldNode(property, viewPrefix));
            } else if (property instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) property;

                String prefixName = "";
                // Example: viewPrefix "A" and display name "B" give "A.B", so the inner number
                // field's ViewName becomes "A.B." followed by its own display text.
                if (StringUtils.isBlank(viewPrefix)) {
                    prefixName = itemClassProp.getDisplayName().getLocaleValue();
                } else {
                    prefixName = viewPrefix + "." + itemClassProp.getDisplayName().getLocaleValue();
                }

                List<Object> list = new ArrayList<>();
                IDataEntityType complexType = itemClassProp.getComplexType();
                // No referenced type means no container node at all for this property.
                if (complexType == null) {
                    continue;
                }
                RefEntityType refEntityType = (RefEntityType) complexType;
                // Only the number and name properties of the referenced type are exposed, not its
                // other fields.
                DynamicProperty numberProp = refEntityType.getProperty(refEntityType.getNumberProperty());
                list.add(createFieldNode(numberProp, prefixName));
                DynamicProperty nameProp = refEntityType.getProperty(refEntityType.getNameProperty());
                list.add(createFieldNode(nameProp, prefixName));

                nodes.add(createContainNode(itemClassProp, list));
            } else if (property instanceof IComplexProperty) {
                IComplexProperty complexProperty = (IComplexProperty) property;

                String prefixName = "";
                if (StringUtils.isBlank(viewPrefix)) {
                    prefixName = complexProperty.getDisplayName().getLocaleValue();
                } else {
                    prefixName = viewPrefix + "." + complexProperty.getDisplayName().getLocaleValue();
                }

                // A null complex type yields an empty list, giving a container with empty Items.
                List<Object> objects = buildItems(complexProperty.getComplexType(), prefixName);
                nodes.add(createContainNode(complexProperty, objects));
            }

            if (property instanceof EntryProp) {

            }
        }
        return nodes;
    }


    /**
     * 判断属性是否显示
     */
    protected boolean isShowProperty(IDataEntityType dataEntityType, IDataEntityProperty property) {
        // Hides primary keys, geo points, BooleanProps marked isDbIgnore and, inside a
        // RefEntityType, the master-id property unless it is a MasterBasedataProp; everything else
        // is shown.
        if (property instanceof PKFieldProp) {
            return false;
        }

        if (property instanceof GeoPointProp) {
            return false;
        }

        if (property instanceof BooleanProp && property.isDbIgnore()) {
            return false;
        }

        if (dataEntityType instanceof RefEntityType) {
            RefEntityType refEntityType = (RefEntityType) dataEntityType;
            String masteridPropName = refEntityType.getMasteridPropName();
            if (StringUtils.equals(masteridPropName, property.getName()) && !(property instanceof MasterBasedataProp)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 创建字段节点
     */
    protected Map<String, Object> createFieldNode(IDataEntityProperty property, String viewPrefix) {
        Map<String, Object> node = new HashMap<>();
        node.put("Key", property.getName());
        node.put("Type", getControlType(property));

        String name;
        LocaleString displayName = property.getDisplayName();
        // A property named seq, in any letter case, gets the localized sequence label; otherwise
        // the display name is used, falling back to the raw name when there is none.
        if ("seq".equalsIgnoreCase(property.getName())) {
            name = ResManager.loadKDString("序号", "EntryDsBuilder_0", PROJECT_NAME);
        } else if (displayName != null) {
            name = displayName.getLocaleValue();
        } else {
            name = property.getName();
        }
        node.put("Name", name);
        // ViewName is the prefix path plus this node's display text, e.g. "A.B" and "Name" give
        // "A.B.Name".
        if (StringUtils.isNotBlank(viewPrefix)) {
            node.put("ViewName", viewPrefix + "." + name);
        }

        node.put("IsField", Boolean.TRUE);
        // Adds Icon and InitAttr derived from the property's field type.
        setAttr(node, property);
        return node;
    }

    /**
     * 创建Contain类型节点
     */
    protected Map<String, Object> createContainNode(String key, String name, List<Object> itemsList) {
        // Containers carry no IsField flag, unlike field nodes.
        Map<String, Object> node = new HashMap<>();
        node.put("Key", key);
        node.put("Name", name);
        node.put("Items", itemsList);
        return node;
    }

    /**
     * 创建属性中包含了Contain类型节点
     */
    protected Map<String, Object> createContainNode(IComplexProperty complexProperty, List<Object> itemsList) {
        String key = complexProperty.getName();
        String name = complexProperty.getDisplayName().getLocaleValue();
        Map<String, Object> node = createContainNode(key, name, itemsList);

        // Only these three subclasses get an icon; other containers have none.
        if (complexProperty instanceof CreaterProp) {
            node.put("Icon", "chuangjianren");
        } else if (complexProperty instanceof ModifierProp) {
            node.put("Icon", "xiugairen");
        } else if (complexProperty instanceof MaterielProp) {
            node.put("Icon", "wuliao");
        }
        return node;
    }

    /**
     * 获取控件类型
     */
    protected String getControlType(IDataEntityProperty property) {
        // Only pictures use the image control; every other property, attachments included, gets
        // the text control.
        if (property instanceof PictureProp) {
            return FieldType.Image.getCode();
        }
        return FieldType.Text.getCode();
    }

    /**
     * 设置节点属性
     */
    protected Map setAttr(Map<String, Object> node, IDataEntityProperty property) {
        Map<String, Object> intiAttr = new HashMap<>();
        FieldType fieldType = getFieldType(property);
        // Images and attachments are formatted as text, although the Icon set below still reflects
        // their real type.
        intiAttr.put("TextFormat", (fieldType == FieldType.Image || fieldType == FieldType.Attach) ? FieldType.Text.getCode() : fieldType.getCode());
        if (property instanceof AmountProp || property instanceof PriceProp) {
            AmountProp amountProp = (AmountProp) property;
            String controlName = amountProp.getControlPropName();
            // CurrencyCode is set only when getControlPropName is not blank; otherwise the value
            // carries no currency marker.
            if (StringUtils.isNotBlank(controlName)) {
                intiAttr.put("CurrencyCode", "FROM_CURRENCY");
            }
        }

        node.put("Icon", fieldType.getIcon());
        node.put("InitAttr", intiAttr);
        // The returned map is the one stored in the node, so a caller can add attributes
        // afterwards.
        return intiAttr;
    }

    /**
     * 获取元数据字段类型
     */
    private static FieldType getFieldType(IDataEntityProperty property) {
        // The first matching test wins, so amount and price map to Amount before the DecimalProp
        // test is reached; unmatched classes fall back to Text.
        if (property instanceof DateProp
            || property instanceof DateTimeProp) {
            return FieldType.Date;
        } else if (property instanceof TimeProp) {
            return FieldType.Time;
        } else if (property instanceof AmountProp
                || property instanceof PriceProp) {
            return FieldType.Amount;
        } else if (property instanceof DecimalProp) {
            return FieldType.Number;
        } else if (property instanceof PictureProp) {
            return FieldType.Image;
        } else if (property instanceof AttachmentProp) {
            return FieldType.Attach;
        } else {
            return FieldType.Text;
        }
    }
}
