/*
 * Gives cursor-based access to the rows of one print dataset, loaded lazily from an
 * IPrintDataProvider on the first row count and cached until reset. setDelegate must be called
 * before any read, since every accessor goes through getRowsCount, which triggers init. Field
 * lookups on an empty dataset return the shared null field rather than failing; the inner Iterator
 * walks the same cached rows with its own cursor, apart from the visitor's.
 */
package kd.bos.print.core.data;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;

/**
 * 一主表一分录数据访问
 */
public class R1PDataVisitor {

	private static final Log log = LogFactory.getLog(R1PDataVisitor.class);

	/**
	 * 数据访问对应数据源
	 */
	protected PrtDataSource dataSource;

	/**
	 * 数据提供者
	 */
	protected IPrintDataProvider dataProvider;

	/**
	 * 缓存的行
	 */
	protected List<DataRowSet> cacheRows;

	/**
	 * 是否初始化过数据
	 */
	private boolean isInitData;

	/**
	 * 依赖的主数据访问
	 */
	private R1PDataVisitor relyMainVisitor;

	/**
	 * getField(fieldKey) only checks that the dataset is non-empty, so callers rely on hasNext to
	 * keep the cursor below the row count.
	 */
	protected int cursor;

	public R1PDataVisitor(PrtDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public PrtDataSource getDataSource() {
		return dataSource;
	}

	protected void init() {
		// Loads only once per reset; subclasses call reset first to force a reload.
		if(!isInitData) {
			this.cacheRows = dataProvider.getData(dataSource);
			this.isInitData = true;
		}
	}

	public void reset() {
		isInitData = false;
		cacheRows = null;
		cursor = 0;
	}

	public void setDelegate(IPrintDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}


	public void hookRelayMainVisitor(R1PDataVisitor visitor) {
		this.relyMainVisitor = visitor;
	}

	public R1PDataVisitor getRelyMainVisitor() {
		return relyMainVisitor;
	}

	/**
	 * 获取图片
	 */
	public byte[] getImageByte(String imageKey) {
		return this.dataProvider.getImageByte(imageKey);
	}

	/**
	 * 获取行数
	 */
	public int getRowsCount() {
		// The row count doubles as the lazy-load trigger for all readers.
		if(!isInitData) {
			init();
		}
		return this.cacheRows.size();
	}

	public boolean hasNext() {
		if(cursor < getRowsCount()) {
			return true;
		}
		return false;
	}

	public void next() {
		cursor += 1;
	}

	List<DataRowSet> getRows(){
		return cacheRows;
	}

	public Field getField(int index, String fieldKey) {
		int size = getRowsCount();
		// Out-of-range indexes, negative ones included, give the null field instead of an
		// exception.
		if(index >= 0 && index < size) {
			DataRowSet dataRowSet = this.cacheRows.get(index);
			return dataRowSet.getField(fieldKey);
		}
		return NullField.get();
	}

	/**
	 * 获取当前游标行的列值
	 */
	public Field getField(String fieldKey) {
		int size = getRowsCount();
		if(size == 0) {
			return NullField.get();
		}
		DataRowSet dataRowSet = this.cacheRows.get(cursor);
		return dataRowSet.getField(fieldKey);
	}

	/**
	 * 获取首行
	 */
	public Field getFirstField(String fieldKey) {
		int size = getRowsCount();
		if(size == 0) {
			return NullField.get();
		}
		DataRowSet dataRowSet = this.cacheRows.get(0);
		return dataRowSet.getField(fieldKey);
	}

	/**
	 * 获取末行
	 */
	public Field getLastField(String fieldKey) {
		int size = getRowsCount();
		if(size == 0) {
			return NullField.get();
		}
		DataRowSet dataRowSet = this.cacheRows.get(this.cacheRows.size() - 1);
		return dataRowSet.getField(fieldKey);
	}

	/**
	 * 获取集合列
	 */
	public CollectionField getCollectionField(String ds) {
		int size = getRowsCount();
		if(size == 0) {
			return new CollectionField();
		}
		if(StringUtils.equals(ds, dataSource.getDsName())) {
			return new CollectionField(this.cacheRows);
		}
		// Any other name is looked up as a collection key on the current row.
		return this.cacheRows.get(cursor).getCollectionField(ds);
	}

	public Field getField(String ds, String fieldKey) {
		int size = getRowsCount();
		if(size == 0) {
			return NullField.get();
		}
		DataRowSet dataRowSet = this.cacheRows.get(cursor);
		if(StringUtils.equals(ds, dataSource.getDsName())) {
			return dataRowSet.getField(fieldKey);
		}
		return NullField.get();
	}

	/**
	 * Matches the own dataset first, then its direct children by exact name; deeper descendants
	 * are not searched and unknown names give null.
	 */
	protected PrtDataSource searchDs(String ds) {
		FormDataSource dataSource = (FormDataSource) this.getDataSource();
		if(StringUtils.equals(dataSource.getDsName(), ds)) {
			return dataSource;
		}
		List<PrtDataSource> childrenDs = dataSource.getChildrenDs();
		for (PrtDataSource prtDs : childrenDs) {
			if(StringUtils.equals(prtDs.getDsName(), ds)) {
				return prtDs;
			}
		}
		return null;
	}


	public Iterator iterator() {
		return new Iterator();
	}

	/**
	 * 访问迭代器
	 */
	public class Iterator implements PdIterator<DataRowSet> {

		/**
		 * Starts at 0 and shadows the outer cursor, so iterating does not move the visitor.
		 */
		int cursor;

		int size;

		public Iterator() {
			size = getRowsCount();
		}

		@Override
		public boolean hasNext() {
			return hasNext(false);
		}

		@Override
		public boolean hasNext(boolean cursorRemove) {
			if(cursorRemove) {
				// With cursorRemove, true only if a row follows the current one; e.g. size 3 with
				// cursor 1 is true, with cursor 2 is false.
				return cursor <(size - 1);
			}
			return cursor != size;
		}

		@Override
		public DataRowSet next() {
			if(cursor >= size) {
				throw new IllegalStateException();
			}
			// 游标前移一步
			this.cursor +=1;
			if(cursor < this.size) {
				return current();
			}
			return null;
		}

		public int getCursor() {
			return this.cursor;
		}

		@Override
		public Field getField(String key) {
			DataRowSet dataRowSet = current();
			return dataRowSet.getField(key);
		}

		@Override
		public DataRowSet current() {
			return cacheRows.get(this.cursor);
		}
	}
}
