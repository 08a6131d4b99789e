/*
 * Integer codes for where a request takes its data from: the server only, the local cache only, or
 * the two combined in different orders.
 */
package com.quavivia.android.http.net;

/**
 * Http请求类别，如果设置为0，那么只请求WEB服务端
 */
public class HttpRequestType {
	public static final int SERVER_ONLY = 0;//只请求Server
	public static final int CACHE_TIMEOUT_AND_SERVER = 1;//检查本地是否存在缓存，如果有直接取,如果没有请求Server,如果Server失败再请求本地
	public static final int CACHE_FIRST_AND_SERVER = 2;//同时请求本地及服务器，如果本地返回正确后返回给页面
	public static final int CACHE = 3;//只请求本地缓存
	public static final int SERVER_FAIL_AND_CACHE = 4;//Server请求失败后再请求本地
}
