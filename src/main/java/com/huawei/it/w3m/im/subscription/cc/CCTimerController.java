/*
 * Base for the call-center phase timers. It keeps five public timeouts in seconds, with defaults
 * of 180 for the skill request and both queue stages, and 360 and 240 for the two conversation
 * stages. Subclasses can overwrite these from the pub-sub entity by calling getTimeFromPubsub. It
 * declares init, start, cancel and destroy for a one-shot alarm delivered through Callback.
 */
package com.huawei.it.w3m.im.subscription.cc;

import android.text.TextUtils;

import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;

public abstract class CCTimerController {
	private static final int TIMEOUT_REQUESTSKILL = 180;
    private static final int TIMEOUT_QUEUEUP1 = 180;
    private static final int TIMEOUT_QUEUEUP2 = 180;
    private static final int TIMEOUT_CONVERSATION1 = 360;
    private static final int TIMEOUT_CONVERSATION2 = 240;
    public int timeoutForRequestSkill = TIMEOUT_REQUESTSKILL;
    public int timeoutForQueueup1 = TIMEOUT_QUEUEUP1;
    public int timeoutForQueueup2 = TIMEOUT_QUEUEUP2;
    public int timeoutForConversation1 = TIMEOUT_CONVERSATION1;
    public int timeoutForConversation2 = TIMEOUT_CONVERSATION2;


    /**
     * Empty fields keep their defaults. Parsing stops at the first non-numeric field, so earlier
     * values stay applied and later ones keep their defaults. For example, if timeOut1ForWaiting
     * is "abc", the skill timeout is parsed while the remaining four stay at 180, 180, 360 and
     * 240.
     */
    protected void getTimeFromPubsub(PubsubEntity pubsub){
		try {
			if (!TextUtils.isEmpty(pubsub.timeOutAfterGetNames)) {
				timeoutForRequestSkill = Integer.parseInt(pubsub.timeOutAfterGetNames);
			}
			if (!TextUtils.isEmpty(pubsub.timeOut1ForWaiting)) {
				timeoutForQueueup1 = Integer.parseInt(pubsub.timeOut1ForWaiting);
			}
			if (!TextUtils.isEmpty(pubsub.timeOut2ForWaiting)) {
				timeoutForQueueup2 = Integer.parseInt(pubsub.timeOut2ForWaiting);
			}
			if (!TextUtils.isEmpty(pubsub.timeOut1ForChat)) {
				timeoutForConversation1 = Integer.parseInt(pubsub.timeOut1ForChat);
			}
			if (!TextUtils.isEmpty(pubsub.timeOut2ForChat)) {
				timeoutForConversation2 = Integer.parseInt(pubsub.timeOut2ForChat);
			}
		} catch (NumberFormatException e) {
			
		}
	}
	/**
	 * Called once when a started timer expires without being cancelled; CCScheduleController
	 * invokes it on its pool thread.
	 */
	public interface Callback {
		public void alarmExecute();
	}

	/**
	 * 初始化定时器
	 * @param pubsub 
	 */
	public abstract void init(PubsubEntity pubsub);

	/**
	 * destroy the timer context, set to null
	 */
	public abstract void destroy();

	/**
	 * start or update timer counter, start a timer that runs the callback after a specify delay
	 * @param timeout delay seconds
	 * @param callback
	 */
	public abstract void start(long timeout, Callback callback);

	/**
	 * 取消定时器(定时器中止，并置为null)
	 * cancel timer，cancel the thread
	 */
	public abstract void cancel();

}
