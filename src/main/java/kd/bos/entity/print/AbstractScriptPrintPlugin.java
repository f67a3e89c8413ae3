/*
 * Base script print plugin with an empty doQueryData that subclasses can override.
 */
package kd.bos.entity.print;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "AbstractScriptPrintPlugin")
public class AbstractScriptPrintPlugin implements IScriptPrintPlugin {
    @Override
    @KSMethod
    public void doQueryData(QueryDataEventArgs e) {
    }
}
