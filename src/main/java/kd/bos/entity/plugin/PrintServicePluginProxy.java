/*
 * Holds the print service plugins of a print template and passes each event on to them. The
 * constructor builds Java plugins by class name and script plugins by running a named script, and
 * registerPlugIn can add more. setContext and each fire method then call every plugin in list
 * order, so an exception from one stops the rest. destory ends the script executor kept from the
 * last script plugin.
 */
package kd.bos.entity.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.DynamicColumnArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ScriptExecutor;

/**
 * @category 打印模板 的 打印服务端插件
 */
public class PrintServicePluginProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(PrintServicePluginProxy.class);

    /**
     * Only the executor from the most recent script plugin is kept; each createScriptPlugin1 call
     * overwrites it.
     */
    private ScriptExecutor scriptExecutor;
    private List<IPrintServicePlugin> plugIns = new ArrayList<IPrintServicePlugin>();

    /**
     * Each map needs an Integer type and a String className; a missing type fails on unboxing.
     * Type 0 loads a Java class, and a failure there is only logged and skipped. Type 1 runs a
     * script, and a failure there aborts construction with KDBizException. Other types are
     * ignored.
     */
    @SuppressWarnings("unchecked")
    public PrintServicePluginProxy(List<Map<String, Object>> plugins) {
    	int type;
    	String className;
        for (Map<String, Object> ins : plugins) {
        	type = (Integer)ins.get("type");
        	className = (String)ins.get("className");
            if (0 == type) {
                try {
                    IPrintServicePlugin splugin = (IPrintServicePlugin)TypesContainer.createInstance(className);
                    plugIns.add(splugin);
                } catch (Exception e) {
                    log.error("##printerror:className:" + className + e.getMessage());
                }
                continue;
            }
            if (1 == type) {
                try {
                    IPrintServicePlugin splugin = createScriptPlugin1(className);
                    if (splugin != null) {
                        plugIns.add(splugin);
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("KS打印插件转换异常",
                    		"PrintServicePluginProxy_0", "bos-entity-core", new Object[0]) + e.getMessage());
                }
            }
        }
    }
    public IPrintServicePlugin createScriptPlugin(String scriptName){
        return createScriptPlugin1(scriptName);
    }
	/**
	 * Loads the script text by name, initialises the executor so the script can require
	 * AbstractKsPrintServicePlugin, then runs it. The result is the context's plugin entry; the
	 * constructor adds it only when it is non-null, while createScriptPlugin returns it as is.
	 */
	private IPrintServicePlugin createScriptPlugin1(String scriptName){
    	String script = EntityMetadataCache.getPluginScripts(scriptName);
        scriptExecutor = ScriptExecutor.getOrCreate();
        scriptExecutor.init(ctx -> {
            ctx.require(AbstractKsPrintServicePlugin.class.getName());
        });
        scriptExecutor.begin();
        scriptExecutor.exec(script);
        return (IPrintServicePlugin) scriptExecutor.getContext().get("plugin");
    }

    /**
     * Ends only the executor held in scriptExecutor; does nothing when no script plugin was made.
     */
    public void destory() {
        if (scriptExecutor != null) {
            scriptExecutor.end();
        }
    }

    /**
     * Appends after the plugins from the constructor, so it is called last for each event.
     */
    public void registerPlugIn(IPrintServicePlugin plugIn) {
        plugIns.add(plugIn);
    }

    public void setContext(MainEntityType billEntityType) {
        for (IPrintServicePlugin plugIn : plugIns) {
            plugIn.setContext(billEntityType);
        }
    }

    public void fireBeforeLoadData(BeforeLoadDataArgs e) {
    	for(IPrintServicePlugin pl : plugIns) {
    		pl.beforeLoadData(e);
    	}
    }

    public void fireBeforeOuputElement(OutputElementArgs e) {
    	for(IPrintServicePlugin pl : plugIns) {
    		pl.beforeOuputElement(e);
    	}
    }

    public void fireAfterOuputElement(OutputElementArgs e) {
    	for(IPrintServicePlugin pl : plugIns) {
    		pl.afterOutputElement(e);
    	}
    }

    public void fireCustomPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    	for(IPrintServicePlugin pl : plugIns) {
    		pl.customPrintDataEntities(e);
    	}
    }

    public void fireAddDynamicColumns(DynamicColumnArgs e){
        for(IPrintServicePlugin pl:plugIns) {
            pl.addDynamicColumns(e);
        }
    }

    public void fireBeforeDesensitive(SensitiveArgs e) {
    	for(IPrintServicePlugin pl:plugIns) {
    		pl.beforeDesensitive(e);
    	}
    }

}
