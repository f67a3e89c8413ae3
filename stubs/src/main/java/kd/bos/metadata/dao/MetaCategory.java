package kd.bos.metadata.dao;

/**
 * Host stand-in: the parts of a form's design metadata: the form (layout, print template) and
 * the entity (data) part. Both share the form's id.
 */
public enum MetaCategory {
    Form, Entity
}
