/*
 * Keeps a static list of mesh commands and resends them in turn from one low-priority background
 * thread until each has been sent three times or is removed. autoSendAll starts the thread only
 * when none is running. add, deleteOne and failedOne can run meanwhile because they share the
 * class lock, which the thread releases while it waits between sends. Entries that run out of
 * sends move to failedQueue. When the list empties, the thread clears running and calls the
 * listener, so a later autoSendAll can start it again.
 */
package com.tordebex.blelight.clock;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 静态工具Class<br/>
 * Mesh BLE发送指令队列<br/>
 * 此队列中的消息都会适时进行重新发送<br/>
 */
public final class CommandQueue {
	/**
	 * Checked against AlarmInfo.times, which starts at 1 and rises after each send: 1→2, 2→3, 3→4,
	 * and 4 > 3 moves the entry out, so an entry is sent three times at most.
	 */
	private final static int MAX_RETRY_TIMES = 3;
	private final static int MAX_WAIT_TIME = 500;//毫秒	
	
	private static int intervalTime = 0;
	private static volatile boolean running = false;
	
	private static long startTime = 0;
	/** 等待发送的队列 */
	private static final LinkedList<AlarmInfo> queue = new LinkedList<AlarmInfo>();
	/** 达到最大重发次数后保存失败的搜索表 */
	public static final Set<AlarmInfo> failedQueue = Collections.synchronizedSet(new LinkedHashSet<AlarmInfo>());
	
	private static Thread sender;
	private static OnRunningOverListener over;
	
	private static void initThread(){
		sender = new Thread(){
			@Override
			public void run() {
				int index = 0;
				while (running) {
					Thread.yield();
					AlarmLog.i("CommandQueue------IsRunning!");
					synchronized (CommandQueue.class) {
						// An empty list is what ends the loop, since running is set false only
						// after the loop.
						if (queue.size() == 0) break;
						if(index >= queue.size()) index = 0;
						AlarmInfo info = queue.get(index);
						MeshAlarmApi.sendDataCommand(info.did , info.data);
						info.times++;
						if(info.times > MAX_RETRY_TIMES) moveToFailed(info);
						index++;
						try {//无返回不用Notify了，自动检测重发
							if(intervalTime >= 100){
								// wait releases the class lock, so add, deleteOne and failedOne
								// can run during the pause, and their notify cuts the pause short
								// so the next entry goes out at once.
								CommandQueue.class.wait(intervalTime);
							}else {
								CommandQueue.class.wait(MAX_WAIT_TIME);
							}
						} catch (InterruptedException e) {
							AlarmLog.e(e.getMessage());
						}
					}
				}
				// When failures are recorded, the thread lingers up to one second before reporting
				// the end; a notify from deleteOne or failedOne ends the wait sooner.
				synchronized (CommandQueue.class) {
					if(failedQueue.size() > 0){
						try {
							CommandQueue.class.wait(1000);
						} catch (InterruptedException e) {}
					}
				}
				intervalTime = 0;
				// Clearing running here is what lets the next autoSendAll build a fresh thread.
				running = false;
				if(over != null) over.onRunningOver();
				AlarmLog.i("CommandQueue----RunningOver!");
			}
			
			
		};
	}
	
	private static void moveToFailed(AlarmInfo info){
		if(info != null){
			queue.remove(info);
			failedQueue.add(info);
		}
	}
	
	//禁止实例化
	private CommandQueue(){}
	
	/**
	 * 加入发送队列<br/>
	 * 如果运行中则会加入发送队尾
	 * @param info 蓝牙MeshID及指令数据
	 */
	public static synchronized void add(AlarmInfo info){
		queue.add(info);
	}
	
	/**
	 * 自动发送多个指令<br/>
	 * 发送间隔100ms-500ms<br/>
	 * 适应于发送所有指令(SendAll)<br/>
	 * 指令最大重发次数为3<br/>
	 * 此方法自动开启发送线程<br/>
	 * 接受间隔可为指令数*3*intervalTime*2(接受 发送)+1s
	 * @param intervalTime 毫秒 最小值Mesh网络最小延时
	 */
	public static synchronized void autoSendAll(int intervalTime){
		// A call while the thread runs is ignored, including its interval.
		if (!running) {
			running = true;
			initThread();
			// Clamps the interval to 100..500 ms: 50 becomes 100 and 800 becomes 500.
			if(intervalTime > MAX_WAIT_TIME){
				intervalTime = MAX_WAIT_TIME;
			}
			CommandQueue.intervalTime = (intervalTime < 100) ? 100 : intervalTime;
			sender.setPriority(Thread.MIN_PRIORITY); // Mesh指令优先	
			sender.start();			
		}
	}
	/**
	 * 保留接口，暂无实现
	 * @param intervalTime 毫秒
	 * @param timeOut 毫秒
	 */
	public static void autoSendAll(int intervalTime, int timeOut){
	}
	
	/**
	 * 设置运行结束的监听器
	 * @param overListener
	 */
	public static void setRunningOverListener(OnRunningOverListener overListener){
		over = overListener;
	}
	
	/**
	 * 删除所有发送队列中的数据
	 */
	public static synchronized void deleteAll(){
		queue.clear();
		failedQueue.clear();
	}
	
	/**
	 * 失败删除发送队列中某DID的数据
	 * @param did 要删除的蓝牙MeshID
	 *
	 */
	public static void failedOne(int did){
		synchronized (CommandQueue.class) {
			AlarmInfo one = null;
			for (AlarmInfo info : queue) {
				if(info.did == did){
					one = info; break;
				}
			}
			if(one != null) {
				queue.remove(one);
				failedQueue.add(one);
			}
			CommandQueue.class.notify();
		}
	}
	
	/**
	 * 删除发送队列中某DID的数据
	 * @param did 要删除的蓝牙MeshID
	 * @return true 删除成功
	 */
	public static boolean deleteOne(int did){
		synchronized (CommandQueue.class) {
			boolean isFind = false;
			AlarmInfo one = null;
			for (AlarmInfo info : queue) {
				// There is no break here, so the last matching entry in the list is taken, while
				// the failedQueue search below takes its first match.
				if(info.did == did) one = info;
			}
			if(one == null){
				for (AlarmInfo info : failedQueue) {
					if(info.did == did){
						one = info; break;
					} 
				}
				if(one != null) isFind = failedQueue.remove(one);
			}else {
				isFind = queue.remove(one);
			}
			CommandQueue.class.notify();
			return isFind;
		}
	}
	
	/**
	 * 运行结束监听器
	 *
	 */
	public interface OnRunningOverListener{
		void onRunningOver();
	}
	
	/**
	 * 发送队列<br/>
	 * 包含DeviceId 和 data<br/>
	 * 用于记录已发送次数	
	 */
	public static class AlarmInfo{
		public AlarmInfo(){}
		public AlarmInfo(int did , byte[] data){
			this.did = did;
			this.data = data;
		}
		public int did;
		public byte[] data;
		/** 已发送次数 */
		public int times = 1;
	}

}
