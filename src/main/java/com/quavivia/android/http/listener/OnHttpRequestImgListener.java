/*
 * Adds to the progress and failure callbacks an image success callback with file name and URL.
 */
package com.quavivia.android.http.listener;

import com.quavivia.android.http.net.HttpInvokeItem;

public interface OnHttpRequestImgListener extends OnHttpRequestListener {
	// 收到返回值时的回调
	public abstract void OnSuccess(HttpInvokeItem ii, boolean isCache, String FileName, String Url);
}
