/*
 * Routes print-condition work to a service class that is loaded by name through TypesContainer and
 * invoked by reflection with MethodUtils. haveNewPrintCondition, buildPrintJobByNewCondition and
 * getMatchIdsWithTemplate each create a fresh instance per call. Each one turns any exception into
 * a logged error and a neutral result: false or an empty map. newPrintCondition builds on
 * buildPrintJobByNewCondition by reading the returned status, jobs and id lists. When some bills
 * matched no condition, it opens a modal template chooser through showSelectPrintNew, which uses
 * diffPrintJobs to split the jobs by template type.
 */
package kd.bos.condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

public class PrintConditionUtils {
	private static final Log log = LogFactory.getLog(PrintConditionUtils.class);

	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	/**
	 * 调用服务方定义的新打印条件判断方法
	 *
	 * @param entityTypeId
	 *            实体标识
	 * @return 是否配置
	 */
	public static boolean haveNewPrintCondition(String entityTypeId) {
		// A blank id returns false without loading or instantiating the service class.
		if (StringUtils.isBlank(entityTypeId)) {
			return false;
		}
		String className = "kd.bos.print.business.scheme.service.PrintConditionServiceImpl";
		try {
			// The class is resolved by name and instantiated below through a no-argument
			// constructor, so no instance or state carries over between calls.
			Class factory = TypesContainer.getOrRegister(className);
			// The reflective result is cast to Boolean and unboxed; a null return fails on
			// unboxing inside the try and ends as false through the catch.
			return (Boolean) MethodUtils.invokeMethod(factory.newInstance(), "haveNewPrintCondition",
					new Object[] { entityTypeId });
		} catch (Exception e) {
			log.error("反射调用服务方法校验单据是否配置新打印条件出异常", e);
			return false;
		}
	}

	/**
	 * 调用服务方定义的新打印条件对应的打印任务构造方法
	 *
	 * @param view
	 *            视图
	 * @param billFormNumber
	 *            实体标识
	 * @param pkIds
	 *            主键集合
	 * @param wfParams
	 *            工作流参数
	 * @param defaultPrinter
	 *            打印机
	 * @return 构建结果
	 */
	public static Map<String, Object> buildPrintJobByNewCondition(IFormView view, String billFormNumber,
			List<Object> pkIds, Map<String, Object> wfParams, Object defaultPrinter) {
		String className = "kd.bos.print.business.scheme.service.PrintConditionServiceImpl";
		try {
			Class factory = TypesContainer.getOrRegister(className);
			// The form caption of the calling view is passed to the service as the job caption.
			String caption = view.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
			// The argument order must match the service method: entity number, primary keys, view,
			// printer, caption, workflow params.
			Object[] params = new Object[] { billFormNumber, pkIds, view, defaultPrinter, caption, wfParams };
			return (Map<String, Object>) MethodUtils.invokeMethod(factory.newInstance(), "buildPrintJobByCondition",
					params);
		} catch (Exception e) {
			log.error("反射调用服务方法构建打印任务出现异常", e);
			// An empty map carries no status, so newPrintCondition reports -1 for any failure
			// here.
			return Collections.emptyMap();
		}
	}

	/**
	 * 获取新打印条件构造的打印任务
	 *
	 * @param view
	 *            视图
	 * @param billFormNumber
	 *            实体标识
	 * @param type
	 *            打印类型 printexportexcel：导出Excel printpreview:普通打印
	 * @param pkIds
	 *            选中主键集合
	 * @param printerId
	 *            打印机
	 * @return -1：异常 0：打印中断 1：正常
	 */
	public static Tuple<Integer, List<PrintJob>> newPrintCondition(IFormView view, String billFormNumber, String type,
			List<Object> pkIds, Object printerId) {
		Map<String, Object> workflowParam = new HashMap<>(16);
		Map<String, Object> result = buildPrintJobByNewCondition(view, billFormNumber, pkIds, workflowParam,
				printerId == null ? "" : printerId);
		// Only status "0" counts as built; for example, status 0 with unMatchBillIds [101] opens
		// the chooser and returns (0, jobs), while status 0 with no unmatched ids returns (1,
		// jobs). A missing status or any other value returns (-1, empty list).
		if (result.get("status") != null && "0".equals(result.get("status").toString())) {
			Object unMatchBillIdObj = result.get("unMatchBillIds");
			Object unUseTempIdObj = result.get("unUseTempIds");
			Object jobObj = result.get("jobs");
			List<PrintJob> jobs = null;
			List<Object> unMatchBillIds = null;
			List<String> unUseTempIds = null;
			// Values that are not lists leave the local variables null.
			if (unMatchBillIdObj instanceof List) {
				unMatchBillIds = (List<Object>) unMatchBillIdObj;
			}
			if (unUseTempIdObj instanceof List) {
				unUseTempIds = (List<String>) unUseTempIdObj;
			}
			if (jobObj instanceof List) {
				// The job list is round-tripped through JSON so that its elements, whatever
				// runtime type the service returned, become PrintJob instances.
				String jobStr = SerializationUtils.toJsonString(jobObj);
				if (StringUtils.isNotBlank(jobStr)) {
					jobs = SerializationUtils.fromJsonStringToList(jobStr, PrintJob.class);
				}
			}
			if (!CollectionUtils.isEmpty(unMatchBillIds)) {
				showSelectPrintNew(view, billFormNumber, type, jobs, unMatchBillIds, unUseTempIds);
				return new Tuple<>(0, jobs);
			} else {
				return new Tuple<>(1, jobs);
			}
		} else {
			return new Tuple<>(-1, Collections.emptyList());
		}
	}

