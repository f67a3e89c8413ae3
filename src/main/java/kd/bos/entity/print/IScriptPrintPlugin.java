/*
 * Print plugin contract whose one hook, doQueryData, does nothing by default.
 */
package kd.bos.entity.print;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "IScriptPrintPlugin")
public interface IScriptPrintPlugin {
    default void doQueryData(QueryDataEventArgs e) {
    }
}
