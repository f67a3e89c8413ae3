package kd.bos.entity.property;

/**
 * Host stand-in: the main organisation field of a bill (base data of the organisation form).
 */
public class MainOrgProp extends BasedataProp {
}
