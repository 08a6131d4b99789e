/*
 * Creates a text request task backed by HttpText, with chainable setters that write straight into
 * the request. Unlike the stream task, it leaves isFile and isOpenGzip untouched.
 */
package com.quavivia.android.http.net;

/**
 * Http文本流异步框架
 */
public class HttpTextAsyncTask extends HttpRequestAsyncTask {
	
	//Get 方式异步任务
	public HttpTextAsyncTask(String requestUrl) {
		super();
		mHttpRequest = new HttpText(requestUrl);
		mHttpRequest.mIsHttps = requestUrl.startsWith("https://");
		if(requestUrl.indexOf("://")<0) {
			mHttpRequest.mRequestUrl = 
				(mHttpRequest.mIsHttps?"https://":"http://")+mHttpRequest.mRequestUrl;
		}
	}
	
	//根据HttpInvokeItem创建异步任务
	public HttpTextAsyncTask(HttpInvokeItem httpInvokeItem) {
		super();
		mHttpRequest = new HttpText(httpInvokeItem);
	}
	
    public HttpTextAsyncTask SetRequestType(int requestType) {
    	// Written straight into the field and expects an HttpRequestType code.
    	mHttpRequest.mRequestType = requestType;
    	return this;
    }
    
    public HttpTextAsyncTask SetOpenGzip(boolean openGZip){
    	mHttpRequest.isOpenGzip = openGZip;
    	return this;
    }
    
    public HttpTextAsyncTask SetShowProgress(boolean isShowProgress){
    	mHttpRequest.isShowProgress = isShowProgress;
    	return this;
    }
    
    public HttpTextAsyncTask SetCacheTimeout(int cacheTimeout){
    	mHttpRequest.mCacheTimeout = cacheTimeout;
    	return this;
    }
    
    public HttpTextAsyncTask SetSavePath(String savePath){
    	mHttpRequest.SetSavePath(savePath);
    	return this;
    }
}
