/*
 * Computes the printed pages for a list of runtime models on a worker thread and passes each
 * finished page to a paper process, which draws it through the render captain. call() puts the
 * captured ExecuteContext back in place. compute() then walks the models and picks a paper process
 * for each one, and it runs the design pages either once or once per main data row. For each
 * design page, executeOne runs the page's runner inside a relative layout context, collects the
 * pages it produces and adds the widgets meant for every page; endExecuteOne then sends those
 * pages on. The shared ExecuteLife carries stop, error and heartbeat signals between this thread
 * and its consumer.
 */
package kd.bos.print.core.execute.compute;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.DelayVarProvider;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.PageObject;
import kd.bos.print.core.data.MainDataVisitor;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.execute.WidgetLayerHelpUtils;
import kd.bos.print.core.execute.helper.ExecuteHelper;
import kd.bos.print.core.execute.importer.R1PrintD2WImporter;
import kd.bos.print.core.execute.render.DiskRenderCaptain;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.model.designer.IR1Page;
import kd.bos.print.core.model.designer.ReportModel;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.PWFooter;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWPageEnum;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.PWidgetUtil;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.runner.IRunner;
import kd.bos.print.core.model.widget.runner.RelativeContext;
import kd.bos.print.core.model.widget.runner.util.RelativeContextUtils;
import kd.bos.print.core.model.widget.runner.util.SplicePrintUtils;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.utils.PTuple;
import kd.bos.service.InteTimeZone;
import kd.bos.util.StringUtils;

/**
 * 页面计算类，该类对应的线程负责整个打印过程中，相应服务运行
 */
public class PrintPageCompute implements Callable<Object> {

	private static Log log = LogFactory.getLog(PrintPageCompute.class);

	/**
	 * Built in the constructor through an overridable factory; every finished page reaches it
	 * through paperProcess.addPage or endProcess.
	 */
	protected RenderCaptain renderCaptain;
	/**
	 * Captured on the constructing thread and set again in call(), so ExecuteContext.get() returns
	 * the same context on the thread that runs call().
	 */
	private ExecuteContext executeContext;
	/**
	 * Holds page numbering across all rows: resetPage at the start of each row, addPage for each
	 * emitted page, and the running total feeds pageTotal.
	 */
	private PageObject pageObject = new PageObject();
	/**
	 * Replaced for each runtime model; runners and the system-text formulas use it.
	 */
	private IWidgetExecuteHelper executeHelper;

	private R1PrintD2WImporter d2w = new R1PrintD2WImporter(null, null);

	protected List<RuntimeModel> runModelList;
	protected ExecuteLife executeLife = ExecuteLife.getOrCreate();

	/**
	 * A single provider shared by every model's helper, so delayed variables such as pageTotal can
	 * be filled after the pages are built.
	 */
	private DelayVarProvider delayVarProvider = new DelayVarProvider();

	/**
	 * Replaced for each model; compute() finishes the most recently created one with endProcess.
	 */
	protected PaperProcess paperProcess;
    /**
     * Layer order recorded from the current model's design pages; endExecuteOne uses it to sort
     * page children.
     */
    private Map<String,Integer> widgetLayerMap;

	public PrintPageCompute(List<RuntimeModel> runModelList) {
		// The executeLife field initializer has already run at this point, so the captain receives
		// a non-null ExecuteLife.
		this.renderCaptain = createPainterCaptain();
		this.runModelList = runModelList;
		this.executeContext = ExecuteContext.get();
	}

	public ExecuteLife getExecuteLife() {
		return executeLife;
	}

	/**
	 * Subclasses may return another captain; returning a DiskRenderCaptain stops endExecuteOne
	 * from filling pageTotal.
	 */
	protected RenderCaptain createPainterCaptain() {
		return new RenderCaptain<>(executeLife);
	}

	public RenderCaptain getRenderCaptain() {
		return renderCaptain;
	}

	@Override
	public Object call() throws Exception {
		ExecuteContext.set(executeContext);
		this.compute();
		return true;
	}

