/*
 * Reads a text response as UTF-8 and caches it, as the text variant of HttpRequest. GetCacheData
 * returns the cached text for the URL and counts a cache hit only when that text is non-empty.
 * GetResponseData joins the response lines into one string, then writes it to mSavePath if that is
 * set, and otherwise to the URL-keyed cache along with a load time.
 */
package com.quavivia.android.http.net;

import android.text.TextUtils;
import android.util.Log;

import com.quavivia.android.http.cache.HttpTextCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class HttpText extends HttpRequest {

	public HttpText(String requestUrl) {
		super(requestUrl);
		mCacheFileExt = ".txt";
	}
	
	public HttpText(HttpInvokeItem httpInvokeItem) {
		super(httpInvokeItem);
		mCacheFileExt = ".txt";
	}
	
	/**
	 * 根据链接地址生成取本地缓存数据
	 * @param cacheTimeout 缓存有效时间，超出后取服务器上的
	 */
	@Override
	public Object GetCacheData(long cacheTimeout){
		// A null or empty result leaves mIsCache and IS_CACHE_OK unchanged and is returned as it
		// is.
		String responseStr = HttpTextCache.getInstance().Get(mRequestUrl, cacheTimeout);
		if(!TextUtils.isEmpty(responseStr)){
			mIsCache = true;
			IS_CACHE_OK = true;
		}
		return responseStr;
	}
	
	/**
	 * 获取服务端返回的数据
	 */
	@Override
	public Object GetResponseData() {
		String line = "";
		String responseStr = "";
		try {
			bufReaderResponse = new BufferedReader(new InputStreamReader(inStrmResponse,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Release();
			return e.getMessage();
		}

		try {
			while((line = bufReaderResponse.readLine())!=null){
				// readLine drops line breaks, so a body of "a\nb" becomes "ab".
				responseStr += line;//根据需要选择保留或者删除换行符
			}
		} catch (IOException e) {
			e.printStackTrace();
			Release();
			return e.getMessage();
		}
		
		// An empty body counts as a failure: the fixed message is returned and IS_OK is not set.
		if(TextUtils.isEmpty(responseStr)){
			Release();
			return "返回数据为空";
		}
		
		Release();
		IS_OK = true;
		// Only the URL-keyed branch records a load time, and the mSavePath branch does not.
		if(!TextUtils.isEmpty(mSavePath)){
			HttpTextCache.getInstance().Write(new File(mSavePath), responseStr);
		}else{
			HttpTextCache.getInstance().Write(mRequestUrl, responseStr);
			HttpTextCache.getInstance().WriteLoadTime(mRequestUrl);
		}
		
		if(mIsDebug){
			Log.i(TAG, responseStr);
		}
		return responseStr;
	}
}
