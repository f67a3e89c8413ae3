/*
 * Wraps an IPrintServicePlugin as a print service plugin exposed to scripts as PrintServicePlugin,
 * forwarding four print callbacks to it.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.script.annotations.KSInsertMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "AbstractKsPrintServicePlugin")
@KSObject(name="PrintServicePlugin")
public class AbstractKsPrintServicePlugin extends AbstractPrintServicePlugin
{
	private IPrintServicePlugin plugin;
	
	/**
	 * Only customPrintDataEntities, beforeLoadData, beforeOuputElement and afterOutputElement
	 * reach the wrapped plugin. setContext stores the entity type on this wrapper, and the other
	 * two callbacks use the empty defaults.
	 */
	public AbstractKsPrintServicePlugin(IPrintServicePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	@KSInsertMethod
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e){
		plugin.customPrintDataEntities(e);
	}

	@Override
	@KSInsertMethod
	public void beforeLoadData(BeforeLoadDataArgs e) {
		plugin.beforeLoadData(e);
		
	}

	@Override
	@KSInsertMethod
	public void beforeOuputElement(OutputElementArgs e) {
		plugin.beforeOuputElement(e);
		
	}

	@Override
	@KSInsertMethod
	public void afterOutputElement(OutputElementArgs e) {
		plugin.afterOutputElement(e);
		
	}
	
}
