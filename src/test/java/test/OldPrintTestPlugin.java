package test;

import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.OutputElementArgs;

/**
 * The Java print plug-in named by the old-format template tpl_old1 of examples/old-print.json: the
 * value of the "remark" element is printed with the prefix "插件改写:".
 */
public class OldPrintTestPlugin extends AbstractPrintServicePlugin {

    @Override
    public void beforeOuputElement(OutputElementArgs e) {
        if ("remark".equals(e.getElementKey())) {
            e.setOutputValue("插件改写:" + e.getOutputValue());
        }
    }
}
