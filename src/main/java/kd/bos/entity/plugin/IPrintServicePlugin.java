/*
 * Defines the callbacks a print service plugin can receive. Each is an empty default method, so an
 * implementation overrides only the ones it needs.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.DynamicColumnArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "IPrintServicePlugin")
public interface IPrintServicePlugin {

    /**
     * PrintServicePluginProxy.setContext calls this on every registered plugin with the same
     * entity type.
     */
    default void setContext(MainEntityType billEntityType) {
    }

    default void beforeLoadData(BeforeLoadDataArgs e) {
    }

    default void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }

    default void beforeOuputElement(OutputElementArgs e) {
    }

    default void afterOutputElement(OutputElementArgs e) {
    }

    default void addDynamicColumns(DynamicColumnArgs e) {
    }

    default void beforeDesensitive(SensitiveArgs e) {
    }

}
