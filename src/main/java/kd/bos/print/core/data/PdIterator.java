package kd.bos.print.core.data;

import java.util.Iterator;

import kd.bos.print.core.data.field.Field;

/**
 * 迭代器
 * @param <E>
 */
public interface PdIterator<E> extends Iterator<E>{


	/**
	 * 获取当前列值
	 */
	Field getField(String fieldKey);


	/**
	 * 当前
	 */
	E current();


	/**
	 * Same as hasNext(false): true while the cursor has not reached the end.
	 */
	@Override
	boolean hasNext();

	/**
	 * 判断游标的位置
	 * @param cursorRemove true 判断当前行之后是否还有行，false 判断游标是否未到末尾
	 */
	boolean hasNext(boolean cursorRemove);

}
