/*
 * Finds the fetch fields whose properties belong to the configured property classes and rewrites
 * their values in loaded data objects. scanTypeFields must run before processTypeField. The scan
 * resolves each field path against the entity type, lets the subclass record what it needs in the
 * shared itemMap, and remembers the field in parseFields. Processing then walks only the
 * remembered fields that the current fetch uses, and hands every data object to the subclass with
 * the whole field path as the starting key.
 */
package kd.bos.print.typeparse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * 数据类型解析器：在取数字段中找出某类属性的字段（scanTypeFields），再把取到的数据中这些字段的值
 * 换成打印值（processTypeField）。子类记录解析所需的信息（recordParseMsg）并转换值（consumeParseMsg）。
 */
public abstract class AbstractTypeParser {

    /**
     * 取数的实体
     */
    protected final DynamicObjectType dataEntityType;

    /**
     * 取数字段，"a.b" 形式为关联对象或分录上的字段
     */
    protected final Set<String> targetFields;

    /**
     * 要解析的属性类型
     */
    private final Class<?>[] propTypes;

    /**
     * 解析信息：字段 -> 子类记录的信息
     */
    protected final Map<String, Object> itemMap = new HashMap<>();

    /**
     * 扫描出的要解析的字段，按扫描顺序
     */
    private final List<String> parseFields = new ArrayList<>();

    protected AbstractTypeParser(DynamicObjectType dt, Set<String> targetFields, Class<?>... clazz) {
        this.dataEntityType = dt;
        this.targetFields = targetFields;
        // A property matches when it is an instance of any of these classes, so an empty array
        // matches nothing.
        this.propTypes = clazz;
    }

    /**
     * 记录字段的解析信息。
     *
     * @param propQulifiedName 字段（取数字段中的写法）
     * @param prop             字段属性
     */
    public abstract void recordParseMsg(String propQulifiedName, IDataEntityProperty prop);

    /**
     * 转换数据对象中字段的值。
     *
     * @param propQulifiedName 字段（取数字段中的写法）
     * @param curKey           字段在当前数据对象中剩余的路径
     * @param object           当前数据对象
     */
    public abstract void consumeParseMsg(String propQulifiedName, String curKey, Object object);

    /**
     * 在取数字段中找出要解析类型的字段，并记录其解析信息。
     */
    public void scanTypeFields() {
        for (String field : targetFields) {
            IDataEntityProperty prop = findProperty(field);
            // A field is recorded once even if the scan runs again; unresolved paths and
            // properties of other classes are skipped silently.
            if (prop != null && isParseType(prop) && !parseFields.contains(field)) {
                recordParseMsg(field, prop);
                parseFields.add(field);
            }
        }
    }

    /**
     * 转换取到的数据：扫描出且本次取数用到的字段，逐个数据对象转换。
     *
     * @param objs      取到的数据对象
     * @param useFields 本次取数的字段
     */
    public void processTypeField(List<DynamicObject> objs, Set<String> useFields) {
        for (String field : parseFields) {
            if (!useFields.contains(field)) {
                continue;
            }
            for (DynamicObject obj : objs) {
                // The remaining path starts as the whole field, e.g. "entry.qty", and subclasses
                // strip leading segments as they descend.
                consumeParseMsg(field, field, obj);
            }
        }
    }

    private boolean isParseType(IDataEntityProperty prop) {
        for (Class<?> type : propTypes) {
            if (type.isInstance(prop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按路径逐段找属性：关联对象进入其类型，分录进入分录行类型；第一段在主实体表头上没有时，按主实体上
     * 全部实体的字段找（分录字段可以不带分录前缀）。
     */
    private IDataEntityProperty findProperty(String field) {
        // Each segment is looked up on the type reached by the previous one. For "entry.qty",
        // "entry" is a collection property, so the type becomes the entry row type, and "qty" is
        // found there and returned. A path that goes past a plain property, like "qty.x", meets a
        // null type on the next segment and yields null.
        String[] path = field.split("\\.");
        DynamicObjectType type = dataEntityType;
        IDataEntityProperty prop = null;
        for (int i = 0; i < path.length; i++) {
            if (type == null) {
                return null;
            }
            prop = type.getProperty(path[i]);
            // Only the first segment falls back to all fields of the main entity, so an entry
            // field can be named without its entry prefix.
            if (prop == null && i == 0 && type instanceof MainEntityType) {
                prop = ((MainEntityType) type).getAllFields().get(path[i]);
            }
            if (prop == null) {
                return null;
            }
            if (prop instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
            } else if (prop instanceof DynamicComplexProperty) {
                type = ((DynamicComplexProperty) prop).getComplexType();
            } else {
                type = null;
            }
        }
        return prop;
    }
}
