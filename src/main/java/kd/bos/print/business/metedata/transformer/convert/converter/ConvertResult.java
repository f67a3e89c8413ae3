/*
 * Pairs one converted control with the problems found while converting it. The target may be set
 * later. The error list is created once and never replaced, and getErrors returns that same list,
 * so adding through it or through addError has the same effect.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 * 一个控件的转换结果：转换出的新控件及转换中的问题。
 *
 * @param <T> 新控件的类型
 */
public class ConvertResult<T> {

    private T target;
    private final List<ConversionException> errors = new ArrayList<>();

    public ConvertResult() {
    }

    public ConvertResult(T target) {
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    public List<ConversionException> getErrors() {
        return errors;
    }

    public void addError(ConversionException error) {
        errors.add(error);
    }
}
