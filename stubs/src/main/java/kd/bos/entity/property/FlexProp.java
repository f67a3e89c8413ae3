package kd.bos.entity.property;

/**
 * Host stand-in: a flexible field; its value is the flex-value object of the referenced form.
 */
public class FlexProp extends BasedataProp {
}
