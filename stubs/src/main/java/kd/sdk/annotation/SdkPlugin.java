package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Host stand-in: marks an SDK plug-in type. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPlugin {
    String name() default "";
}
