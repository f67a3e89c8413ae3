package kd.bos.entity.property;

/**
 * Host stand-in: a multi-language text field; its value is an OrmLocaleValue.
 */
public class MuliLangTextProp extends TextProp {
}
