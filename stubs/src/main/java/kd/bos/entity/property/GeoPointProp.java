package kd.bos.entity.property;

/**
 * Host stand-in: a geographic point (longitude and latitude), not printable.
 */
public class GeoPointProp extends FieldProp {
}