	protected void compute() throws Exception {
		try {
            for (RuntimeModel runtimeModel : runModelList) {
                // The stop flag is checked before each model, so a stop request ends the run
                // between models.
                if (executeLife.isStop()) {
                    log.info("\u5916\u90e8\u5f3a\u5236\u7ec8\u6b62\uff0c\u8ba1\u7b97\u7ebf\u7a0b\u5c06\u505c\u6b62\u8fd0\u884c\u3002");
                    break;
                }
                ReportModel reportModel = runtimeModel.getReportModel();
                R1PrintInfo pi = reportModel.getR1PrintInfo();
                //runtime节点使用自己的Plugin
                ExecuteContext.get().setPluginProxy(runtimeModel.getPluginProxy());
                ExecuteContext.get().getServiceProxy().getDataService()
                        .setPluginProxy(runtimeModel.getPluginProxy());
                paperProcess = createPaperProcess(pi);
                //动态纸张先设置最大纸张高度
                if (pi.isDynamicPaper()) {
                    // This runs before getPaperInfo, and paperInfo holds this same R1PrintInfo, so
                    // the paper info sees the raised height.
                    pi.setPaperHeight(15000);
                }
                PaintPaperInfo paperInfo = getPaperInfo(runtimeModel);
                this.compute(runtimeModel, paperInfo);
            }
			// paperProcess stays null when runModelList is empty, and then nothing is flushed.
			if (this.paperProcess != null) {
				this.paperProcess.endProcess(this.renderCaptain);// 将剩余的页面绘出
			}
		} catch (Throwable t) {
			log.info("\u8ba1\u7b97\u7ebf\u7a0b\u5f02\u5e38", t);
			// Marks the compute error on the shared ExecuteLife before rethrowing, so the
			// consuming side can detect the failure.
			executeLife.setComputeErr();
			throw t;
		}
	}

	protected void compute(RuntimeModel runtimeModel, PaintPaperInfo paperInfo) throws Exception {
        executeHelper = new ExecuteHelper(runtimeModel);
        ((ExecuteHelper) executeHelper).setDelayVarProvider(delayVarProvider);
		String formId = runtimeModel.getFormId();
		ReportModel reportModel = runtimeModel.getReportModel();
		R1PrintInfo pi = reportModel.getR1PrintInfo();
		Dimension dim = pi.getPrintableAreaSize();
        widgetLayerMap = WidgetLayerHelpUtils.recordPageWidgetLayer(reportModel.getPages());
		//单次执行
		if (StringUtils.isEmpty(formId)) {
			executeOne(dim.width, dim.height, runtimeModel, paperInfo);
			return;
		}
		//循环执行
        MainDataVisitor dataVisitor = (MainDataVisitor) runtimeModel.getDataVisitor(formId);
		while (dataVisitor.hasNext()) {
			if (executeLife.isStop()) {
				log.info("\u5916\u90e8\u5f3a\u5236\u7ec8\u6b62\uff0c\u8ba1\u7b97\u7ebf\u7a0b\u5c06\u505c\u6b62\u8fd0\u884c\u3002");
				return;
			}
			// Stops computing as soon as the consumer reports a failure, so no more pages pile up.
			if (!executeLife.isConsumeSuccess()) {
				log.info("\u6d88\u8d39\u7ebf\u7a0b\u5f02\u5e38\uff0c\u8ba1\u7b97\u7ebf\u7a0b\u5c06\u505c\u6b62\u8ba1\u7b97\u3002");
				return;
			}
			runtimeModel.beginInit();
			executeOne(dim.width, dim.height, runtimeModel, paperInfo);
			// The visitor advances only after executeOne, so the row being executed stays current
			// while its pages are built.
			dataVisitor.next();
		}
	}

	protected PaintPaperInfo getPaperInfo(RuntimeModel runtimeModel) {
		PaintPaperInfo paperInfo = new PaintPaperInfo();
		R1PrintInfo r1PrintInfo = runtimeModel.getReportModel().getR1PrintInfo();
		paperInfo.setR1PrintInfo(r1PrintInfo);
		paperInfo.setTplName(runtimeModel.getPdfName());
		paperInfo.setWaterMark(runtimeModel.getWaterMark());
		return paperInfo;
	}

	/**
	 * 当前数据执行产出的页面
	 * */
	private List<PWPage> onePWPageList = new ArrayList<>();

