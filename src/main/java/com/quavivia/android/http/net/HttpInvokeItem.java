/*
 * Holds the settings of one HTTP call and, once it has run, its reply text and parsed result. The
 * HttpRequest(HttpInvokeItem) constructor copies the settings. After a successful call,
 * HttpRequest.Start and HttpRequestAsyncTask store the reply with SetResponseBody and then call
 * DeserializeResult, which passes the reply to the protected overload and keeps what it returns
 * for GetResultObject.
 */
package com.quavivia.android.http.net;

import java.util.HashMap;

public class HttpInvokeItem
{
	private boolean mIsDebug = false;//是否是Debug
	private String mRequestUrl = "";//http 地址
	private String mMethod = "GET";//请求方法Get Post
	private String mResponseBody = "";//返回的内容
	private int mTimeout = 30 * 1000;//超时时间默认30秒
	private long mCacheTimeout = 0;//缓存时间
	private Object mResultObject = null;
	private boolean mIsHttps = false;//是否https
	private boolean mIsBodyJson = false;
	/**
	 * HttpRequest keeps this map itself, not a copy, and reads it only when the request is sent,
	 * so header changes made before sending still apply.
	 */
	private HashMap<String, String> mHeaders = new HashMap<String, String>();
	private HashMap<String, String> mRequestParams = new HashMap<>();

	public boolean GetIsBodyJson()
	{
		return mIsBodyJson;
	}

	public void SetBodyJson(boolean isBodyJson)
	{
		mIsBodyJson = isBodyJson;
	}

	public HashMap<String, String> GetRequestParams()
	{
		return mRequestParams;
	}

	public void SetRequestParams(HashMap<String, String> result)
	{
		mRequestParams = result;
	}

	public HashMap<String, String> GetHeaders()
	{
		return mHeaders;
	}

	public void SetHeaders(HashMap<String, String> result)
	{
		mHeaders = result;
	}

	public String GetMethod()
	{
		return mMethod;
	}

	public void SetMethod(String method)
	{
		mMethod = method;
	}

	public String GetUrl()
	{
		return mRequestUrl;
	}

	public void SetDebug(boolean val)
	{
		mIsDebug = val;
	}

	public boolean GetDebug()
	{
		return mIsDebug;
	}

	public void SetUrl(String url)
	{
		mRequestUrl = url;
	}

	public int GetTimeout()
	{
		return mTimeout;
	}

	public void SetTimeout(int timeout)
	{
		mTimeout = timeout;
	}

	public long GetCacheTimeout()
	{
		return mCacheTimeout;
	}

	public void SetCacheTimeout(int timeout)
	{
		mCacheTimeout = timeout;
	}

	public void SetResponseBody(String responseBody)
	{
		mResponseBody = responseBody;
	}

	public String GetResponseBody()
	{
		return mResponseBody;
	}

	final void SetResultObject(Object resultObject)
	{
		mResultObject = resultObject;
	}

	public Object GetResultObject()
	{
		return mResultObject;
	}

	public void DeserializeResult() throws Exception
	{
		// Parses whatever body was last stored; without an earlier SetResponseBody it parses the
		// empty string.
		String responseBody = GetResponseBody();
		Object resultObject = DeserializeResult(responseBody);
		SetResultObject(resultObject);
	}

	/**
	 * 反序列化Result
	 * 子类 必须重写父类的 DeserializeResult 并且添加@Override
	 * 注意：此方法有可能是在后台线程执行, 此时 禁止对UI修改!!!
	 */
	protected Object DeserializeResult(String responseBody) throws Exception
	{
		// The base version returns null, so GetResultObject stays null unless a subclass parses
		// the body.
		return null;
	}

	public boolean GetIsHttps()
	{
		return mIsHttps;
	}

	public void SetHttps(boolean isHttps)
	{
		mIsHttps = isHttps;
	}
}
