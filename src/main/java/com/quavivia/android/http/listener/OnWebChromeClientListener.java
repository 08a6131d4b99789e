/*
 * Callbacks for web view events: an intent for choosing a file, load progress, page finished, load
 * error and a received page title.
 */
package com.quavivia.android.http.listener;

import android.content.Intent;
import android.webkit.WebView;

public interface OnWebChromeClientListener {
	public abstract void OnOpenFileChooser(Intent i);

	public abstract void OnProgressChanged(WebView view, int newProgress);

	public abstract void OnPageFinished(WebView view, String url);

	public abstract void OnReceivedError(WebView view, int errorCode, String description, String failingUrl);

	public abstract void OnReceivedTitle(WebView view, String title);
}
