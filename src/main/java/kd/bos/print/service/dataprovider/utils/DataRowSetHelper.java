/*
 * Converts a business data object and its entry rows into the print DataRowSet package, field by
 * field through PropConvertProxy. Call init first: the FormDataSource overload resolves child data
 * sources through the main entity type. That overload fills the header fields, then turns each
 * child source that names an ordinary entry into a CollectionField of rows with a 1-based "seq".
 * Under each entry row it nests the rows of any subentry whose parent is that entry. headerObj and
 * parentObj are instance fields handed to every ConvertParam, so conversions running at once on
 * one instance overwrite each other's context.
 */
package kd.bos.print.service.dataprovider.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.service.dataprovider.PropertyObject;
import kd.bos.print.service.dataprovider.convert.ConvertParam;
import kd.bos.print.service.dataprovider.convert.PropConvertProxy;

/**
 * 将业务数据对象的内容填充到打印的数据包中.<br/>
 * 使用此帮助类{@link DataRowSetHelper}之前，需要先调用{@link DataRowSetHelper#init(MainEntityType)}方法初始化
 */
public class DataRowSetHelper {
	/**
	 * Set by init; getEntityType reads it, so the FormDataSource overload fails if init was not
	 * called.
	 */
	private MainEntityType mainEntityType;
	private DynamicObject headerObj; 	// 记录一级数据对象，用于二级、三级动态属性配置使用
	/**
	 * Parent of the object being converted: the header object for header and entry rows, and the
	 * entry row while its subentry rows are converted.
	 */
	private DynamicObject parentObj;

	/**
	 * 初始化
	 * 
	 * @param mainEntityType 主实体
	 */
	public void init(MainEntityType mainEntityType) {
		this.mainEntityType = mainEntityType; 
	}
 
	/**
	 * 将ds中的业务接对象，根据单据ds配置填充，转换成数据包
	 * 
	 * @param obj : 业务数据对象
	 * @param dataSource：单据数据包的配置参数ds
	 * @return 单据数据包
	 */
	public DataRowSet toDataRowSet(DynamicObject obj, FormDataSource dataSource) {
		this.headerObj = obj;	// 记录一级数据对象
		this.parentObj = obj;
		List<String> queryField = dataSource.getQueryField();
		// Adds "id" so the header package carries the primary key even if it was not configured; a
		// second "id" is dropped later by the distinct step.
		queryField.add("id");
		DataRowSet rowSet = dyObjToDataRowSet(obj, queryField);
		List<PrtDataSource> childrenDs = dataSource.getChildrenDs();
		for (PrtDataSource childDs : childrenDs) {
			String dsName = childDs.getDsName();
			queryField = childDs.getQueryField();
			EntityType entityType = getEntityType(dsName);
			if (entityType == null) {
				continue;
			}
			// Attachment sources are skipped here. Subentries are also skipped because
			// subEntryToDataRowList places them under each entry row instead.
			if (DsType.ATTACH == childDs.getDsType() || entityType instanceof SubEntryType) {
				continue;
			}
			DynamicObjectCollection entryCollection = obj.getDynamicObjectCollection(entityType.getName());
			CollectionField collectionField = new CollectionField();
			for (int i = 0; i < entryCollection.size(); i++) {
				DynamicObject entryObj = entryCollection.get(i);
				DataRowSet entryRow = dyObjToDataRowSet(entryObj, queryField);
				// seq is the 1-based position, e.g. the third entry row gets 3. It is put after
				// the fields are loaded, so it replaces any configured "seq" field.
				entryRow.put("seq", new IntegerField(i + 1));
				collectionField.add(entryRow);
				subEntryToDataRowList(entryRow, entryObj, (EntryType) entityType, childrenDs);
				// subEntryToDataRowList leaves parentObj on the entry row, so this resets it
				// before the next entry row's fields are converted.
				parentObj = headerObj;
			}
			rowSet.put(entityType.getName(), collectionField);
		}
		return rowSet;
	}

