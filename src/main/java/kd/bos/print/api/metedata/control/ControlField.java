package kd.bos.print.api.metedata.control;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the template JSON reader how to type a control property's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ControlField {

    Type type();

    Class<?> target();

    enum Type {
        OBJECT, SPECIAL
    }
}