	/**
	 * 显示选择打印模板页面
	 *
	 * @param view
	 *            视图
	 * @param entityId
	 *            实体标识
	 * @param type
	 *            打印类型 printexportexcel：导出Excel printpreview:普通打印
	 * @param jobs
	 *            打印任务
	 * @param unMatchBillIds
	 *            未匹配上的主键
	 * @param unUseTempIds
	 *            需要屏蔽的具体选择模板
	 */
	private static void showSelectPrintNew(IFormView view, String entityId, String type, List<PrintJob> jobs,
			List<Object> unMatchBillIds, List<String> unUseTempIds) {
		// The chooser opens as the modal form bos_selecttemplate, and all inputs travel as custom
		// params.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bos_selecttemplate");
		param.setCustomParam("formid", entityId);
		param.setCustomParam("jobname", view.getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
		String text = "";
		// With no jobs at all, nothing matched and only the message is set; otherwise the jobs are
		// split into new and old lists for the chooser.
		if (CollectionUtils.isEmpty(jobs)) {
			text = ResManager.loadKDString("由于打印条件未匹配成功，请选择打印模板。", "AbstractPrint_0",
					BOS_FORM_BUSINESS);
		} else if (!CollectionUtils.isEmpty(unMatchBillIds)) {
			// 如果部分满足部分不满足，需要将新版和旧版拆分，根据页面筛选模板确认用哪个
			Map<String, List<PrintJob>> diffJobs = diffPrintJobs(jobs);
			List<PrintJob> newPrintJobs = diffJobs.get("newPrintJobs");
			// Each list is passed only when it is non-empty, so the chooser may receive one list,
			// both, or neither.
			if (!CollectionUtils.isEmpty(newPrintJobs)) {
				param.setCustomParam("newPrintJobs", SerializationUtils.toJsonString(newPrintJobs));
			}
			List<PrintJob> oldPrintJobs = diffJobs.get("oldPrintJobs");
			if (!CollectionUtils.isEmpty(oldPrintJobs)) {
				param.setCustomParam("oldPrintJobs", SerializationUtils.toJsonString(oldPrintJobs));
			}
			text = ResManager.loadKDString("批量打印时，存在不满足条件的数据，请选择打印模板。", "PrintConditionUtils_0",
					BOS_FORM_BUSINESS);
		}
		param.setCustomParam("text", text);
		// Template ids to hide are always sent as JSON, whether or not the list is null.
		param.setCustomParam("invisibleFilterTemplateId", SerializationUtils.toJsonString(unUseTempIds));
		param.setCustomParam("pkids", unMatchBillIds);

		// Any type other than printexportexcel is sent as printpreview.
		if ("printexportexcel".equals(type)) {
			param.setCustomParam("type", "printexportexcel");
		} else {
			param.setCustomParam("type", "printpreview");
		}
		param.setCustomParam("from", "newprintcondition");
		view.showForm(param);
	}

	/**
	 * 根据模板类型将数据切分成若干组
	 * 
	 * @param jobs
	 *            打印任务集合
	 * @return 拆分后结果
	 */
	private static Map<String, List<PrintJob>> diffPrintJobs(List<PrintJob> jobs) {
		// Template ids are collected from every job, including null ones, to drive a single batch
		// query.
		List<Object> tplIds = jobs.stream().map(PrintJob::getTemplateId).collect(Collectors.toList());
		// Template management rows are loaded whose PRINTTPLID is in the collected ids; only the
		// map values are used.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl", // 模板管理表
				"id,type,printtplid_id", new QFilter[] { new QFilter("PRINTTPLID", "in", tplIds) });
		Map<String, String> config = new HashMap<>(16);
		for (DynamicObject obj : dynamicObjectMap.values()) {
			String type = obj.getString("type");
			String tplId = obj.getString("printtplid_id");
			// Each template id maps to its type; when rows repeat an id, the last row wins.
			config.put(tplId, type);
		}
		List<PrintJob> oldPrintJobs = new ArrayList<>(10);
		List<PrintJob> newPrintJobs = new ArrayList<>(10);
		for (PrintJob job : jobs) {
			// Jobs with a null template id are dropped from both lists.
			if (job.getTemplateId() != null) {
				String type = config.get(job.getTemplateId().toString());
				// Only type "B" counts as new; a template with no management row gets a null type
				// and falls to the old list.
				if ("B".equals(type)) {
					newPrintJobs.add(job);
				} else {
					oldPrintJobs.add(job);
				}
			}
		}
		Map<String, List<PrintJob>> result = new HashMap<>(2);
		result.put("oldPrintJobs", oldPrintJobs);
		result.put("newPrintJobs", newPrintJobs);
		return result;
	}

	/**
	 * 获取打印模板与主键的映射
	 *
	 * @param billFormNumber
	 *            实体标识
	 * @param pkIds
	 *            主键
	 * @return 获取打印模版与主键的映射
	 */
	public static Map<Object, List<Object>> getMatchIdsWithTemplate(String billFormNumber, List<Object> pkIds) {
		String className = "kd.bos.print.business.scheme.service.PrintConditionServiceImpl";
		try {
			Class factory = TypesContainer.getOrRegister(className);
			Object[] params = new Object[] { billFormNumber, pkIds };
			// The result maps each template to the ids matched to it; a failure yields an empty
			// map.
			return (Map<Object, List<Object>>) MethodUtils.invokeMethod(factory.newInstance(),
					"getMatchIdsWithTemplate", params);
		} catch (Exception e) {
			log.error("反射调用服务方法构建打印模版映射数据ID出现异常", e);
			return Collections.emptyMap();
		}
	}
}
