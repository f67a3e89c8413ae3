/*
 * Form plugin for a dialog that lets the user pick a print template and then prints, previews or
 * exports the bills passed in by the calling page. On creation it fills the template combo,
 * preselects the default template and restores the user's saved printer. A click on the confirm
 * button sends the chosen template to doPrint, while the cancel button sends null, so only jobs
 * the caller supplied run. doPrint sends templates of management type "B" through the print
 * business service and all others through PrintServiceHelper under one shared task id. It then
 * opens the results in the parent page and raises the print-count fields of the printed bills.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;
import kd.bos.url.UrlService;

/**
 * Implements ClickListener so that clicks on the two buttons registered in initialize arrive in
 * click.
 */
public class PrintSelectTemplatePlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Key of the combo field that holds the chosen template id.
	 */
	private static final String SELECT_TEMPLATE = "selecttemplate";
	private static final String FORMID = "formid";
	/**
	 * Resource project used to load several of the localized messages.
	 */
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final Log log = LogFactory.getLog(PrintSelectTemplatePlugin.class);
	/**
	 * Key of the printer field, which is required when the dialog's type is "print".
	 */
	private static final String SELECT_PRINTER = "selectprinter";

	@Override
	public void initialize() {
		super.initialize();
		// Only these two keys are registered, so click treats any source other than btnconfilm as
		// the cancel button.
		this.addClickListeners(new String[] { "btnconfilm", "btncancel" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		String text = (String) this.getView().getFormShowParameter().getCustomParam("text");
		// A blank formid stops set-up before the combo is filled, so the dialog then offers no
		// templates.
		if (StringUtils.isBlank(formId)) {
			this.getView().showMessage(
					ResManager.loadKDString("单据标识为空。", "PrintSelectTemplatePlugin_0", BOS_FORM_BUSINESS, new Object[0]));
			return;
		}
		Label label = (Label) this.getControl("labelap");
		label.setText(text);
		// With no text both the image and the label are hidden; otherwise the image is shown
		// beside the message.
		if (text != null) {
			this.getView().setVisible(true, new String[] { "imageap" });
		} else {
			this.getView().setVisible(false, new String[] { "imageap" });
			this.getView().setVisible(false, new String[] { "labelap" });
		}
		this.initDefaultCombo();

		String userId = RequestContext.get().getUserId();
		// Print settings are stored per user under formId + "_printsetting"; for formId demo_bill
		// the key is demo_bill_printsetting.
		String key = formId + "_printsetting";
		// The request's user id must be numeric, because Long.parseLong throws on any other value.
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
			String curLang = (String) jsonData.get("printlang");
			if (curLang == null) {
				curLang = RequestContext.get().getLang().toString();
			}
			this.getPageCache().put("CACHE_LANG", curLang);

			// Restores the saved printer; buildOldPrintJobs later reads this field as a
			// DynamicObject to get the printer id.
			this.getModel().setValue("selectprinter", jsonData.get("printerid"));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button) evt.getSource();
		if ("btnconfilm".equals(btn.getKey())) {
			String templateId = (String) this.getModel().getValue("selecttemplate");
			// A blank template blocks printing with a tip, and the dialog stays open.
			if (StringUtils.isBlank(templateId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "PrintSelectTemplatePlugin_3",
						"bos-noteprint", new Object[0]));
				return;
			}
			this.doPrint(templateId);

		} else {
			// Cancel still prints with a null template: isNewTpl returns false, and both builders
			// then skip their own task, so only the caller-supplied jobs run.
			this.doPrint(null);
		}

	}

	/**
	 * 初始化下拉框
	 */
	private void initDefaultCombo() {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam(FORMID);
		// invisibleFilterTemplateId is a JSON array of template ids to hide; an empty array
		// behaves as if it were absent.
		String invisibleFilterTemplateId = (String) this.getView().getFormShowParameter()
				.getCustomParam("invisibleFilterTemplateId");
		boolean isShowAll = true;
		List<String> invisibleFilterTemplateIdList = new ArrayList<>();
		if (StringUtils.isNotBlank(invisibleFilterTemplateId)) {
			invisibleFilterTemplateIdList = SerializationUtils.fromJsonStringToList(invisibleFilterTemplateId,
					String.class);
			if (!invisibleFilterTemplateIdList.isEmpty()) {
				isShowAll = false;
			}
		}

		// With template org isolation on, the list comes from the user's permitted templates;
		// otherwise it comes from the management records in getTemplates.
		Map<String, String> templates = ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService()
				.getUserPermPrintTemplateMap(formId) : getTemplates(formId);

		// An empty map leaves the combo untouched and selects no default.
		if (!templates.isEmpty()) {
			ComboEdit defaultCombo = (ComboEdit) this.getView().getControl("selecttemplate");
			List<ComboItem> comboItems = new ArrayList<>(10);

			for (Map.Entry<String, String> entry : templates.entrySet()) {
				// An item is built for every entry but is added only when its id is not in the
				// hidden list.
				ComboItem item = new ComboItem();
				if (isShowAll) {
					item.setValue(entry.getKey());
					item.setCaption(new LocaleString(entry.getValue()));
					comboItems.add(item);
				} else {
					if (!invisibleFilterTemplateIdList.contains(entry.getKey())) {
						item.setValue(entry.getKey());
						item.setCaption(new LocaleString(entry.getValue()));
						comboItems.add(item);
					}
				}
			}

			defaultCombo.setComboItems(comboItems);

			// The default from the management tool is set whenever one is found.
			String defaulttpId = this.getDefaulttplInManangeTool(formId);
			if (StringUtils.isNotBlank(defaulttpId)) {
				this.getModel().setValue("selecttemplate", defaulttpId);
			}
		}

	}

	/**
	 *             模板管理中，标识 printtplid 和 默认 isdefault，则默认显示
	 */
	@SuppressWarnings({ "unchecked" })
	private String getDefaulttplInManangeTool(String formId) {
		String tplId = null;

		// Matches management records of this form that are flagged as the default.
		QFilter[] qFilters = { new QFilter("billformid", "=", formId), new QFilter("isdefault", "=", Boolean.TRUE) };
		Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl",
				"printtplid.id", qFilters);
		if (!cacheDatas.isEmpty()) {
			DynamicObject manageToolObj;
			DynamicObject printtplObj;
			Iterator iterator = cacheDatas.entrySet().iterator();
			// Skips records whose printtplid reference is null and returns the key of the first
			// non-null one the map's iterator yields; if there is none, the method returns null.
			do {
				if (!iterator.hasNext()) {
					return tplId;
				}

				Map.Entry<Object, DynamicObject> cacheData = (Map.Entry) iterator.next();
				manageToolObj = cacheData.getValue();
				printtplObj = (DynamicObject) manageToolObj.get("printtplid");
			} while (printtplObj == null);

			tplId = (String) printtplObj.getPkValue();
		}

		return tplId;
	}

	private Map<String, String> getTemplates(String formId) {

		// The type custom parameter decides whether "B" templates are offered; they are left out
		// for "printexportexcel".
		String type = (String) this.getView().getFormShowParameter().getCustomParam("type");

		// Resolves the form number to its metadata and then to the number of its entity, because
		// management records are matched on that entity number.
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		FormMetadata fm = MetadataDao.readMeta(id, MetaCategory.Form);
		String oriFormId = MetadataDao.getNumberById(fm.getEntityId());

		// A LinkedHashMap keeps the load order, so the combo lists templates in the order the
		// records come back.
		Map<String, String> templateMap = new LinkedHashMap<>(16);

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_manageprinttpl",
				"number, name, enable,type,printtplid",
				new QFilter[] { new QFilter("billformid", "=", oriFormId) });

		for (DynamicObject obj : dynamicObjects) {
			DynamicObject printtpObj = obj.getDynamicObject("printtplid");
			Object tplId = obj.get("printtplid_id");

			String enable = obj.getString("enable");
			// Disabled records, those with enable "0", never reach the combo.
			if ("0".equals(enable)) {
				continue;
			}

			// A "B" template takes its caption from the referenced template record. Any other
			// template takes it from the bos_formmeta row with the same id, and is dropped when no
			// such row exists.
			if (printtpObj != null && "B".equals(printtpObj.get("type"))) {
				if (!"printexportexcel".equals(type)) {
					templateMap.put(tplId.toString(), printtpObj.getLocaleString("name").getLocaleValue());
				}
			} else {
				QFilter qFilter = new QFilter("id", "=", tplId);
				DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
						"id,number,name,bizappid,basedatafield,modifierid", new QFilter[] { qFilter });
				if (formMeta != null) {
					templateMap.put(tplId.toString(), formMeta.getLocaleString("name").getLocaleValue());
				}
			}
		}

		return templateMap;
	}

	/**
	 * Builds the same preview parameters that doPrint builds inline: bos_printpreview in a new
	 * main tab, reservedSpace set, and the file URL in src.
	 */
	private FormShowParameter buildParameter(String pdfUrl) {
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bos_printpreview");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		Map<String, String> reservedSpace = new HashMap<>();
		reservedSpace.put("reservedSpace", "true");
		para.getOpenStyle().setCustParam(reservedSpace);
		para.setCustomParam("src", pdfUrl);
		return para;
	}

	private void doPrint(String tplId) {
		// Only one pipeline receives the chosen template: new ("B") templates go to doNewPreview
		// and all others go to doOldPreview, and the other pipeline gets null.
		boolean isNewTpl = this.isNewTpl(tplId);
		// A single id from the t_svc_printresult sequence is shared by both pipelines, so their
		// output can be collected together afterwards.
		String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		try {
			// Both pipelines always run, new first, because caller-supplied jobs of either kind
			// may exist even when the chosen template belongs to the other kind.
			this.doNewPreview(taskId, isNewTpl ? tplId : null);
			log.info("新模版打印成功。");

			this.doOldPreview(taskId, isNewTpl ? null : tplId);
			log.info("旧模版打印成功。");

			if (taskId != null) {
				// Collects the files that both pipelines produced under the shared task id.
				PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
				List<PrtTaskResult.Attach> attachList = taskResult.getAttach();

				IFormView parentView = this.getView()
						.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
				// Up to three files each open in their own preview tab; with more, one modal
				// result view lists them. For example, two files give two tabs and four files give
				// one modal.
				if (attachList.size() <= 3) {
					for (PrtTaskResult.Attach attach : attachList) {
						String downloadUrl = UrlService.getDomainContextUrl()
								+ "/api/print/download.do?taskId=%s&attachId=%s";
						// Fills the task id and the attachment id into the download URL, in that
						// order.
						downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());

						FormShowParameter para = new FormShowParameter();
						para.setFormId("bos_printpreview");
						para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						Map<String, String> reservedSpace = new HashMap<>();
						reservedSpace.put("reservedSpace", "true");
						para.getOpenStyle().setCustParam(reservedSpace);
						para.setCustomParam("src", downloadUrl);
						parentView.showForm(para);

						// Pushes the parent view's pending actions into this response so that the
						// form opened there reaches the client.
						this.getView().sendFormAction(parentView);
					}
				} else {
					FormShowParameter para = new FormShowParameter();
					para.setCaption(ResManager.loadKDString("打印结果", "PrintDataProgressFormPlugin_0", "bos-noteprint",
							new Object[0]));
					para.setFormId("bos_print_resultview");
					para.getOpenStyle().setShowType(ShowType.Modal);
					para.setCustomParam("taskId", taskId);
					parentView.showForm(para);

					this.getView().sendFormAction(parentView);
				}
			}

			this.getView().close();
		} catch (Exception e) {
			log.error(e);
			IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			parentView.showErrMessage(e.getMessage(), "");
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}
	}

	private List<PrintJob> buildOldPrintJobs(String tplId) {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
		Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
		Object type = this.getView().getFormShowParameter().getCustomParam("type");
		Object printJobs = this.getView().getFormShowParameter().getCustomParam("oldPrintJobs");
		String jobName = (String) this.getView().getFormShowParameter().getCustomParam("jobname");

		List<PrintJob> jobs = new ArrayList<>();
		// Jobs the caller serialized under oldPrintJobs seed the list, and the job for the
		// selected bills is appended after them.
		if (!ObjectUtils.isEmpty(printJobs)) {
			jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
		}

		// The job for the selected bills is added only when both pkids and a template exist. The
		// template id must also resolve to a metadata number, otherwise a business error is
		// thrown.
		if (pkids != null && tplId != null) {
			Object templateFormId = MetadataDao.getNumberById(tplId);
			if (StringUtils.isBlank(templateFormId)) {
				throw new KDBizException(ResManager.loadKDString("请选择打印模板。", "PrintSelectTemplatePlugin_1",
						BOS_FORM_BUSINESS, new Object[0]));
			}
			PrintJob jb = new PrintJob(this.getView().getPageId(), formId);
			jb.setBillIds((List) pkids);
			jb.setName(jobName);
			jb.setTemplateId(tplId);
			jobs.add(jb);
		}

		// For direct printing, every job, including those passed in, is given the printer id; a
		// missing printer aborts with an error.
		if (type.equals("print")) {
			Object printer = this.getModel().getValue("selectprinter");
			if (printer == null) {
				throw new KDBizException(ResManager.loadKDString("请选择打印机。", "PrintSelectTemplatePlugin_4",
						BOS_FORM_BUSINESS, new Object[0]));
			}
			DynamicObject printerObj = (DynamicObject) printer;
			Object printerId = printerObj.getPkValue();

			for (PrintJob jb : jobs) {
				jb.setPrinterId(printerId);
			}
		}

		return jobs;
	}

	private void doOldPreview(String taskId, String tplId) {
		List<PrintJob> jobs = this.buildOldPrintJobs(tplId);
		if (jobs != null && !jobs.isEmpty()) {
			String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
			// Excel export downloads the file URL at once; every other type renders PDF under the
			// shared task id, and doPrint then opens it.
			if ("printexportexcel".equals(type)) {
				String pdfUrl = PrintServiceHelper.createXlsUrl(jobs);
				this.getView().download(pdfUrl);
			} else {
				PrintServiceHelper.doPrint(taskId, "pdf", jobs);
			}

			List<Object> ids = new ArrayList<>(10);
			// Bill ids from all jobs are gathered so that print counts are raised for exactly what
			// was sent.
			for (PrintJob job : jobs) {
				if (job.getBillIds() != null && !job.getBillIds().isEmpty()) {
					ids.addAll(job.getBillIds());
				}
			}

			this.updatePrintCountField(ids);
		}
	}

	private PrintWork buildNewPrintJobs(String tplId) {
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");
		Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
		Object printJobs = this.getView().getFormShowParameter().getCustomParam("newPrintJobs");

		List<PrintTask> taskList = new ArrayList<>(10);
		// Caller-supplied newPrintJobs are converted one to one into bill-form print tasks,
		// keeping their own form, page and template.
		if (!ObjectUtils.isEmpty(printJobs)) {
			List<PrintJob> jobs = SerializationUtils.fromJsonStringToList((String) printJobs, PrintJob.class);
			for (PrintJob job : jobs) {
				PrintTask task = new PrintTask();
				task.setPkIds(job.getBillIds());
				task.setFormId(job.getFormId());
				task.setPageId(job.getPageId());
				task.setTplId(String.valueOf(job.getTemplateId()));
				task.setPrintType("billForm");
				taskList.add(task);
			}
		}

		if (pkids != null && tplId != null) {
			PrintTask task = new PrintTask();
			task.setPkIds((List) pkids);
			task.setFormId(formId);
			// The task for the selected bills uses the parent page id rather than this dialog's
			// page id.
			task.setPageId(this.getView().getFormShowParameter().getParentPageId());
			task.setTplId(tplId);
			task.setPrintType("billForm");
			taskList.add(task);
		}

		// Returns null when no task exists, which makes doNewPreview do nothing.
		if (taskList.isEmpty()) {
			return null;
		} else {
			PrintWork work = new PrintWork();
			// The work takes its page id from the first task and its language from the user's
			// print setting, and always exports PDF.
			work.setPageId(taskList.get(0).getPageId());
			work.setPrintLang(this.getPrintLang());
			work.setExpType("pdf");
			work.setTaskList(taskList);
			return work;
		}
	}

	private void doNewPreview(String taskId, String tplId) {
		PrintWork work = this.buildNewPrintJobs(tplId);
		if (work == null) {
			return;
		}

		List<PrintTask> taskList = work.getTaskList();
		if (taskList.isEmpty()) {
			return;
		}

		BosPrintBusinessService service = ServiceFactory
				.getService(BosPrintBusinessService.class);
		// Renders every task under the shared task id before the print counts are updated.
		service.doPrint(taskId, work);

		List<Object> ids = new ArrayList<>(10);
		for (PrintTask task : taskList) {
			ids.addAll(task.getPkIds());
		}

		this.updatePrintCountField(ids);
	}

	private boolean isNewTpl(String tplId) {
		// A null id or a template without a management record counts as old; only management type
		// "B" counts as new.
		if (tplId == null) {
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
				"id,type,printtplid_id", new QFilter[] { new QFilter("PRINTTPLID", "=", tplId) });
		if (dynamicObject == null) {
			return false;
		}
		return "B".equals(dynamicObject.getString("type"));
	}

	private String getPrintLang() {
		String userId = RequestContext.get().getUserId();
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");

		String key = formId + "_printsetting";
		// Starts from the request's language and is replaced only by a non-null printlang in the
		// user's saved setting.
		String curLang = RequestContext.get().getLang().toString();
		String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), key);
		if (StringUtils.isNotBlank(settingData)) {
			Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
			String printlang = (String) jsonData.get("printlang");
			if (printlang != null) {
				curLang = printlang;
			}
		}

		return curLang;
	}

	/**
	 * 更新实体表的打印次数字段
	 * 
	 * @param ids 数据id列表
	 */
	private void updatePrintCountField(List<Object> ids) {
		final String formId = (String) this.getView().getFormShowParameter().getCustomParam("formid");

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();

        // Only print-count fields with a non-blank alias are updated.
        List<IDataEntityProperty> printCountProps = allFields.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof PrintCountProp)
                .map(Map.Entry::getValue)
                .filter(prop -> StringUtils.isNotBlank(prop.getAlias()))
                .collect(Collectors.toList());
        
        if (!printCountProps.isEmpty()) {
        	ISimpleProperty pkProp = dataEntityType.getPrimaryKey();
        	// The "in" filter loads each bill once, so a bill listed twice in ids is still counted
        	// once; for example, ids [7, 7] raise bill 7's count by one.
        	QFilter[] qFilters = { new QFilter(pkProp.getName(), "in", ids.toArray()) };
        	
        	String selectedFields = printCountProps.stream().map(IMetadata::getName).collect(Collectors.joining(","));
        	Map<Object, DynamicObject> dataEntites = BusinessDataServiceHelper.loadFromCache(formId, pkProp.getName() + "," + selectedFields, qFilters);
        	
        	Integer printCount;
        	for (DynamicObject dynamicObject : dataEntites.values()) {
        		for (IDataEntityProperty printCountProp : printCountProps) {
        			printCount = (Integer) printCountProp.getValue(dynamicObject);
        			// Each print-count field goes up by one per loaded bill, so a count of 2
        			// becomes 3.
        			printCountProp.setValue(dynamicObject, printCount + 1);
				}
			}
        	
        	try {
				// All updated bills are saved in one call, and any failure is rethrown as a
				// KDException with a localized message.
				SaveServiceHelper.save(dataEntites.values().toArray(new DynamicObject[dataEntites.size()]));
			} catch (Exception e) {
				throw new KDException(e, new ErrorCode("print-exception", "%s"),
						ResManager.loadKDString("更新打印次数时发生错误！", "AbstractPrint_16", BOS_FORM_BUSINESS,
								new Object[0]));
			}
		}
	}
}
