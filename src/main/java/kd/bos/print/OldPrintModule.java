/*
 * Declares the old print module to the SDK; the class adds no behaviour.
 */
package kd.bos.print;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        name = "kd.bos.svc.print",
        desc = "旧打印模块"
)
public class OldPrintModule implements Module {
}
