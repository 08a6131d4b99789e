/*
 * Integer result codes for HTTP invocations: zero means success, and every other constant is an
 * error code.
 */
package com.quavivia.android.http;

public class HttpInvokeResultCode {
	/**
	 *请求正常，后面为数字的的为错误编码
	 */
	public static final int RESULT_OK = 0;
	/**
	 * 参数为空
	 */
	public static final int PARAMETER_NULL = 1000;
	/**
	 * 非法请求
	 */
	public static final int ILLEGAL_REQUEST = 1001;
	/**
	 * 群已经被删除
	 */
	public static final int GROUP_DELETED = 1400;
	/**
	 * 群已经加入
	 */
	public static final int IN_THE_GORUP = 1412;
	
	
}
