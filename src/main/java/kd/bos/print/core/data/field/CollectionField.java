/*
 * Wraps a list of data rows as a field, with helpers to append rows, read a field from the first
 * row and walk the rows with a cursor. The list is held by reference: setValue and copy share it,
 * so rows added through one field appear in every copy.
 */
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.PdIterator;

public class CollectionField extends Field<List<DataRowSet>> {

    public CollectionField() {
        super(new ArrayList<DataRowSet>());
    }

    public CollectionField(List<DataRowSet> value) {
        super(value);
        // super(value) runs the overriding setValue, which stores null as given, so a null
        // argument is swapped for a fresh empty list here.
        if (this.value == null) {
            this.value = new ArrayList<>();
        }
    }

    @Override
    public Class<?> getFieldType() {
        return List.class;
    }

    @Override
    public List<DataRowSet> getValue() {
        return super.getValue();
    }

    /**
     * Skips the base type check, because a list's runtime class, such as ArrayList, is never
     * exactly List, so that check would reject every value.
     */
    @Override
    public void setValue(List<DataRowSet> value) {
        this.value = value;
    }

    public void add(DataRowSet dataRowSet) {
        value.add(dataRowSet);
    }

    public void addAll(List<DataRowSet> rows) {
        value.addAll(rows);
    }

    public void addAll(CollectionField fields) {
        value.addAll(fields.getValue());
    }

    public int size() {
        return value.size();
    }

    public Field getFirstField(String key) {
        if (size() > 0) {
            return getValue().get(0).getField(key);
        }
        return NullField.get();
    }

    public PdIterator iterator() {
        return new Iter();
    }

    private class Iter implements PdIterator<DataRowSet> {
        int cursor;
        /**
         * The cursor starts on the first row, and size is fixed when the iterator is made; for
         * three rows hasNext holds at cursors 0 to 2, next from 2 moves to 3 and returns null, and
         * hasNext(true) holds only at 0 and 1, when another row follows.
         */
        int size = CollectionField.this.size();

        @Override
        public boolean hasNext() {
            return hasNext(false);
        }

        @Override
        public boolean hasNext(boolean flag) {
            if (flag) {
                return cursor < size - 1;
            }
            return cursor != size;
        }

        @Override
        public DataRowSet next() {
            if (cursor >= size) {
                throw new IllegalStateException();
            }
            cursor++;
            if (cursor < size) {
                return current();
            }
            return null;
        }

        @Override
        public Field getField(String key) {
            DataRowSet dataRowSet = current();
            return dataRowSet.getField(key);
        }

        @Override
        public DataRowSet current() {
            return CollectionField.this.getValue().get(cursor);
        }
    }

    public static final CollectionField EMPTY_LIST = new EmptyList();

    private static class EmptyList extends CollectionField {
        public EmptyList() {
            this.value = Collections.EMPTY_LIST;
        }
    }

    @Override
    public CollectionField copy() {
        return (CollectionField) super.copy();
    }

}
