/*
 * Callbacks for recording start, hitting the duration or file size limit, and failure with a
 * reason text.
 */
package com.quavivia.android.http.listener;

public interface OnMediaRecoderListener {

	// 开始录制
	public abstract void onStart();

	// 超过最大时长
	public abstract void onOverDuration(int maxDuration);

	// 超过文件的最大限制
	public abstract void onOverMaxFileSize(int maxFileSizeBytes);
	
	public abstract void onFail(String reason);
}