	/**
	 * Builds all pages for the current row and flushes them to the paper process through
	 * endExecuteOne.
	 */
	private void executeOne(int pageWidth, int pageHeight, RuntimeModel runtimeModel, PaintPaperInfo paperInfo)
			throws Exception {
		//当前行执行从每个表单第一页开始，即pageObject中startPageNum与pageNum同步
		pageObject.resetPage();

		List<PWPage> pwPages = this.importPage(runtimeModel);
		boolean splicePrint = RelativeContextUtils.splicePrint(runtimeModel, pwPages);
		//设置全局上下文是否拼页（供模板插件获取）
		ExecuteContext.get().setSplicePrint(splicePrint);

		//相对布局上下文
		RelativeContext relativeContext = null;
		PWPage lastCalPage = null;
		for (int index = 0; index < pwPages.size(); index++) {
			PWPage page = pwPages.get(index);
			executeLife.doHeartBeat();
			// Each translated page is sized to the printable area passed in from the report's
			// print info.
			page.getRectangle().setSize(pageWidth, pageHeight);

			int startPage = pageObject.getStartPage();
			//拼页打印时由拼页工具计算相对布局上下文，否则每个设计页新建相对布局上下文
			if (splicePrint) {
				// When splicing, the context and the last calculated page carry over from one
				// design page to the next, so later design pages can continue on pages already
				// produced.
				PTuple<RelativeContext, PWPage> result = SplicePrintUtils.execute(page, relativeContext, pageObject, index, pwPages,lastCalPage);
                lastCalPage = result.item2;
                relativeContext = result.item1;
			} else {
                //以不含子控件的页面副本创建相对布局上下文
				PWPage emptyPage = page.copy();
				emptyPage.setChildren(new ArrayList<>());
				relativeContext = new RelativeContext(emptyPage, startPage);
			}

			//处理每行数据（单页运行）
			IRunner runner = page.getRunner();
			runner.setRelativeContext(relativeContext);
			runner.execute(executeHelper);

			//处理变动页
			Map<Integer, PWPage> pagePool = relativeContext.getPagePool();
			Map<String, List<AbstractPrintWidget>> widgetPool = relativeContext.getWidgetPool();
			//[全]页签控件都会加入到每页中
			List<AbstractPrintWidget> allPageWidgets = widgetPool.get(PrintAtPage.All.getCode());
			for (Map.Entry<Integer, PWPage> entry : pagePool.entrySet()) {
				PWPage pwPage = entry.getValue();
				// A spliced context keeps its earlier pages in the pool; for example, pages
				// produced by design page 0 reappear at index 1, and this check stops them from
				// being counted or emitted twice.
				if (!onePWPageList.contains(pwPage)) {
					addWidgetToPage(pwPage, allPageWidgets);
					// When splicing after the first design page, pages that are empty or hold only
					// a header and footer still get the all-page widgets but are neither counted
					// nor emitted.
					if(index!=0&&splicePrint&&(PWidgetUtil.isEmptyPage(pwPage)||PWidgetUtil.isOnlyHeadFooterPage(pwPage))){
						continue;
					}
					pageObject.addPage();
					onePWPageList.add(pwPage);
				}
			}

			//结束当前设计页
			relativeContext.finishDesignPage();
		}
		endExecuteOne(onePWPageList, paperInfo);

		// Releases the context left from the last design page after the row's pages have been
		// flushed.
		if (relativeContext != null) {
			relativeContext.release();
		}

		executeLife.doHeartBeat();
	}

	private void endExecuteOne(List<PWPage> onePWPageList, PaintPaperInfo paperInfo) throws Exception {
		if (onePWPageList == null || onePWPageList.isEmpty()) {
			return;
		}
		//对于页分离需要填补空白页
		if (pageObject.isPageSeparation() && onePWPageList.size() % 2 != 0) {
			onePWPageList.add(PWPageEnum.INSTANCE.getEmptyPage());
			pageObject.addPage();
		}

		if (!(renderCaptain instanceof DiskRenderCaptain)) {
			// Fills pageTotal with the running total from pageObject, which includes every page
			// counted so far.
			executeHelper.getDelayVarProvider().fillValue("pageTotal", new IntegerField(pageObject.getTotalPageNum()));
		}
        WidgetLayerHelpUtils.sortPWPageChild(widgetLayerMap,onePWPageList);
		//拼接完成后将页面绘制到输出的图片流中
		for (PWPage pwPage : onePWPageList) {
			this.paperProcess.addPage(this.renderCaptain, pwPage, paperInfo);
		}
		// The list is a field reused by every row, so it must be emptied before the next
		// executeOne.
		onePWPageList.clear();
	}

	/**
	 * 创建纸张处理器
	 */
	protected PaperProcess createPaperProcess(R1PrintInfo r1PrintInfo) {
		// 如果横向或纵向节约纸张
		if (ExecuteContext.get().isHorEconomizePaper() || ExecuteContext.get().isVerEconomizePaper()) {
			return new EcomizePaperProcess();
		} else {
			if (r1PrintInfo.isDynamicPaper()) {
				return new DynamicPaperProcess();
			} else {
				return new PaperProcess();
			}
		}
	}

	/**
	 * 将设计页转换得到PWPage
	 */
	protected List<PWPage> importPage(RuntimeModel runtimeModel) {
		List<IR1Page> designPages = runtimeModel.getReportModel().getPages();
		List<PWPage> pwPages = new ArrayList<>(10);
		for (IR1Page designPage : designPages) {
			PWPage pwp = this.d2w.translate(designPage);
			pwp.setFooterHeight(designPage.getFooterHeight());
			pwPages.add(pwp);
		}
		return pwPages;
	}

