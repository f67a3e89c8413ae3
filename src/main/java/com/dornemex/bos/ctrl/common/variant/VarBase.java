/*
 * Contract every type handler implements: read both operands and write the outcome into the third
 * Variant, or throw.
 */
package com.dornemex.bos.ctrl.common.variant;

/**
 * 一种左操作数类型的运算处理器。Variant 按左值的类型码选出处理器，
 * 结果写入 intermediateVar。
 */
abstract class VarBase {

    protected abstract void add(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException;

    protected abstract void divide(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException;
}
