/*
 * Rate-limits sending in one chat: recordMessage counts messages in a 6-second window and on the
 * third one inside that window mutes and starts an inner UnmuteCountdown handler. The countdown
 * ticks once a second to report the seconds left, and its subclass then resets the counters and
 * flag through the package-level setters. Each change is pushed to an optional java.util.Observer
 * as an int pair: {0,-1} muted, {1,-1} unmuted, {2,n} n seconds left.
 */
package app.chat.mute;

import android.os.Handler;

import java.util.Observer;

public class MuteTracker {
	//标识名称（用于日志输出）
	private String groupId = null;
	
	//最后一次发送消息的时间戳
	private long lastSendTime = 0;
	//累计发送消息的条数
	private int accumulateCount = 0;
	//是否被禁言
	private boolean prohibit = false;

	//数据变化通知器
	private Observer dataChangeListener = null;

	public MuteTracker(String groupId) {
		this.groupId = groupId;
	}

	//供外部调用的getter方法
	public boolean isProhibited(){
    	return prohibit;
    }
	
	//供外部调用的setter方法
	public void setObserver(Observer dataChangeListener){
		this.dataChangeListener = dataChangeListener;
	}
	
	//供外部调用的，每当发送消息时都需要调用此方法
	public void recordMessage(){
		long currentTimestamp = System.currentTimeMillis();
		System.out.println("["+groupId+"]》》【禁言[检查]程序运行中】标识更新[前]，prohibit="+prohibit
				+", lastSendTime="+lastSendTime+", currentTimestamp="+currentTimestamp
				+", 时间差："+((currentTimestamp-lastSendTime))
				+", accumulateCount="+accumulateCount);
		
		// A lastSendTime of 0 means no message yet or a reset by the countdown; a new window
		// starts here with a count of 1.
		if(lastSendTime == 0){//第一次执行，不用判断时间了
			lastSendTime = System.currentTimeMillis();
			accumulateCount = 1;
		}
		//如果距离上一次发言时间已经超过6秒，则认为已经过了检测时间，重置最后一次发送消息时间和累计发送消息条数
		else
		{
			// In-window messages don't move lastSendTime, so the window runs from its first
			// message. Example: sends at 0 s, 2 s and 5 s give counts 1 and 2, then a mute; a send
			// at 7 s opens a new window and lifts the mute.
			if((currentTimestamp-lastSendTime) > 6 * 1000)//本次发言距离上次发言时间已超过6秒
			{
				lastSendTime = System.currentTimeMillis();
				accumulateCount = 1;
				prohibit = false;
			}
			else if(( (currentTimestamp-lastSendTime) <= 6*1000) )
			{
				if(accumulateCount >= 2)//6秒内累计发言已达上限，触发禁言
				{
					notifyMuted();

					//将禁言表态设为『禁言』
					prohibit = true;

					//计时并通知禁言已解除给观察者
					new AutoUnmuteCountdown(this);
				}
				else{
					accumulateCount += 1;
				}
			}
		}
		
		System.out.println("["+groupId+"]》》【禁言[检查]程序运行中】标识更新[后]，prohibit="+prohibit
				+", lastSendTime="+lastSendTime
				+", accumulateCount="+accumulateCount);
	}
	
	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so
	 * recordMessage must run on a Looper thread. Starting from 30, ticks report 29 down to 0, and
	 * the tick after that, about 31 s in, calls onCountdownFinished.
	 */
	abstract class UnmuteCountdown extends Handler{
		// 设置初始等待时间（单位：秒）
		private int remainingSeconds = 30;

		private Runnable tickTask = new Runnable(){
			@Override
			public void run() {
				if(remainingSeconds > 0){

					//没到时间前，继续递减
					remainingSeconds --;
					//通知界面，刷新倒计时
					MuteTracker.this.notifyCountdown(remainingSeconds);
					postDelayed(tickTask, 1000);
				}else{

					//时间到，将禁言标识设为非禁言
					onCountdownFinished();
				}
			}
		};

		public UnmuteCountdown(){
			//每秒检查时间有没有到
			postDelayed(tickTask, 1000);
		}



		abstract protected void onCountdownFinished();

		final MuteTracker getOwner(){
			return MuteTracker.this;
		}
	}

	protected void notifyCountdown(int remainingSeconds){
		System.out.println("["+groupId+"]【禁言自动解禁程序运行中】当前解禁倒计时："+remainingSeconds);

		if(dataChangeListener != null){
			dataChangeListener.update(null, new int[]{2, remainingSeconds});
		}
	}

	//供倒计时任务使用的访问方法
	String getGroupId(){
		return groupId;
	}

	void setLastSendTime(long lastSendTime){
		this.lastSendTime = lastSendTime;
	}

	void setAccumulateCount(int accumulateCount){
		this.accumulateCount = accumulateCount;
	}

	void setProhibited(boolean prohibit){
		this.prohibit = prohibit;
	}

	void notifyUnmutedFromTask(){
		notifyUnmuted();
	}

	private void notifyUnmuted(){
		System.out.println("["+groupId+"]【禁言[检查]程序运行中】禁言已经解除了！");

		if(dataChangeListener != null){
			dataChangeListener.update(null, new int[]{1, -1});
		}
	}
	private void notifyMuted(){
		System.out.println("["+groupId+"]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");

		if(dataChangeListener != null){
			dataChangeListener.update(null, new int[]{0, -1});
		}
	}
}
