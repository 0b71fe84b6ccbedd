/*
 * Callbacks for the actions of a chat message's more-actions menu: copy, hide, collect, forward,
 * resend and delete; every method except doTransmit receives the id, content or entity it acts on.
 */
package com.huawei.it.w3m.im.subscription.connector;

import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;

/**
* <p> 标题：PubsubMenuDialogAction</p>  
* <p> 描述：TODO(点击聊天菜单更多功能提供回调方法)</p> 
*/ 

public interface IMenuDialogAction {
	public void doCopy(String copyContent);

	public void doGoneView(String msgId);

	public void doCollection(PubsubMessageEntity messageEntity,  int psotion);

	public void doTransmit();

	public void reSendMessage(String msgId,int type);

	public void doDelete(PubsubMessageEntity msgEntity);
}
