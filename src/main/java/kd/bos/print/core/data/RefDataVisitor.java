/*
 * Reads a related dataset whose rows are filtered by a value taken from the current row of the
 * main visitor. Unlike FormDataVisitor, entry and sub-entry collections are gathered across all
 * cached rows rather than the cursor row. notifyRefDsUpdateParam converts the main field value to
 * the type of the reference property and installs it as the dataset's filter; it needs
 * hookRelayMainVisitor to have been given a MainDataVisitor.
 */
package kd.bos.print.core.data;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.RefDataSource;
import kd.bos.print.core.data.datasource.RefParam;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

/**
 * 关联数据源访问，按主数据的关联值过滤数据
 */
public class RefDataVisitor extends FormDataVisitor {

	private static final Log log = LogFactory.getLog(RefDataVisitor.class);

	public RefDataVisitor(PrtDataSource dataSource) {
		super(dataSource);
	}


	@Override
	public CollectionField getCollectionField(String ds) {
		int size = getRowsCount();
		if(size == 0) {
			return new CollectionField();
		}
		FormDataSource dataSource = (FormDataSource) this.getDataSource();
		if(StringUtils.equals(ds, dataSource.getDsName())) {
			return new CollectionField(this.cacheRows);
		}

		PrtDataSource prtDataSource = searchDs(ds);
		if(Objects.isNull(prtDataSource)) {
			return CollectionField.EMPTY_LIST;
		}
		DsType dsType = prtDataSource.getDsType();
		EntityType entityType = dataSource.getEntityType(ds);
		// Entry rows of every related record are joined in row order into one new collection.
		if(dsType == DsType.ENTRY) {
			CollectionField collectionField = new CollectionField();
			for (DataRowSet row : cacheRows) {
				CollectionField entryCollection = row.getCollectionField(entityType.getName());
				collectionField.addAll(entryCollection);
			}
			return collectionField;
		} else if(dsType == DsType.SUBENTRY) {
			CollectionField collectionField = new CollectionField();
			for (DataRowSet row : cacheRows) {
				CollectionField entryField = row.getCollectionField(entityType.getParent().getName());
				List<DataRowSet> values = entryField.getValue();
				for (DataRowSet entryRow : values) {
					collectionField.addAll(entryRow.getCollectionField(entityType.getName()));
				}
			}
			return collectionField;
		} else {
			return CollectionField.EMPTY_LIST;
		}
	}

	/**
	 * 按主数据的关联值更新关联数据源的过滤条件
	 */
	public void notifyRefDsUpdateParam() {
		MainDataVisitor mainDataVisitor = (MainDataVisitor)this.getRelyMainVisitor();

		RefDataSource refDataSource = (RefDataSource)getDataSource();
		RefParam refParam = refDataSource.getRefParam();
		String mainKey = refParam.getMainKey();
		// Reads the main-key field at the main visitor's cursor row.
		Field field = mainDataVisitor.getField(mainKey);
		// 根据数据类型设定
		MainEntityType mainEntityType = refDataSource.getMainEntityType();
		String refKey = refParam.getRefKey();
		// A dotted reference key such as "material.number" names a property inside a base data
		// property; only the first two segments are used.
		String[] refKeyArr = refKey.split("\\.");
		DynamicProperty property = mainEntityType.getProperty(refKeyArr[0]);
		if(property instanceof BasedataProp && refKeyArr.length > 1) {
			BasedataProp prop = (BasedataProp)property;
			property = prop.getDynamicComplexPropertyType().getProperty(refKeyArr[1]);
		}
		Object oriVal = field.getValue();
		Object value = null;
		// If the resolved property is not a FieldProp, the filter is left unchanged.
		if(property instanceof FieldProp) {
			FieldProp fieldProp = (FieldProp)property;
			try {
				// The text of the main value is parsed to match the column type, e.g. "42" becomes
				// Long 42 for BIGINT; other types are compared as strings.
				if(fieldProp.getDbType() == Types.BIGINT) {
					value = Long.parseLong(oriVal.toString());
				} else if(fieldProp.getDbType() == Types.INTEGER) {
					value = Integer.parseInt(oriVal.toString());
				} else if(fieldProp.getDbType() == Types.DECIMAL) {
					value = new BigDecimal(oriVal.toString());
				} else {
					value = String.valueOf(oriVal);
				}
			} catch (Exception e) {
				// An unparsable numeric value, or a null one for a numeric type, is logged and
				// treated as no value.
				value = null;
				log.error("关联值转换失败：", e);
			}
			if(Objects.nonNull(value)) {
				QFilter qFilter = new QFilter(refParam.getRefKey(), refParam.getUnionCp(), value);
				refDataSource.setQFilter(qFilter);
			} else {
				// No related value: the previous row's filter must not stay, so nothing is related.
				refDataSource.setQFilter(null);
			}
		}
	}
}
