/*
 * Dialog plugin that moves the records listed in the caller's ids from one creating organization
 * to another. The caller passes createOrg and ids as custom parameters; createOrg is shown as
 * oriorg, and the targetorg picker is restricted before it opens. On save the target is validated
 * and changeCreateOrg runs in its own transaction. On success the dialog returns TRUE to its
 * parent, shows the message on the parent view and closes; on failure it shows the message and
 * stays open.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

/**
 * Description:变更创建组织插件
 *
 */
public class OrgChangeFormPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(OrgChangeFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// The caller's createOrg parameter fills oriorg so the original organization is displayed.
		this.getModel().setValue("oriorg", this.getView().getFormShowParameter().getCustomParam("createOrg"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("save");
		OrgEdit orgEdit = this.getControl("targetorg");
		if (orgEdit != null) {
			orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					// The org picker receives three custom parameters: isAddUserPermOrgFilter and
					// islockfunc set to true, and orgFuncId set to "15".
					evt.getFormShowParameter().setCustomParam("isAddUserPermOrgFilter", true);
					evt.getFormShowParameter().setCustomParam("islockfunc", true);
					evt.getFormShowParameter().setCustomParam("orgFuncId", "15");
				}
			});
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("save".equals(control.getKey())) {
			Object newOrg = this.getModel().getValue("targetorg");
			if (newOrg == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“目标创建组织”不能为空。",
						"OrgChangeFormPlugin_2", "bos-noteprint", new Object[0]));
				return;
			}
			// createOrg must be present; it is compared as a string with the target's primary key,
			// so a target equal to the original is rejected before anything is written.
			String oldOrg = this.getView().getFormShowParameter().getCustomParam("createOrg").toString();
			if (oldOrg.equals(((DynamicObject) newOrg).getPkValue().toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("“目标创建组织”不能和“原创建组织”一致。",
						"OrgChangeFormPlugin_3", "bos-noteprint", new Object[0]));
				return;
			}
			// ids is cast unchecked from the caller's parameter and used for all three service
			// calls.
			List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
			Tuple<Boolean, String> result = this.changeCreateOrg(ids,
					Long.parseLong(((DynamicObject) newOrg).getPkValue().toString()), Long.parseLong(oldOrg));
			if (result.item1) {
				// The success message goes to the parent view because this dialog closes
				// immediately afterward; sendFormAction delivers the parent's pending actions.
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
	 * Runs three steps in a new transaction: set the new create org on every id, remove the old
	 * org's usage of type "0", then allocate the ids to the new org with type "0". Any exception
	 * ends in a false result with a localized failure message; success returns true with a success
	 * message.
	 */
	private Tuple<Boolean, String> changeCreateOrg(List<Long> ids, Long newOrgId, Long oldOrgId) {
		try {
			// 开启事务
			try (TXHandle h = TX.requiresNew()) {
				try {
					PrintTemplateDataService.batchUpdateCreateOrg(ids, newOrgId);
					PrintTemplateDataService.removeUsage(ids, oldOrgId, "0");
					Set<Long> orgs = new HashSet<>(1);
					orgs.add(newOrgId);
					PrintTemplateDataService.batchAllocate(ids, orgs, "0");
				} catch (Exception ex) {
					// Marking rollback before rethrowing makes closing the handle undo all three
					// steps rather than keep a partial change; the outer catch then logs the
					// exception and reports failure.
					h.markRollback();
					throw ex;
				}
			}
			return new Tuple<>(true, ResManager.loadKDString("变更创建组织成功。", "OrgChangeFormPlugin_1",
					"bos-noteprint", new Object[0]));
		} catch (Exception e) {
			logger.error("变更创建组织失败", e);
			return new Tuple<>(false, ResManager.loadKDString("变更创建组织失败。", "OrgChangeFormPlugin_0",
					"bos-noteprint", new Object[0]));
		}
	}
}
