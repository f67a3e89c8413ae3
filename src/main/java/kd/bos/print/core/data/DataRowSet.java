/*
 * Holds one row of print data as a map from field key to Field, and answers lookups with a shared
 * null field or an empty collection instead of null when a key is missing or holds another kind.
 * Rows are filled with put and can be duplicated field by field with deepCopy.
 */
package kd.bos.print.core.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;

/**
 * 单行数据集
 */
public class DataRowSet {

	private Map<String, Field> row;

	private static Field nullField = NullField.get();

	public DataRowSet() {
		this.row = new HashMap<>();
	}

	public Field getField(String fieldKey) {
		Field field = row.get(fieldKey);
		if(Objects.isNull(field)) {
			return nullField;
		}
		return field;
	}

	public CollectionField getCollectionField(String fieldKey) {
		Field field = row.get(fieldKey);
		// A key whose value is a scalar field also yields the empty list, not an error.
		if(field instanceof CollectionField) {
			return (CollectionField) field;
		}
		return CollectionField.EMPTY_LIST;
	}

	public boolean containerKey(String fieldKey) {
		return row.containsKey(fieldKey);
	}

	/******************************************* 构造 *******************************************/
	@Deprecated
	public void add(String fieldKey, Field field) {
		put(fieldKey, field);
	}

	public void put(String fieldKey, Field field) {
		this.row.put(fieldKey, field);
	}

	public DataRowSet deepCopy() {
		DataRowSet dataRowSet = new DataRowSet();
		for (Map.Entry<String, Field> entry : this.row.entrySet()) {
			Field value = entry.getValue();
			// Null values are kept as null under their key, so containerKey stays true for that
			// key in the copy.
			dataRowSet.put(entry.getKey(),value == null ? null : value.copy());
		}
		return dataRowSet;
	}
}
