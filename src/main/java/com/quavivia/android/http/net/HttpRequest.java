/*
 * Builds one HTTP GET or POST with Apache HttpClient, sends it and opens the reply stream for a
 * subclass to read. SetRequestParams reads mMethod and mHttpInvokeItem at the moment it is called,
 * so both must be set before it runs. GetServerData clears the success flags, sends the request
 * through GetHttpResponse and CreateHttpClient, checks the status, opens the stream and unzips it
 * if needed, then returns whatever the GetResponseData hook returns. That hook and GetCacheData
 * return null here, and IS_OK is never set true in this class, so a subclass that reads the reply
 * must set it.
 */
package com.quavivia.android.http.net;

import android.util.Log;

import com.alvotor.ui.MaskImageView;
import com.quavivia.android.http.cache.HttpStreamCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest
{
	public String TAG = "HttpRequest";
	public final String HTTPMETHOD_GET = "GET";//GET 请求
	public final String HTTPMETHOD_POST = "POST";//POST请求
	public String mCacheFileExt = "";//缓存的附加字符串,相同的url 不同data数据的时候
	/**
	 * Bytes of a partial download already on disk; GetServerData sets this from the cached file
	 * size, and it becomes the start of the Range header.
	 */
	protected long mDownloadedBytes = 0;//已经下载的文件大小/字节
	/**
	 * Expected full size: the reply's content length plus the bytes already held. For example,
	 * 1000 bytes on disk and a 206 reply of 500 bytes give 1500.
	 */
	protected long mTotalBytes = 0;//文件总大小/字节
	protected boolean isFile = false;
	protected boolean isImage = false;
	protected MaskImageView mImageView;
	protected String mCacheKey;//图片缓存key
	protected String mSavePath;
	protected boolean mIsCache = false;//是否请求缓存
	protected boolean mIsDebug = false;//是否输出调试信息
	protected boolean isRefreshCache = false;//是否刷新缓存
	protected List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	public int mConnectTimeout = 30 * 1000;//超时时间
	public long mCacheTimeout = 0;//缓存时间
	/**
	 * Holds a HttpRequestType constant that HttpRequestAsyncTask switches on; that task forces
	 * SERVER_ONLY for any method other than GET.
	 */
	public int mRequestType = 0;//请求的类型 0 1 2 3 4
	protected String mRequestUrl = "";//http 地址
	protected String mMethod = HTTPMETHOD_GET;//请求方法Get Post
	protected String mRequestBody = "";//请求的Body
	protected boolean mIsHttps = false;//是否https

	/**
	 * GetServerData resets this to false, and Start and HttpRequestAsyncTask treat it as the
	 * server call having succeeded.
	 */
	protected boolean IS_OK = false;//是否正常，需要请求服务器 GetServerData
	protected boolean IS_CACHE_OK = false;//是否成功读取缓存数据

	protected boolean isOpenGzip = true;//是否开启gzip
	protected boolean isShowProgress = false;
	protected HttpRequestAsyncTask mAsyncTask;//报告下载进度的任务

	protected HashMap<String, String> mHeaders = new HashMap<String, String>();
	protected HashMap<String, String> mRequestParams = new HashMap<>();

	/**
	 * Reply stream opened by GetServerData, possibly wrapped for gzip; GetResponseData reads it
	 * and Release closes it.
	 */
	protected InputStream inStrmResponse = null;
	protected BufferedReader bufReaderResponse = null;
	protected long mContentLength = 0;

	protected HttpUriRequest mUriRequest = null;

	/**
	 * Set only by the HttpInvokeItem constructor. When present, its JSON flag picks the POST body
	 * format, and Start stores the reply into it.
	 */
	public HttpInvokeItem mHttpInvokeItem;

	public HttpRequest(String url)
	{
		this.mRequestUrl = url;
	}

	public HttpRequest(HttpInvokeItem httpInvokeItem)
	{
		mHttpInvokeItem = httpInvokeItem;
		mRequestUrl = httpInvokeItem.GetUrl();
		mIsHttps = httpInvokeItem.GetIsHttps();
		mCacheTimeout = httpInvokeItem.GetCacheTimeout();
		mConnectTimeout = httpInvokeItem.GetTimeout();
		mHeaders = httpInvokeItem.GetHeaders();
		mMethod = httpInvokeItem.GetMethod();
		mIsDebug = httpInvokeItem.GetDebug();

		// Runs after mMethod and mHttpInvokeItem are set, because SetRequestParams reads both to
		// choose between a query string, form text and JSON.
		SetRequestParams(httpInvokeItem.GetRequestParams());
	}

	/**
	 * 显示图片专用
	 * @param url
	 * @param cacheKey
	 * @param imgView
	 * @param refreshCache
	 */
	public HttpRequest(String url, String cacheKey, MaskImageView imgView, boolean refreshCache)
	{
		this.mRequestUrl = url;
		this.mImageView = imgView;
		// isImage makes HttpRequestAsyncTask decode the result into a bitmap and report mImageView
		// to the queue.
		this.isImage = true;
		this.isRefreshCache = refreshCache;
		this.mCacheKey = cacheKey;
	}

	/**
	 * 设置头部信息
	 * @param result
	 * @return
	 */
	public HttpRequest SetHeaders(HashMap<String, String> result)
	{
		mHeaders = result;
		return this;
	}

	/**
	 * 开启debug
	 * @return
	 */
	public HttpRequest Debug()
	{
		this.mIsDebug = true;
		return this;
	}

	/**
	 * 设置下载文件的保存路径
	 * @param val
	 * @return
	 */
	public HttpRequest SetSavePath(String val)
	{
		mSavePath = val;
		return this;
	}

	/**
	 * 修改请求方式
	 * @param val GET or POST
	 * @return
	 */
	public HttpRequest SetMethod(String val)
	{
		// Call this before SetRequestParams, because the query string or body is built from the
		// method in force at that moment.
		mMethod = val;
		return this;
	}

	/**
	 * 修改请求地址
	 * @param val
	 */
	public void SetRequestUrl(String val)
	{
		mRequestUrl = val;
	}

	/**
	 * 获取请求地址
	 * @return
	 */
	public String GetRequestUrl()
	{
		return mRequestUrl;
	}

	/**
	 * 设置请求参数
	 * @param pair
	 * @return
	 */
	public HttpRequest SetRequestParams(HashMap<String, String> pair)
	{
		// A null map is stored as null and nothing is built, so the URL and body stay as they
		// were.
		mRequestParams = pair;
		if (mRequestParams != null)
		{
			StringBuilder builder = new StringBuilder();
			Iterator<String> itr = mRequestParams.keySet().iterator();
			String key;
			while (itr.hasNext())
			{
				key = itr.next();
				// Entries with a null key or value are left out of this encoded text, though the
				// JSON body below and the POST form in GetHttpResponse iterate every key.
				if (key != null && mRequestParams.get(key) != null)
				{
					// Every pair starts with "&", and substring(1) later drops the first one:
					// {a=1, b=x&y} gives "&a=1&b=x%26y", then "a=1&b=x%26y". HashMap iteration
					// decides the order of the pairs.
					builder.append("&");
					builder.append(key);
					builder.append("=");
					try
					{
						//必须！！！把特殊字符转换成url格式例如 & 变成 %26
						builder.append(URLEncoder.encode(mRequestParams.get(key), "UTF-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
			}

			if (mMethod.equals(HTTPMETHOD_GET))
			{
				// Example with params x=1: "a" becomes "a?x=1", "a?b=2" becomes "a?b=2&x=1", and "a?"
				// becomes "a?x=1".
				int index = mRequestUrl.indexOf("?");
				// Each call appends to the current mRequestUrl, so call this once per request.
				if (index == -1)
				{
					mRequestUrl += "?" + (builder.length() > 0 ? builder.toString().substring(1) : "");
				}
				else if (index == mRequestUrl.length() - 1)
				{
					if (builder.length() > 0)
					{
						mRequestUrl += builder.toString().substring(1);
					}
				}
				else
				{
					mRequestUrl += builder.toString();
				}
			}
			else
			{
				if (mHttpInvokeItem != null && mHttpInvokeItem.GetIsBodyJson())
				{
					JSONObject jo = new JSONObject();
					for (String k : mRequestParams.keySet())
					{
						try
						{
							jo.put(k, pair.get(k));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					mRequestBody = jo.toString();
				}
				else
				{
					// Plain form text kept in mRequestBody. GetHttpResponse encodes the form again
					// from the map, so in this class this text only appears in the status-error
					// message.
					mRequestBody = builder.length() > 0 ? builder.toString().substring(1) : "";
				}
			}
		}
		return this;
	}

	/**
	 * 设置请求类型
	 * @param val
	 * @return
	 */
	public HttpRequest SetRequestType(int val)
	{
		mRequestType = val;
		return this;
	}

	/**
	 * 设置开启or关闭gzip
	 * @param val
	 * @return
	 */
	public HttpRequest SetOpenGzip(boolean val)
	{
		isOpenGzip = val;
		return this;
	}

	/**
	 * 设置 是否显示进度
	 * @param val
	 * @return
	 */
	public HttpRequest SetShowProgress(boolean val)
	{
		isShowProgress = val;
		return this;
	}

	/**
	 * 设置缓存的时间
	 * @param val
	 * @return
	 */
	public HttpRequest SetCacheTimeout(int val)
	{
		mCacheTimeout = val;
		return this;
	}

	/**
	 * 获取缓存数据
	 * 注意：默认不开启缓存，如果要开启 可以重写此方法 然后 return CacheString;
	 * 一般 GET 需要缓存， 而POST则不需要缓存
	 * @param val 如果缓存的时间
	 * @return
	 */
	public Object GetCacheData(long val)
	{
		return null;
	}

	/**
	 * 释放请求
	 * 取消请求的时候，需要调用此方法
	 */
	public void Release()
	{
		// Reader and stream are closed in separate try blocks, so a failure on one still lets the
		// other close.
		try
		{
			if (bufReaderResponse != null)
			{
				bufReaderResponse.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			if (inStrmResponse != null)
			{
				inStrmResponse.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 终止正在请求的Http请求
	 */
	public void Stop()
	{
		// Before GetHttpResponse has built a request, mUriRequest is null; the exception is caught
		// and Release is skipped.
		try
		{
			mUriRequest.abort();
			Release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * GetServerData 内部调用
	 * @return
	 */
	public Object GetResponseData()
	{
		return null;
	}

	/**
	 * 重新生成一个请求
	 * @return
	 */
	public DefaultHttpClient CreateHttpClient(boolean isHttps)
	{
		HttpParams httpParameters = new BasicHttpParams();
		// Only the connect timeout is set here; the read timeout stays at the library default.
		HttpConnectionParams.setConnectionTimeout(httpParameters, mConnectTimeout);
		//定制客户端不延迟直接发送数据 IP包
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		//具体查看
		// org.apache.http.impl.client
		// org.apache.http.impl.client 里面涉及了很多类
		DefaultHttpClient httpClient;
		if (isHttps)
		{
			// hv is set on this client's socket factory and also as the process-wide default for
			// HttpsURLConnection.
			final X509HostnameVerifier hv = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(hv);
			// The registry holds only https on port 443, so mIsHttps has to match the URL's
			// scheme.
			registry.register(new Scheme("https", socketFactory, 443));

			//org.apache.http.impl.conn
			SingleClientConnManager mgr = new SingleClientConnManager(httpParameters, registry);
			httpClient = new DefaultHttpClient(mgr, httpParameters);

			//Set the default host name verifier
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		}
		else
		{
			httpClient = new DefaultHttpClient(httpParameters);
		}
		HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
		//请求失败后最多重试5次
		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler()
		{

			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
			{
				// Do not retry if over max retry count
				if (executionCount >= 5)
				{
					return false;
				}
				if (exception instanceof NoHttpResponseException)
				{
					return true;
				}
				if (exception instanceof ClientProtocolException)
				{
					return true;
				}
				return false;
			}
		};
		// executionCount is 1 after the first failed attempt, so failures 1 to 4 with no response
		// or a protocol error are retried and the fifth is not, for at most five attempts. Any
		// other IOException, such as a timeout, fails at once.
		httpClient.setHttpRequestRetryHandler(retryHandler);
		return httpClient;
	}

	/**
	 * 生成并执行Http请求
	 * org.apache.http.impl.client
	 */
	public HttpResponse GetHttpResponse()
	{
		if (mIsDebug)
		{
			Log.i(TAG, mRequestUrl);
		}

		if (mMethod.equals(HTTPMETHOD_POST))
		{
			HttpPost postRequest = new HttpPost(mRequestUrl);
			//添加参数
			try
			{
				// A null map, which SetRequestParams accepts, sends an empty form.
				Iterator<String> itr = mRequestParams == null ? new ArrayList<String>().iterator() : mRequestParams.keySet().iterator();
				String key;
				while (itr.hasNext())
				{
					key = itr.next();

					pairs.add(new BasicNameValuePair(key, mRequestParams.get(key)));

					if (mIsDebug)
					{
						Log.i(TAG, key + " = " + mRequestParams.get(key));
					}
				}
				// The JSON body is used only when an HttpInvokeItem asked for it; otherwise the
				// map goes out as a UTF-8 form.
				if (mHttpInvokeItem != null && mHttpInvokeItem.GetIsBodyJson())
				{
					// SetRequestParams has built the JSON into mRequestBody.
					StringEntity jsonEntity = new StringEntity(mRequestBody, "UTF-8");
					jsonEntity.setContentType("application/json; charset=UTF-8");
					postRequest.setEntity(jsonEntity);
				}
				else
				{
					postRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return null;
			}
			mUriRequest = postRequest;
		}
		else
		{
			mUriRequest = new HttpGet(mRequestUrl);
		}
		//来自服务器的指示，Accept-Encoding:gzip, deflate。服务器控制不压缩的范围，通过在首部字段Accept-Encoding中指定gzip值来告知客户端：服务器支持内容编码。
		//gzip：由文件压缩程序压缩而来。
		//deflate：组合使用zlib格式以及由deflate压缩算法编译而成。
		//identity: 不执行压缩或者不会变化的默认编码格式。
		if (isOpenGzip)
		{
			mUriRequest.addHeader("Accept-Encoding", "gzip");
		}
		else
		{
			mUriRequest.addHeader("Accept-Encoding", "identity");
		}
		//Accept:q=0.9,*/*，客户端在请求服务器时，会把它能处理的内容类型用这个首部字段（Accept）通知服务器。如果服务器端无法处理，则显示一些无法显示的内容，因此有了一个权重的概念。
		mUriRequest.setHeader("Accept", "q=0.9,*/*");
		mUriRequest.setHeader("User-Agent", "Mozilla/5.0 Android ExampleApp");

		//断点下载
		if (isFile && isShowProgress && mTotalBytes > 0 && mDownloadedBytes < mTotalBytes)
		{
			// "Range: bytes=1000-" asks for everything from byte 1000 on. mTotalBytes comes from
			// an earlier GetServerData on this object, so a first call sends no Range.
			mUriRequest.addHeader("Range", "bytes=" + mDownloadedBytes + "-");
		}

		// Caller headers are added after the defaults with addHeader, so a caller's
		// Accept-Encoding or Accept is sent as a second header instead of replacing the one set
		// above.
		if (mHeaders != null)
		{
			for (String key : mHeaders.keySet())
			{
				mUriRequest.addHeader(key, mHeaders.get(key));
			}
		}

		// 获取请求
		DefaultHttpClient httpClient = CreateHttpClient(mIsHttps);
		HttpResponse httpResponse = null;
		try
		{
			httpResponse = httpClient.execute(mUriRequest);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return httpResponse;
	}

	/**
	 * 获取服务器数据
	 * @return
	 */
	public Object GetServerData()
	{
		String result = "";
		int statusCode = 0;
		// Both flags start false on every call, so a success from an earlier run on this object
		// does not carry over.
		IS_OK = false;
		mIsCache = false;

		if (isFile && isShowProgress)
		{
			File file = HttpStreamCache.getInstance().GetFile(mRequestUrl);
			// The bytes already stored for this URL become the resume offset that GetHttpResponse
			// puts in the Range header.
			mDownloadedBytes = file.length();
		}

		HttpResponse httpResponse = GetHttpResponse();

		if (httpResponse == null)
		{
			// Fixed message for no response; IS_OK stays false, so callers report it as a failure.
			return "网络异常，请检查网络";
		}

		statusCode = httpResponse.getStatusLine().getStatusCode();
		// A partial reply is accepted for the ranged resume request. Any other non-200 code returns a
		// description string with IS_OK still false.
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT)
		{
			result = "Status Code: " + statusCode + ", Url: " + mRequestUrl + ", Method:" + mMethod + ", Request Body: " + mRequestBody;
			return result;
		}

		// A full reply replaces what is on disk rather than being appended after it.
		if (statusCode == HttpStatus.SC_OK)
		{
			mDownloadedBytes = 0;
		}

		HttpEntity httpEntityResponse = httpResponse.getEntity();

		mContentLength = httpEntityResponse.getContentLength();
		// getContentLength is negative when the length is unknown, so mTotalBytes is then smaller
		// than mDownloadedBytes.
		mTotalBytes = mContentLength + mDownloadedBytes;

		try
		{
			inStrmResponse = httpEntityResponse.getContent();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Release closes whatever was opened before the failure, and the exception message is
			// returned as the failure text.
			Release();
			return e.getMessage();
		}

		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		//content_encoding返回了一个有点儿歧义的属性,这个属性的名字代表这段数据拥有额外的编码,而事实上它,
		//却记录了什么样的解码能够记录还原这部分内容的原本格式。
		//比如“Content-Encoding: gzip” ,代表这段内容使用了gzip的编码格式。
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
		{
			try
			{
				// Building the GZIPInputStream reads the gzip header, so a reply labelled gzip
				// that is not gzip fails here.
				inStrmResponse = new GZIPInputStream(inStrmResponse);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Release();
				return e.getMessage();
			}
		}

		return GetResponseData();
	}

	/**
	 * 开始请求
	 */
	public void Start()
	{
		Object result = GetServerData();
		// Runs on the calling thread. Only a server result (mIsCache false) with IS_OK set is
		// stored and parsed; a parse error is printed and leaves the item's earlier result object
		// in place.
		if (!mIsCache && IS_OK && mHttpInvokeItem != null)
		{
			try
			{
				mHttpInvokeItem.SetResponseBody((String)result);
				mHttpInvokeItem.DeserializeResult();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
