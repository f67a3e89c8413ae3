/*
 * Supplies the abstract allocation tree plugin with the keys of the controls it works with: the
 * organization tree, its search box and the include-child option.
 */
package kd.bos.template.orgctrl.plugin;

/**
 * Description:模板分配组织树插件，分配界面左侧当前用户有权限的组织树
 *
 */
public class TemplateAllocateTreePlugin extends AbstractTemplateAllocateTreePlugin {

	@Override
	public String getTreePluginKey() {
		return "treeviewap";
	}

	@Override
	public String getTreeSearchPluginKey() {
		return "searchorgap";
	}

	@Override
	public String getTreeIncludeChildPluginKey() {
		return "includechild";
	}
}
