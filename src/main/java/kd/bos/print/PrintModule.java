package kd.bos.print;

import kd.sdk.annotation.SdkModule;

/**
 * 打印模块
 *
 */
@SdkModule(name = "kd.bos.print", desc = "打印模块")
public interface PrintModule {

}
