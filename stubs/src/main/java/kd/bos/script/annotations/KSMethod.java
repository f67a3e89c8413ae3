package kd.bos.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Host stand-in: marks a method visible to the script engine. */
@Retention(RetentionPolicy.RUNTIME)
public @interface KSMethod {
}
