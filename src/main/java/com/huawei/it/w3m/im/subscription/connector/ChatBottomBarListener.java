/*
 * Callbacks from the chat input bar for touches, sending text with a content type, and
 * attachments.
 */
package com.huawei.it.w3m.im.subscription.connector;

/**
 * <p> 功能描述:UI传递给业务，底部操作框接口</p> 
 */

public interface ChatBottomBarListener {
	public void onViewTouched();

	public void sendMessage(String message, String destContentType);

	public void onAttachment(int id);
}
