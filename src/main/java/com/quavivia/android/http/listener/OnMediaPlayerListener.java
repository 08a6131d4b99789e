/*
 * Callbacks for playback end, position and size reports, and failure with a reason.
 */
package com.quavivia.android.http.listener;

public interface OnMediaPlayerListener {

	// 完成播
	public abstract void onPlayComplete();

	// 拖动
	public abstract void onSeekComplete(int position, int max, int width, int height);

	public abstract void onFail(String reason);
}
