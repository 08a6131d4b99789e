package com.quavivia.android.http.listener;

/**
 * Both callbacks name the file, so one listener can serve several uploads.
 */
public interface OnUploadFileListener {
	// 收到返回值时的回调
	// String Response 返回的应答服务器的文本
	public abstract void OnSuccess(String file, String Response);

	// 失败
	public abstract void OnFail(String file, String Reason);
}
