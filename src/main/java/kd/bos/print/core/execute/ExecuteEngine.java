/*
 * Runs one print job on the calling thread. It picks a page-compute strategy, runs it, refreshes
 * the heartbeat and tells the render captain to end its work, then returns the task id held in
 * ExecuteContext. On any failure, both the compute and consume flags of the shared ExecuteLife are
 * marked failed before the error is rethrown. The finally block always finishes the captain and
 * removes the task's ExecuteLife from the pool, so ExecuteContext must still hold the same task id
 * at that point.
 */
package kd.bos.print.core.execute;

import java.util.List;
import java.util.concurrent.ExecutionException;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.compute.DiskPageCompute;
import kd.bos.print.core.execute.compute.PrintPageCompute;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PageNumUtil;
import kd.bos.print.core.model.designer.IR1Page;

/**
 * 查询执行引擎
 * 负责调度 执行计算、绘制、消费 三个线程的职责，并完成连接
 * 
 */
public class ExecuteEngine {
	private Log log = LogFactory.getLog(ExecuteEngine.class);
	private String expType;
	
	public ExecuteEngine(String expType){
		this.expType = expType;
	}
	
	public String execute(List<RuntimeModel> runModelList) {
		PrintPageCompute pageCompute = createPageCompute(runModelList);
		ExecuteLife executeLife = pageCompute.getExecuteLife();
		RenderCaptain captain = pageCompute.getRenderCaptain();
		
		try {
			pageCompute.call();
			// Refreshing the heartbeat here keeps computeIsAlive returning true for the next three
			// minutes.
			executeLife.doHeartBeat();
			captain.endWork();
			log.info("计算线程执行完毕。");
			return ExecuteContext.get().getTaskId();
		} catch(ExecutionException e){
			log.error(e);
			executeLife.setComputeErr();
			executeLife.setConsumeErr();
			// A KDBizException cause is rethrown unwrapped; any other cause becomes a
			// PrintException with code "-1".
			if(e.getCause() instanceof KDBizException){
				throw (KDBizException) e.getCause();
			}else{
				throw new PrintException("-1",e.getMessage());
			}
		}catch(RuntimeException e){
			log.error(e);
			executeLife.setComputeErr();
			executeLife.setConsumeErr();
			throw e;
		}catch(Throwable e) {
			log.error(e);
			executeLife.setComputeErr();
			executeLife.setConsumeErr();
			throw new PrintException("-1",e.getMessage());
		} finally {
			captain.finish();
			ExecuteLife.release();
		}
	}
	
	private PrintPageCompute createPageCompute(List<RuntimeModel> runModelList) {
		String pageNumType = ExecuteContext.get().getPageNumType();
		// Disk-based computing is chosen only when both tests pass; hasTotalWidget is not even
		// called for other page number types.
		if("2".equals(pageNumType) && hasTotalWidget(runModelList)) {
			return new DiskPageCompute(runModelList);
		}
		return new PrintPageCompute(runModelList);
	}

	private boolean hasTotalWidget(List<RuntimeModel> runModelList) {
		boolean flag = false;
		int modelIndex = 1;
		for (RuntimeModel runtimeModel : runModelList) {
			List<IR1Page> pages = runtimeModel.getReportModel().getPages();
			// Once flag is true, the short-circuit skips modifyDesignTotalWidgetId for every later
			// model, so only models up to the first one with a total widget are passed to it, with
			// 1-based indexes.
			flag = flag ? flag : PageNumUtil.modifyDesignTotalWidgetId(modelIndex, pages);
			modelIndex++;
		}
		return flag;
	}
	
}
