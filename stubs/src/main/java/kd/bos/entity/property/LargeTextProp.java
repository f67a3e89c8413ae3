package kd.bos.entity.property;

/**
 * Host stand-in: a large text field; lists read its short text from the field KEY_tag.
 */
public class LargeTextProp extends TextProp {
}
