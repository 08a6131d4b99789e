package com.quavivia.android.http.listener;

/**
 * OnProgress reports a download's (count, total); OnFail says whether the failure came from
 * the cache.
 */
public interface OnHttpRequestListener {
	// 走几次回调几次接口,走完就为失败
	public abstract void OnProgress(long count, long total);

	// 当失败时回调此函数
	public abstract void OnFail(boolean isCache, String Reason);
}
