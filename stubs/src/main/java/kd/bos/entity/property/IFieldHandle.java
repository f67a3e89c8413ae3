package kd.bos.entity.property;

/**
 * Host stand-in: a field that says whether it may be exported.
 */
public interface IFieldHandle {

    boolean isExportable();
}