	/**
	 * @return 单据数据包 {@link DataRowSet}
	 */
	private DataRowSet dyObjToDataRowSet(DynamicObject obj, List<String> queryField) {
		return toDataRowSet(new DataRowSet(), obj, queryField);
	}

	/**
	 * @return 单据数据包 {@link DataRowSet}
	 */
	public DataRowSet toDataRowSet(DynamicObject obj, List<String> queryField) {
		// Single-object overload with no child data sources; the object serves as both header and
		// parent.
		this.headerObj = obj;	// 记录一级数据对象
		this.parentObj = obj;
		return toDataRowSet(new DataRowSet(), obj, queryField);

	}

	private void subEntryToDataRowList(DataRowSet entryDataRowSet, DynamicObject obj, EntryType entryType, List<PrtDataSource> childrenDs) {
		for (PrtDataSource prtDs : childrenDs) {
			EntityType tempEntryType = getEntityType(prtDs.getDsName());
			// 此处的obj表示当前二级业务对象，parentObj是三级业务对象的父对象，即二级业务对象
			parentObj = obj;
			if (!(tempEntryType instanceof SubEntryType)) {
				continue;
			}
			SubEntryType subEntryType = (SubEntryType) tempEntryType;
			String parentName = subEntryType.getParent().getName();
			// Keeps only subentries declared under this entry; subentries of other entries are
			// skipped for this row.
			if (!StringUtils.equals(parentName, entryType.getName())) {
				continue;
			}
			DynamicObjectCollection subCollection = obj.getDynamicObjectCollection(subEntryType.getName());
			List<DataRowSet> dataRowSets = new ArrayList<>(16);
			for (int i = 0; i < subCollection.size(); i++) {
				DynamicObject subObj = subCollection.get(i);
				DataRowSet rowSet = dyObjToDataRowSet(subObj, prtDs.getQueryField());
				rowSet.put("seq", new IntegerField(i + 1));
				dataRowSets.add(rowSet);
			}
			entryDataRowSet.put(subEntryType.getName(), new CollectionField(dataRowSets));
		}
	}

	/**
	 * 将业务数据对象的数据加载到数据包中
	 * 
	 * @return 单据数据包 {@link DataRowSet}
	 */
	private DataRowSet toDataRowSet(DataRowSet dataRowSet, DynamicObject obj, List<String> queryField) {
		DynamicObjectType entityType = obj.getDynamicObjectType();
		// Removes duplicate keys but keeps first-seen order, so a key listed twice is converted
		// and stored once.
		queryField = queryField.stream().distinct().collect(Collectors.toList());
		for (String queryKey : queryField) {
			PropertyObject propObject = DynamicObjectUtil.getPropObject(obj, queryKey);
			if (propObject == null) {
				dataRowSet.put(queryKey, NullField.get());
				continue;
			}
			DynamicProperty property = propObject.getProperty();
			// 分录的主键字段PKFieldProp需要加上分录名作为前缀
			if (property instanceof PKFieldProp && entityType instanceof EntryType) {
				// E.g. key "id" on a row of entry "entryentity" is stored as "entryentity.id",
				// while the header's primary key stays "id".
				queryKey = entityType.getName() + "." + queryKey;
			}
			ConvertParam convertParam = new ConvertParam();
			convertParam.setFieldKey(queryKey);
			convertParam.setCurObj(obj);
			convertParam.setHeaderObj(headerObj);
			convertParam.setParentObj(parentObj);
			convertParam.setPropObject(propObject);
			Field field = PropConvertProxy.convertToField(convertParam);
			dataRowSet.put(queryKey, field);
		}
		return dataRowSet;
	}

	private EntityType getEntityType(String dsName) {
		Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
		// Only the part after the last dot is looked up, e.g. "bill.entryentity" gives
		// "entryentity". A name with no dot is used whole, and an unknown name returns null.
		String dsKey = dsName.substring(dsName.lastIndexOf('.') + 1);
		return allEntities.get(dsKey);
	}
}
