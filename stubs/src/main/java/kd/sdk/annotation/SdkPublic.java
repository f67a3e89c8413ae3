package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Host stand-in: SDK visibility marker. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
