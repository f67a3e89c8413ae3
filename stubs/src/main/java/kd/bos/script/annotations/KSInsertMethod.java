package kd.bos.script.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Host stand-in: marks a method a script object may supply (override). */
@Retention(RetentionPolicy.RUNTIME)
public @interface KSInsertMethod {
}
