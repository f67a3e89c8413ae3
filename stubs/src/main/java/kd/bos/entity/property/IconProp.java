package kd.bos.entity.property;

/**
 * Host stand-in: an icon field (its value is the icon's key); lists show it as a picture.
 */
public class IconProp extends FieldProp {
}
