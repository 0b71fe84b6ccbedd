/*
 * Decides once, in the constructor, whether a pub-sub chat belongs to the shared CCEngine: it does
 * if the engine has no bound pub-sub or is bound to the same pubsubId. For such a chat, menu
 * clicks, received and sent messages and photo sends are handed to the engine's current ccState.
 * For any other chat, most calls return false so the caller proceeds normally, while CC and CM
 * menu commands are blocked with a toast. A true return always means the event was consumed.
 */
package com.huawei.it.w3m.im.subscription.cc;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;

import org.json.JSONObject;

public class CCInterceptor {
	private final CCEngine engine;
	private final PubsubEntity pubsub;
	private boolean intercept = false;
	/**
	 * pub must be non-null whenever the engine already has a pub-sub, because its pubsubId is
	 * compared.
	 */
	public CCInterceptor(PubsubEntity pub) {
		engine = CCEngine.getInstance();
		pubsub = pub;
		if(engine.pubsub == null) {
			intercept = true;
		} else if(engine.pubsub.pubsubId.equals(pubsub.pubsubId)) {
			intercept = true;
		}
	}
	
	/**
	 * 点击菜单<br /> command message
	 * @return 是否拦截
	 */
	public boolean menuClickCommond(JSONObject command) {
		if(intercept) {
			return engine.ccState.sendMenuCommand(pubsub, command);
		}
		// While another chat holds the engine, menu types "CC", "CC_PERSION" and "CM" are refused
		// with a toast and reported as handled; any other type returns false.
		String type = command.optString("type");
		boolean ccFlag = "CC".equals(type)||"CC_PERSION".equals(type);
		
		boolean cmFlag = "CM".equals(type);
		if(ccFlag || cmFlag) {
			CCHandler.createToast(R.string.pub_call_cc_during_chat).show();
			return true;
		}
		
		return false;
	}
	
	/**
	 * 接收到消息时调用<br /> recieve message
	 * @return 是否拦截
	 */
	public boolean receiveMessage(MsgEntity message) {
	    // Logs before the intercept check, so messages for every chat are logged.
	    engine.log("----receive------- " + engine.ccState.getClass().getSimpleName() + " --  : " + message.msgContent);
		if(intercept) {
			return engine.ccState.receiveMessage(pubsub, message);
		}
		return false;
	}
	
	/**
	 * 传进来的消息需要提交服务器<br /> send message
	 * @param message
	 * @return 是否拦截
	 */
	public boolean sendMessage(MsgEntity message, String defateContent) {
		if(intercept)
			return engine.ccState.sendMessage(message, defateContent);
		return false;
	}

	/**
	 * 发送图片之前调用，CC状态下不允许发送图片
	 * @return 是否取消发送图片
	 */
	public boolean preSendPhoto() {
		if(intercept)
			return engine.ccState.preSendPhoto();
		return false;
	}
	
	/**
	 * 发送图片<br /> send photo message
	 */
	public boolean sendPhoto(MsgEntity photo) {
		if(intercept)
			return engine.ccState.sendPhoto(photo);
		return false;
	}
}
