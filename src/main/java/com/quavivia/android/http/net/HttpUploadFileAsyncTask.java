/*
 * Uploads one file as a single-part multipart/form-data POST on an AsyncTask and reports the
 * result to an OnUploadFileListener together with a key. The constructor fixes the file and the
 * target URL. SetRequestParams appends query parameters, and OnUploadFileListener has to be called
 * before execution because onPostExecute uses the listener directly. doInBackground reads the
 * whole file into memory, writes the part, and returns either the body of an HTTP 200 reply or an
 * error text, and IS_OK then decides between OnSuccess and OnFail.
 */
package com.quavivia.android.http.net;

import android.os.AsyncTask;

import com.quavivia.android.http.common.HttpFileUtil;
import com.quavivia.android.http.listener.OnUploadFileListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

/**
 * 文件上传异步框架
 */
public class HttpUploadFileAsyncTask extends AsyncTask<Void, Integer, String>{
	
	private URL mUrl;
	/**
	 * Returned unchanged to the listener so callers can tell uploads apart.
	 */
	private String mKey;
	private String mRequestUrl;
	private String mFilePath;
	private String mFileName;
	private String mFormFieldName = "";
	/**
	 * Connect timeout in milliseconds, 10 s by default. A value of zero or less leaves the
	 * connection's own default in place.
	 */
	private int mConnTimeout = 10 * 1000;
	/**
	 * Set only when the status is 200 and the reply body has been read.
	 */
	private boolean IS_OK = false;
	private HttpURLConnection mHttpURLConnection;
	private OnUploadFileListener mOnUploadFileListener;
	protected HashMap<String, String> mRequestParams = new HashMap<String, String>();
	
	/**
	 * 构造函数
	 * @param key 请求URL唯一性
	 * @param filePath 要上传文件路径
	 * @param requestUrl 服务端接收URL
	 * @param formFieldName 提交到服务器字段
	 */
	public HttpUploadFileAsyncTask(String key,String filePath,String requestUrl,String formFieldName){
		super();
		this.mKey = key;
		this.mFormFieldName = formFieldName;
		this.mFilePath = filePath;
		this.mRequestUrl = requestUrl;
		// Used as the filename in the part's Content-Disposition header.
		this.mFileName = HttpFileUtil.GetFileName(mFilePath);
	}
	
