/*
 * Single no-argument change callback; onChanged carries no detail of what changed.
 */
package com.huawei.it.w3m.im.commom.db.core;

public interface IMDbObserver
{
	void onChanged();
}
