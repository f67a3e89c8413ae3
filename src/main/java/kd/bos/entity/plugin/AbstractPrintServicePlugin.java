/*
 * Base print service plugin that stores the entity type passed to setContext, so subclasses can
 * read it through getBillEntityType.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "AbstractPrintServicePlugin")
public class AbstractPrintServicePlugin implements IPrintServicePlugin {

    protected MainEntityType billEntityType;

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    @Override
    public void setContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

}
