/*
 * Adds a text success callback with the invoke item, cache flag and response text.
 */
package com.quavivia.android.http.listener;

import com.quavivia.android.http.net.HttpInvokeItem;

public interface OnHttpRequestTextListener extends OnHttpRequestListener {
	// 收到返回值时的回调
	public abstract void OnSuccess(HttpInvokeItem ii, boolean isCache, String Response);
}
