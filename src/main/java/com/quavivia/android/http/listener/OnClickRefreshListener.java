/*
 * One no-argument callback that implementers handle to do a refresh.
 */
package com.quavivia.android.http.listener;

public interface OnClickRefreshListener {
	// 收到返回值时的回调
	public abstract void OnClickRefresh();
}
