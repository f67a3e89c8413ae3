/*
 * Reads fields and row collections for a form's main data, its entries and its sub-entries, always
 * relative to the row at the cursor inherited from R1PDataVisitor. A dataset name is resolved in
 * order: first the visitor's own dataset, then a collection stored on the current row under the
 * last dotted segment of the name, then a child dataset whose type decides how the nested rows are
 * reached.
 */
package kd.bos.print.core.data;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;

/**
 * 主单，分录，搜索关联实体
 */
public class FormDataVisitor extends R1PDataVisitor {

	public FormDataVisitor(PrtDataSource dataSource) {
		super(dataSource);
	}

	@Override
	public CollectionField getCollectionField(String ds) {
		int size = getRowsCount();
		if(size == 0) {
			return new CollectionField();
		}
		if(StringUtils.equals(ds, dataSource.getDsName())) {
			return new CollectionField(this.cacheRows);
		}
		// Only the text after the last dot is a row key, e.g. "bill.entry" gives "entry"; a name
		// with no dot is used whole.
		String key = ds.substring(ds.lastIndexOf('.')+1);
		Field field = this.cacheRows.get(cursor).getField(key);
		if(field instanceof CollectionField) {
			return (CollectionField) field;
		}

		PrtDataSource prtDataSource = searchDs(ds);
		if(Objects.isNull(prtDataSource)) {
			return CollectionField.EMPTY_LIST;
		}
		DsType dsType = prtDataSource.getDsType();
		EntityType entityType = ((FormDataSource)dataSource).getEntityType(ds);
		// Sub-entry rows live inside each entry row, so all entry rows of the current main row are
		// walked and their sub-entry lists joined into one collection.
		if(dsType == DsType.SUBENTRY) {
			CollectionField collectionField = new CollectionField();
			CollectionField entryField = this.cacheRows.get(cursor).getCollectionField(entityType.getParent().getName());
			List<DataRowSet> values = entryField.getValue();
			for (DataRowSet row : values) {
				collectionField.addAll(row.getCollectionField(entityType.getName()));
			}
			return collectionField;
		}
		return CollectionField.EMPTY_LIST;
	}

	@Override
	public Field getField(String ds, String fieldKey) {
		int size = getRowsCount();
		if(size == 0) {
			return NullField.get();
		}
		DataRowSet dataRowSet = this.cacheRows.get(cursor);
		if(StringUtils.equals(ds, dataSource.getDsName())) {
			return dataRowSet.getField(fieldKey);
		}

		String key = ds.substring(ds.lastIndexOf('.')+1);
		Field field = dataRowSet.getField(key);
		if(field instanceof CollectionField) {
			CollectionField collectionField = (CollectionField) field;
			// For an entry dataset a single field is read from its first row only.
			return collectionField.getFirstField(fieldKey);
		}

		PrtDataSource prtDataSource = searchDs(ds);
		if(Objects.isNull(prtDataSource)) {
			return NullField.get();
		}
		DsType dsType = prtDataSource.getDsType();
		// A sub-entry field is taken from the first sub-entry row of the first entry row.
		if(dsType == DsType.SUBENTRY) {
			EntityType entityType = ((FormDataSource)dataSource).getEntityType(ds);
			Field entryField = dataRowSet.getField(entityType.getParent().getName());
			if(entryField instanceof NullField) {
				return NullField.get();
			}
			CollectionField collectionField = (CollectionField)entryField;
			Field firstField = collectionField.getFirstField(entityType.getName());
			if(firstField instanceof CollectionField) {
				return((CollectionField)firstField).getFirstField(fieldKey);
			}
			return NullField.get();
		}
		// Attached datasets keep their fields on the main row itself, so the key is read there
		// directly.
		if(dsType == DsType.ATTACH) {
			return dataRowSet.getField(fieldKey);
		}
		return NullField.get();
	}

}
