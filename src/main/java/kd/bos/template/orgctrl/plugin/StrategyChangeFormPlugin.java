/*
 * Dialog plugin that changes the control strategy of the records listed in the caller's ids. The
 * caller's ctrlStrategy is shown as oribdctrl. On save, targetbdctrl must be set and differ from
 * the original before batchUpdateCtrlStrategy runs. On success it returns TRUE to the parent,
 * shows the message there and closes; on failure it shows the message in this dialog.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

/**
 * Description:变更管控策略插件
 *
 */
public class StrategyChangeFormPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(StrategyChangeFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// The caller's ctrlStrategy parameter fills oribdctrl so the current strategy is
		// displayed.
		this.getModel().setValue("oribdctrl", this.getView().getFormShowParameter().getCustomParam("ctrlStrategy"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("save");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("save".equals(control.getKey())) {
			Object newCtrlStrategy = this.getModel().getValue("targetbdctrl");
			if (newCtrlStrategy == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能为空。",
						"StrategyChangeFormPlugin_2", "bos-noteprint", new Object[0]));
				return;
			}
			String oldCtrlStrategy = this.getView().getFormShowParameter().getCustomParam("ctrlStrategy").toString();
			// Both values are compared by their string form, so a new value with the same text as
			// the original is rejected.
			if (oldCtrlStrategy.equals(newCtrlStrategy.toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("“新控制策略”不能和“原控制策略”一致。",
						"StrategyChangeFormPlugin_3", "bos-noteprint", new Object[0]));
				return;
			}
			// ids is cast unchecked from the caller's parameter.
			List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
			Tuple<Boolean, String> result = changeStrategy(ids, newCtrlStrategy.toString());
			if (result.item1) {
				this.getView().returnDataToParent(Boolean.TRUE);
				IFormView parentView = this.getView()
						.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
				parentView.showSuccessNotification(result.item2);
				this.getView().sendFormAction(parentView);
				this.getView().close();
			} else {
				this.getView().showTipNotification(result.item2);
			}
		}
	}

	/**
	 * A single service call with no explicit transaction; any exception is logged and turned into
	 * a false result, so click keeps the dialog open and shows the failure message.
	 */
	private Tuple<Boolean, String> changeStrategy(List<Long> dataIds, String newStrategy) {
		try {
			PrintTemplateDataService.batchUpdateCtrlStrategy(dataIds, newStrategy);
			return new Tuple<>(true, ResManager.loadKDString("变更管控策略成功。",
					"StrategyChangeFormPlugin_1", "bos-noteprint", new Object[0]));
		} catch (Exception e) {
			logger.error("变更管控策略失败", e);
			return new Tuple<>(false, ResManager.loadKDString("变更管控策略失败。",
					"StrategyChangeFormPlugin_0", "bos-noteprint", new Object[0]));
		}
	}
}
