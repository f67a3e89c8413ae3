/*
 * Holds per-task state shared between the threads of one print task, in a static pool keyed by
 * "ExecuteList:" plus the task id. getOrCreate is synchronized so that concurrent callers for the
 * same task get one instance, and release removes it again. The success flags start true and are
 * only ever set to false, so one failure marks the whole run as failed. A heartbeat timestamp and
 * a stop flag let one thread see whether the compute step is still moving or was asked to halt.
 */
package kd.bos.print.core.execute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.print.core.ExecuteContext;

/**
 * 计算线程生命检测，以及线程信息共享
 * 
 */
public class ExecuteLife {
	private AtomicBoolean computeSuccess = new AtomicBoolean(true);
	private AtomicBoolean consumeSuccess = new AtomicBoolean(true);

	private volatile Long lastHeartBeat;
	
	/**
	 * 3 * 60 * 1000 = 180000 ms.
	 */
	private int maxIdleTime = 3 * 60 * 1000;// 3分钟
	private List<String> errMsg;


	private ExecuteLife(Long lastHeartBeat) {
		this.lastHeartBeat = lastHeartBeat;
	}
	
	private static Map<String,ExecuteLife> lifePool = new ConcurrentHashMap<>(16);
	
	/**
	 * 创建并返回
	 * @return
	 */
	public static synchronized ExecuteLife getOrCreate() {
		String key = getLifeKey(ExecuteContext.get().getTaskId());
		ExecuteLife executeLife = lifePool.get(key);
		if(executeLife == null) {
			executeLife = new ExecuteLife(System.currentTimeMillis());
			lifePool.put(key, executeLife);
		}
		return executeLife;
	}
	
	public static ExecuteLife get(String taskId) {
		String key = getLifeKey(taskId);
		return lifePool.get(key);
	}
	
	
	private static String getLifeKey(String taskId) {
		return "ExecuteList:"+taskId;
	}
	
	
	/**
	 * 释放本线程的计算线程
	 * 减少游离对象数量
	 */
	public static void release() {
		String key = getLifeKey(ExecuteContext.get().getTaskId());
		lifePool.remove(key);
	}
	
	// 判断计算线程是否死亡
	public boolean computeIsAlive() {
		// Example: with the last heartbeat at t, a check at t+180000 still returns true, and one
		// at t+180001 returns false.
		if(System.currentTimeMillis() - lastHeartBeat > maxIdleTime) {
			return false;
		}
		return true;
	}
	
	// 计算 -》 渲染 -》 消费 是否所有执行过程都成功
	public boolean isRunSuccess() {
		return isComputeSuccess()&&isConsumeSuccess();
	}
	
	
	public boolean isComputeSuccess() {
		return computeSuccess.get();
	}
	
	public boolean isConsumeSuccess() {
		return consumeSuccess.get();
	}
	
	
	private volatile boolean stop;
	public void setStop() {
		stop=true;
	}
	public boolean isStop() {
		return stop;
	}
	
	
	public void setComputeErr() {
		computeSuccess.set(false);
	}
	
	public void setConsumeErr() {
		consumeSuccess.set(false);
	}
	
	
	public void doHeartBeat() {
		this.lastHeartBeat = System.currentTimeMillis();
	}
	
	public List<String> getErrMsg(){
		return this.errMsg;
	}
	
	/**
	 * The list is created lazily, so getErrMsg returns null until the first message has been
	 * added.
	 */
	public synchronized void addErrMsg(String msg) {
		if(this.errMsg == null) {
			this.errMsg = new ArrayList<>();
		}
		this.errMsg.add(msg);
	}
}
