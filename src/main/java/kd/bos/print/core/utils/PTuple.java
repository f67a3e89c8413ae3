/*
 * Pairs two values in public mutable fields. Equality and hash code compare both items by value
 * and accept null items. A tuple therefore only works as a map key while its items stay unchanged.
 */
package kd.bos.print.core.utils;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组：一次返回两个值，按位置取 item1、item2。
 *
 * @param <A> 第一个值的类型
 * @param <B> 第二个值的类型
 */
public class PTuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A item1;

    public B item2;

    public PTuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PTuple)) {
            return false;
        }
        PTuple<?, ?> other = (PTuple<?, ?>) obj;
        return Objects.equals(item1, other.item1) && Objects.equals(item2, other.item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        // For items 1 and null this gives "(1, null)".
        return "(" + item1 + ", " + item2 + ")";
    }
}
