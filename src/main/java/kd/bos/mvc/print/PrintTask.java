/*
 * Scheduled print task that renders records or views to PDF and reports the outcome to its caller.
 * execute reports progress, then runs the new-template path and the old-template path in that
 * order with the same parameter map. Each path either uses serialized print jobs or builds work
 * from a default template id, page id, form id and data provider type. Errors from either path are
 * caught, and a result map with success, error text and task id is sent back through
 * feedbackCustomdata.
 */
package kd.bos.mvc.print;

import com.dornemex.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.validation.FieldScanner;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.dataprovider.PrintDataProviderFactory;

/**
 * 打印任务
 *
 */
public class PrintTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(PrintTask.class);
	
	@Override
	public void execute(RequestContext rc, Map<String, Object> map) throws KDBizException {
		// 返回信息
		HashMap<String, Object> result = new HashMap<>(2);
		// Progress is fixed at 50 here and not advanced further by this method.
		this.feedbackProgress(50,
				ResManager.loadKDString("打印已经进入任务执行环节", "PrintDataProgressFormPlugin_0", "bos-form-mvc", new Object[0]), null);
		long start = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		String fullPath = (String) map.get("fullPath");
		// Applies the client's context path from the parameters to the current request context.
		RequestContext.get().setClientFullContextPath(fullPath);
		String printTaskId = String.valueOf(map.get("printTaskId"));
		try {
			// 新打印进行打印
			printNewTpl(printTaskId, map);
			// 旧模板打印
			printOldTpl(printTaskId, map);
			// Task id is only returned on success.
			result.put("taskId", printTaskId);
		} catch (Exception e) {
			// 打印失败，获取错误信息并返回
			log.error(e);
			// A null message appends the text "null", so the run is still reported as failed.
			builder.append(e.getMessage());
			if (e instanceof KDBizException) {
				// Marks business exceptions so the caller can show them as a tip rather than an
				// error.
				result.put("msgType", "tip");
			}
		}
		String errMsg = builder.toString();
		if(StringUtils.isNotBlank(errMsg)){
			result.put("error", errMsg);
			result.put("success", "false");
		}else {
			result.put("success", "true");
		}
		long end = System.currentTimeMillis();
		log.info(String.format("工号%s进行打印所需时间：%sms", rc.getUserId(), (end - start)));
		feedbackCustomdata(result);
	}
	
	private void printNewTpl(String printTaskId, Map<String, Object> param) {
		
		List<kd.bos.print.api.PrintTask> taskList = new ArrayList<>();
		Object printjobs = param.get("newPrintJobs");
		String defaultTplId = (String) param.get("newDefaultTplId");
		// Explicit jobs take precedence: each becomes one bill form task with its own records,
		// form, page and template.
		if (StringUtils.isNotBlank(printjobs)) {
			List<PrintJob> printJobs = (List<PrintJob>) SerializationUtils.fromJsonStringToList((String) printjobs,
					PrintJob.class);
			for (PrintJob job : printJobs) {
				kd.bos.print.api.PrintTask task = new kd.bos.print.api.PrintTask();
				task.setPkIds(job.getBillIds());
				task.setFormId(job.getFormId());
				task.setPageId(job.getPageId());
				task.setTplId(String.valueOf(job.getTemplateId()));
				task.setPrintType("billForm");
				taskList.add(task);
			}
		} else if (StringUtils.isNotBlank(defaultTplId)) {
			String printType = (String) param.get("printdataprovidertype");
			List pkIds = new ArrayList();
			Object pkids = param.get("pkids");
			// Record ids may arrive as a list or as a JSON array string.
			if (StringUtils.isNotBlank(pkids)) {
				if (pkids instanceof List) {
					pkIds = (List) pkids;
				} else {
					pkIds = SerializationUtils.fromJsonString(pkids.toString(), List.class);
				}
			}
			// Report, dynamic and query list printing can run without record ids; any other type
			// needs at least one id or no task is built.
			if (!pkIds.isEmpty() || "report".equals(printType) || "dynamic".equals(printType)|| "querylist".equals(printType)) {
				kd.bos.print.api.PrintTask task = new kd.bos.print.api.PrintTask();
				task.setPkIds(pkIds);
				task.setFormId(String.valueOf(param.get("formid")));
				task.setPageId(String.valueOf(param.get("pageid")));
				task.setTplId(defaultTplId);
				task.setPrintType(printType);
				taskList.add(task);
			}
		}
		if(taskList.isEmpty()) {
			return;
		}
		String lang = (String) param.get("lang");
		if (StringUtils.isBlank(lang)) {
			// Falls back to the current request's language when none is passed.
			lang = RequestContext.get().getLang().toString();
		}
		PrintWork work = new PrintWork();
		// The work is tied to the page of the first task.
		work.setPageId(taskList.get(0).getPageId());
		work.setPrintLang(lang);
		work.setExpType("pdf");
		work.setTaskList(taskList);
		// 扩展参数
		Object extParam = param.get("extParam");
		// Extension parameters are only forwarded when they are a non-empty map.
		if(extParam instanceof Map && !((Map) extParam).isEmpty()) {
			work.setExtParam((Map<String, Object>) extParam);
		}
		BosPrintBusinessService service = ServiceFactory.getService(BosPrintBusinessService.class);
		service.doPrint(printTaskId, work);
	
	}
	private void printOldTpl(String printTaskId, Map<String, Object> map) {
		
		Object printjobs = map.get("oldPrintJobs");
		// Serialized old jobs are printed directly; otherwise a job is built from the default old
		// template id, and nothing is printed without one.
		if (StringUtils.isNotBlank(printjobs)) {
			List<PrintJob> printJobs = (List<PrintJob>) SerializationUtils.fromJsonStringToList((String) printjobs,
					PrintJob.class);
			PrintServiceHelper.doPrint(printTaskId, "pdf", printJobs);
		} else {
			String type = (String) map.get("printdataprovidertype");
			String pageid = (String) map.get("pageid");
			String formid = (String) map.get("formid");
			String defaulttemplateid = (String) map.get("oldDefaultTplId");
			if (StringUtils.isBlank(defaulttemplateid)) {
				return;
			}
			if ("report".equals(type)) {
				PrintMetadata pMeta = (PrintMetadata) MetadataDao.readMeta(defaulttemplateid, MetaCategory.Form);
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formid);
				IPrintDataProvider provider = this.createDataProvider("report", pageid, mainEntityType, pMeta);
				// The report's current query settings are taken from its view in the live session,
				// so the page must still be open.
				ReportView rptFormView = (ReportView) SessionManager.getCurrent().getView(pageid);
				provider.setQueryParam(rptFormView.getQueryParam());
				String tplFromId = MetadataDao.getNumberById(defaulttemplateid);
				List<PrintJob> printJobs = createPrtJob(pageid, formid, tplFromId, "", provider);
				PrintServiceHelper.doPrint(printTaskId, "pdf", printJobs);
			} else if ("querylist".equals(type)) {
				FormView formView = (FormView) SessionManager.getCurrent().getView(pageid);
				// The page must be a list view, since its list model supplies the entity type.
				ListView listformView = (ListView) formView;
				// 取列表视图的数据模型
				ListModel listModel = (ListModel) listformView.getListModel();
				MainEntityType entityType = listModel.getDataEntityType();
				String tplFromId = MetadataDao.getNumberById(defaulttemplateid);
				PrintMetadata pMeta = (PrintMetadata) MetadataDao.readMeta(defaulttemplateid, MetaCategory.Form);
				IPrintDataProvider provider = this.createDataProvider("querylist", pageid, entityType, pMeta);
				Object pkids = map.get("pkids");
				// Ids may come as a list or a JSON array string.
				List<Object> pkIds = pkids instanceof List ? (List<Object>) pkids : (List<Object>) SerializationUtils
						.fromJsonStringToList((String) pkids, Object.class);
				provider.setPkIds(pkIds);
				List<PrintJob> printJobs = createPrtJob(pageid, formid, tplFromId, "", provider);
				PrintServiceHelper.doPrint(printTaskId, "pdf", printJobs);
			} else if ("dynamic".equals(type)) {
				String tplFromId = MetadataDao.getNumberById(defaulttemplateid);
				PrintMetadata pMeta = (PrintMetadata) MetadataDao.readMeta(defaulttemplateid, MetaCategory.Form);
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formid);
				IPrintDataProvider provider = this.createDataProvider("dynamic", pageid, mainEntityType, pMeta);
				List<PrintJob> printJobs = createPrtJob(pageid, formid, tplFromId, "", provider);
				// Types other than report, query list and dynamic print nothing on this path.
				PrintServiceHelper.doPrint(printTaskId, "pdf", printJobs);
			}
		}
	
	}
	/**
	 * Builds at most one job: the template number is resolved back to a template id, and an empty
	 * list is returned if the number or form id is blank, so doPrint gets no jobs.
	 */
	private static List<PrintJob> createPrtJob(String pageId, String formId, String templateFormId, Object pkid,
			IPrintDataProvider dataProvider) {
		List<PrintJob> jobs = new ArrayList(1);
		if (StringUtils.isBlank(templateFormId) || StringUtils.isBlank(formId)) {
			return jobs;
		}

		String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);

		PrintJob job = new PrintJob(pageId, formId);
		job.setBillId(pkid);
		job.setTemplateId(tplId);
		job.setDataProvider(dataProvider);
		jobs.add(job);

		return jobs;
	}

	private IPrintDataProvider createDataProvider(String type, String pageId, MainEntityType entityType,
			PrintMetadata printMeta) {
		List<Map<String, Object>> pluginMap = new ArrayList(1);
		// Collects the type and class name of each enabled plugin on the template root.
		for (Plugin p : printMeta.getRootAp().getPlugins()) {
			if (p.isEnabled()) {
				Map<String, Object> mp = new HashMap(1);
				mp.put("type", p.getType());
				mp.put("className", p.getClassName());
				pluginMap.add(mp);
			}
		}
		Map<String, Set<String>> customFields = null;
		// Custom field scanning only runs when an enabled plugin exists; otherwise the provider
		// receives null custom fields.
		if (!pluginMap.isEmpty()) {
			FieldScanner fieldScanner = new FieldScanner(printMeta);
			customFields = fieldScanner.scanCustomFields();
		}

		String inteValue = printMeta.getRootAp().getInteFormat();
		// Id 0 stands for no integration format; when one is set, its JSON "id" string is parsed
		// as a long.
		Long intePkid = Long.valueOf(0L);
		if (inteValue != null) {
			Map<String, Object> inteFormat = SerializationUtils.fromJsonString(inteValue, Map.class);
			intePkid = Long.valueOf((String) inteFormat.get("id"));
		}
		Map<String, DynamicObjectType> allEntities = new HashMap();
		allEntities.putAll(entityType.getAllEntities());
		// Template types are added after the entity's own, so a template type replaces an entity
		// type with the same key.
		allEntities.putAll(printMeta.getDynamicObjectTypes());

		IPrintDataProvider provider = PrintDataProviderFactory.createProvider(type);

		provider.setInteFormatId(intePkid);
		provider.setPageId(pageId);
		provider.setMainEntityType(entityType);
		provider.setCustomFieldsMap(customFields);

		provider.setCustomDynamicObjectTypes(allEntities);
		return provider;
	}
}
