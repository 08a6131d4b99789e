/*
 * One callback that hands the implementer a count as a long.
 */
package com.quavivia.android.http.listener;

public interface OnExecutorServicePoolListener {
	// 当前池的数量
	public abstract void OnResult(long count);
}
