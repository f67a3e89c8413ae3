package kd.sdk.module;

/** Host stand-in: the type an SDK module class implements. */
public interface Module {
}