	/**
	 * 请求参数 拼装到URL后面
	 */
	public HttpUploadFileAsyncTask SetRequestParams(HashMap<String, String> params){
		// The map is stored as given, and null leaves the URL unchanged.
		this.mRequestParams = params;
		if(mRequestParams != null){
			StringBuilder paramsStr = new StringBuilder();
			// Each pair gets a leading "&" and a URL-encoded value, while keys are not encoded.
			// The order follows HashMap iteration.
			for (String key : mRequestParams.keySet()) {
				paramsStr.append("&");
				paramsStr.append(key);
				paramsStr.append("=");
				try {
					paramsStr.append(URLEncoder.encode(mRequestParams.get(key),"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// "h/up" becomes "h/up?a=1", "h/up?" becomes "h/up?a=1", and "h/up?x=1" becomes
			// "h/up?x=1&a=1". Calling this again appends the parameters a second time.
			String firstParams = paramsStr.length() > 0 ? paramsStr.toString().substring(1) : "";
			int index = mRequestUrl.indexOf("?");
			if(index == -1){//没有?号的URL
				this.mRequestUrl += "?" + firstParams;
			}else if(index == mRequestUrl.length() - 1){//URL以?结尾时去掉参数开头的&
				this.mRequestUrl += firstParams;
			}else{
				this.mRequestUrl += paramsStr.toString();
			}
		}
		return this;
	}

	/**
	 * 回调函数
	 * @param listener
	 */
	public HttpUploadFileAsyncTask OnUploadFileListener(OnUploadFileListener listener){
		this.mOnUploadFileListener = listener;
		return this;
	}
	
	//设置超时时间
	public HttpUploadFileAsyncTask SetConnectTimeout(int connTimeout){
		this.mConnTimeout = connTimeout;
		return this;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
	    String end = "\r\n";
	    String twoHyphens = "--";
	    // A fresh random boundary is made for each upload.
	    String uuid = UUID.randomUUID().toString();
	    DataOutputStream ds = null;
	    InputStream inStrmResponse = null;
	    InputStreamReader inReaderResponse = null;
	    BufferedReader bufReaderResponse = null;
	    
	    // This is the whole Content-Type value. Each delimiter in the body must be "--" plus this
	    // boundary, so the dashes written below must stay two longer than these.
	    String boundary = "multipart/form-data; boundary=--------------------------" + uuid;
	    try {
	    	//上传文件
	    	byte[] imgData = HttpFileUtil.GetFileToBytes(mFilePath);
	    	// An unreadable file returns a message before any connection is opened, and IS_OK
	    	// stays false, so OnFail runs.
	    	if(null == imgData){
	    		return "读取文件失败:" + mFilePath;
	    	}
			mUrl = new URL(mRequestUrl);
		    mHttpURLConnection = (HttpURLConnection)mUrl.openConnection();
		    
		    if(mConnTimeout > 0){
		    	mHttpURLConnection.setConnectTimeout(mConnTimeout);
		    }
		    
		    mHttpURLConnection.setDoInput(true);
		    mHttpURLConnection.setDoOutput(true);
		    mHttpURLConnection.setUseCaches(false);
		    mHttpURLConnection.setRequestMethod("POST");
		    mHttpURLConnection.setRequestProperty("Content-Type", boundary);
		    
		    // All request settings must come before this, because getOutputStream connects.
		    ds = new DataOutputStream(mHttpURLConnection.getOutputStream());
		    
		    StringBuilder sb = new StringBuilder();
		    // Opening delimiter line, followed by the part headers and a blank line that separates
		    // them from the file bytes.
		    sb.append("----------------------------");
		    sb.append(uuid);
		    sb.append(end);
		    sb.append("Content-Disposition: form-data; name=\"");
		    sb.append(mFormFieldName);
		    sb.append("\"; filename=\"");
		    sb.append(mFileName);
		    sb.append("\"");
		    sb.append(end);
		    sb.append("Content-Type: application/octet-stream");//指定上传文件格式
		    sb.append(end);
		    sb.append(end);
		    // UTF-8, since writeBytes keeps only the low byte of each char of a file name.
		    ds.write(sb.toString().getBytes("UTF-8"));
		    // The whole file goes out in one write, and the CRLF after it ends the part.
		    ds.write(imgData);
		    ds.writeBytes(end);
		    
		    sb =  new StringBuilder();
		    sb.append("----------------------------");
		    sb.append(uuid);
		    // The trailing "--" makes this the closing delimiter.
		    sb.append(twoHyphens);
		    sb.append(end); 
		    
		    ds.writeBytes(sb.toString());
		    ds.flush();
		    
		    imgData = null;
		    
			// getResponseCode waits for the reply. Only 200 counts as success, so a code such as
			// 201 yields the status text.
			int status = mHttpURLConnection.getResponseCode();
		    if(status == HttpURLConnection.HTTP_OK){
		    	inStrmResponse = mHttpURLConnection.getInputStream();
		    	inReaderResponse = new InputStreamReader(inStrmResponse, "UTF-8");
		    	bufReaderResponse = new BufferedReader(inReaderResponse);
		    	String tempStr = "";
		    	String buffer;
		    	while((buffer = bufReaderResponse.readLine()) != null){
		    		// Each line gets "\n" appended again, so the body ends with a newline.
		    		tempStr += buffer + "\n";
		    	}
		    	IS_OK = true;
		    	return tempStr;
		    }
		    sb = new StringBuilder();
		    sb.append("返回状态码：");
		    sb.append(status);
		    sb.append("，请求url：");
		    sb.append(mUrl);
		    return sb.toString();
		    
		} catch (Exception e) {
			// Any exception, including a bad URL or a timeout, returns its message, and IS_OK
			// stays false.
			return e.getMessage();
			
		}finally{
			//释放资源			
			try {
			    // Each close has its own try, so one failure does not skip the others.
			    if(inStrmResponse != null){
			    	inStrmResponse.close();
			    }
			} catch (IOException e) {
				e.printStackTrace();
			}
		    try {
			    if(ds != null){
			    	ds.close();
			    }
			} catch (IOException e) {
				e.printStackTrace();
			}		
		
	    	try {
				if(bufReaderResponse != null){
					bufReaderResponse.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		    try {
			    if(inReaderResponse != null){
			    	inReaderResponse.close();
			    }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread. result is the reply body on success and the error text otherwise.
		if(!IS_OK){
			mOnUploadFileListener.OnFail(mKey, result);
		}else{
			mOnUploadFileListener.OnSuccess(mKey, result);
		}
	}
}
