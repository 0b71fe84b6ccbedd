/*
 * Callback invoked with the JSON action of a clicked bottom menu item.
 */
package com.huawei.it.w3m.im.subscription.connector;

import org.json.JSONObject;

/**
 * <p> 功能描述:底部菜单栏点击事件的接口，供菜单栏点击之后调用</p> 
 */

public interface BottomMenuBarListener {
	public void menuClickCommond(JSONObject actionJson);
}
