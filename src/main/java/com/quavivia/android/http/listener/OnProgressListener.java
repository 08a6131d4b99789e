/*
 * Callbacks for a view loaded successfully, progress as current and total, and failure.
 */
package com.quavivia.android.http.listener;

import android.view.View;

public interface OnProgressListener {

	// 加载成功
	public abstract void OnSuccess(View view);

	// 进度条回调
	public abstract void OnProgress(long Current, long total);

	// 加载失败
	public abstract void OnFail(String Reason);
}
