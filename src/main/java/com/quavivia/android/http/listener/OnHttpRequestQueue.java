/*
 * Two completion callbacks, overloaded for an Object or a String result.
 */
package com.quavivia.android.http.listener;

public interface OnHttpRequestQueue {
	// 收到返回值时的回调
	public abstract void OnComplete(Object result);
	
	public abstract void OnComplete(String result);
}
