/*
 * Creates a file download task whose request is an HttpStream flagged as a file with gzip turned
 * off. Its chainable setters write straight into that request before the task runs.
 */
package com.quavivia.android.http.net;

import com.alvotor.ui.MaskImageView;

/**
 * Http文件流异步框架
 */
public class HttpStreamAsyncTask extends HttpRequestAsyncTask {
	
	//Get 方式异步任务
	public HttpStreamAsyncTask(String requestUrl) {
		super();
		mHttpRequest = new HttpStream(requestUrl);
		mHttpRequest.mIsHttps = requestUrl.startsWith("https://");
		if(requestUrl.indexOf("://")<0) {
			mHttpRequest.mRequestUrl = 
				(mHttpRequest.mIsHttps?"https://":"http://")+mHttpRequest.mRequestUrl;
		}
		mHttpRequest.isFile = true;
		// Gzip is off by default for files, and SetOpenGzip can turn it back on.
		mHttpRequest.isOpenGzip = false;
	}
	
	//根据HttpInvokeItem创建异步任务
	public HttpStreamAsyncTask(HttpInvokeItem httpInvokeItem) {
		super();
		// This constructor applies no scheme check to the item's URL.
		mHttpRequest = new HttpStream(httpInvokeItem);
		mHttpRequest.isFile = true;
		mHttpRequest.isOpenGzip = false;
	}
	
	public HttpStreamAsyncTask(String requestUrl,String cacheKey,MaskImageView imageView,boolean isRefreshCache) {
		super();
		mHttpRequest = new HttpStream(requestUrl,cacheKey,imageView,isRefreshCache);
		mHttpRequest.isFile = true;
		mHttpRequest.isOpenGzip = false;
	}
	
    public HttpStreamAsyncTask SetRequestType(int requestType) {
    	// Expects one of the HttpRequestType codes and passes it through the request's own setter.
    	mHttpRequest.SetRequestType(requestType);
    	return this;
    }
    
    public HttpStreamAsyncTask SetOpenGzip(boolean openGZip){
    	mHttpRequest.isOpenGzip = openGZip;
    	return this;
    }
    
    public HttpStreamAsyncTask SetShowProgress(boolean isShowProgress){
    	mHttpRequest.isShowProgress = isShowProgress;
    	return this;
    }
    
    public HttpStreamAsyncTask SetCacheTimeout(long cacheTimeout){
    	mHttpRequest.mCacheTimeout = cacheTimeout;
    	return this;
    }
    
    public HttpStreamAsyncTask SetSavePath(String savePath){
    	mHttpRequest.SetSavePath(savePath);
    	return this;
    }
}