	/**
	 * 将widgetList中的控件加入到page中
	 */
	private void addWidgetToPage(PWPage pwPage, List<AbstractPrintWidget> widgets) {
		if (widgets == null) {
			return;
		}
		for (AbstractPrintWidget widget : widgets) {
			this.addWidgetToPage(pwPage, widget);
		}
	}

	/**
	 * 将出具的控件加入到pwPage中
	 */
	protected void addWidgetToPage(PWPage pwPage, AbstractPrintWidget widget) {
		if (widget == null) {
			return;
		}
		widget.setPageIndex(pwPage.getPageIndex());
		if (widget instanceof PWFooter) {
			PWFooter pwFooter = (PWFooter) widget;
			List<AbstractPrintWidget> children = pwFooter.getChildren();
			if (children == null || children.isEmpty()) {
				pwPage.addChild(widget);
				return;
			}
			// 页脚复制
			PWFooter copyFooter = pwFooter.copy();
			List outPutChildren = new ArrayList<>(10);
			for (AbstractPrintWidget child : children) {
				child.setPageIndex(pwPage.getPageIndex());
				AbstractPrintWidget outPutWidget = this.fireAfterOutputWidget(child);
				outPutChildren.add(outPutWidget);
			}
			copyFooter.setChildren(outPutChildren);
			pwPage.addChild(copyFooter);
		} else {
			if (widget instanceof PWText) {
				PWText pwText = (PWText) widget;
				String datasource = pwText.getDatasource();
				// This path adds the copy directly and fires no after-output plugin event.
				if (StringUtil.equals(datasource, "$DsKey=[System]")) {
					PWText copy = pwText.copy();
					Object formulaResult = PrintPageCompute.runFormula(this.executeHelper, copy, copy.getBindField());
					copy.setOutputText(Optional.ofNullable(formulaResult).map(Object::toString).orElse(null));
					pwPage.addChild(copy);
					return;
				}
			}
			widget = this.fireAfterOutputWidget(widget);
			pwPage.addChild(widget);
		}
	}

	/**
	 * 触发控件输出后事件，返回最终输出的控件
	 */
	private AbstractPrintWidget fireAfterOutputWidget(AbstractPrintWidget widget) {
		boolean isCopy = false;
		AbstractPrintWidget outPutWidget = widget;
		if (outPutWidget instanceof PWText) {
			PWText pwText = (PWText) outPutWidget;
			String datasource = pwText.getDatasource();
			if (StringUtil.equals(datasource, "$DsKey=[System]")) {
				PWText copy = pwText.copy();
				if ("=now()".equals(pwText.getBindField())
						&& ("Date".equals(pwText.getTextFormat()) || "Time".equals(pwText.getTextFormat()))) {
					copy.setOutputText(pwText.getOutputText());
				} else {
					Object formulaResult = PrintPageCompute.runFormula(this.executeHelper, copy, copy.getBindField());
					copy.setOutputText(Optional.ofNullable(formulaResult).map(Object::toString).orElse(null));
				}
				outPutWidget = copy;
				isCopy = true;
			}
		}

		PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
		if (pluginProxy == null) {
			return outPutWidget;
		}
		AfterOutputWidgetEvent evt = new AfterOutputWidgetEvent(outPutWidget);
		pluginProxy.fireAfterOutputWidget(evt);
		Field modifyValue = evt.getModifyValue();
		if (modifyValue == null) {
			return outPutWidget;
		}
		if (!isCopy) {
			outPutWidget = outPutWidget.copy();
		}
		this.setWidgetValue(outPutWidget, modifyValue);
		return outPutWidget;
	}

	private void setWidgetValue(AbstractPrintWidget widget, Field field) {
		// A TextField on a text widget becomes its output text; any other combination is stored
		// through setOutputValue.
		if (widget instanceof AbstractPrintWidgetText && field instanceof TextField) {
			AbstractPrintWidgetText widgetText = (AbstractPrintWidgetText) widget;
			widgetText.setOutputText((String) ((TextField) field).getValue());
		} else {
			widget.setOutputValue(field);
		}
	}

	/**
	 * Runs the formula only for targets that start with '=' or '$', dropping that first character;
	 * for example, "=now()" runs "now()". A Date result is formatted as a string in the system
	 * time zone, and any other target returns null, which leaves the output text null.
	 */
	private static Object runFormula(IWidgetExecuteHelper helper, IPrintWidget widget, String target) {
		if (target != null && (target.startsWith("=") || target.startsWith("$"))) {
			Object result = helper.runFormula(widget, target.substring(1));
			if (result instanceof Date) {
				InteTimeZone sysTz = InteTimeZone.getSysTimeZone();
				return sysTz.format((Date) result);
			} else {
				return result;
			}
		}
		return null;
	}

}
