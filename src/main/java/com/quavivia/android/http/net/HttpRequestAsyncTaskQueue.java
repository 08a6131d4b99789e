package com.quavivia.android.http.net;

import android.os.Build;
import android.text.TextUtils;

import com.quavivia.android.http.listener.OnHttpRequestImgListener;
import com.quavivia.android.http.listener.OnHttpRequestListener;
import com.quavivia.android.http.listener.OnHttpRequestQueue;
import com.quavivia.android.http.listener.OnUploadFileListener;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步请求任务管理队列 
 */
public class HttpRequestAsyncTaskQueue {
	/**
	 * Executors start null. Call the Set methods before any AddTask on API 11+, because
	 * executeOnExecutor is handed these fields as they are.
	 */
	private ExecutorService mHttpTextTaskExecutor = null;//异步请求数据队列
	private ExecutorService mHttpUploadTaskExecutor = null;//异步上传文件队列
	private ExecutorService mHttpStreamTaskExecutor = null;//异步请求文件队列
	
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
	 * other threads.
	 */
	private static volatile HttpRequestAsyncTaskQueue instance = null;
	//以URL为KEY保存的任务
	private HashMap<String, HttpRequestAsyncTask> mQueueMap = new HashMap<String, HttpRequestAsyncTask>();
	//以自定义KEY保存的任务
	private HashMap<Object, HttpRequestAsyncTask> mObjectQueueMap = new HashMap<Object, HttpRequestAsyncTask>();
	
	public static HttpRequestAsyncTaskQueue getInstance() {  
		if (instance == null) {
			synchronized (HttpRequestAsyncTaskQueue.class) {
				if (instance == null) {
					instance = new HttpRequestAsyncTaskQueue();
				}
			}
		}
        return instance;  
    }  
	
	//Set异步处理数据队列
	public void SetHttpTextTaskExecutor(ExecutorService executor){
		if(null == executor){
			// Passing null installs a default pool: 5 threads here, 3 for uploads and 10 for
			// streams.
			mHttpTextTaskExecutor = Executors.newFixedThreadPool(5);
		}else{
			mHttpTextTaskExecutor = executor;
		}
	}
	
	//Set异步上传文件队列
	public void SetHttpUploadTaskExecutor(ExecutorService executor){
		if(null == executor){
			mHttpUploadTaskExecutor = Executors.newFixedThreadPool(3);
		}else{
			mHttpUploadTaskExecutor = executor;
		}
	}
	
	//Set异步请求文件队列
	public void SetTaskStreamExecutor(ExecutorService executor){
		if(null == executor){
			mHttpStreamTaskExecutor = Executors.newFixedThreadPool(10);
		}else{
			mHttpStreamTaskExecutor = executor;
		}
	}
	
	public ExecutorService GetHttpTextTaskExecutor(){
		return mHttpTextTaskExecutor;
	}
	
	public ExecutorService GetHttpUploadTaskExecutor(){
		return mHttpUploadTaskExecutor;
	}
	
	public ExecutorService GetHttpStreamTaskExecutor(){
		return mHttpStreamTaskExecutor;
	}
	
	/**
	 * 根据URL取消异步任务,并清除对应的任务
	 * @param url 请求链接
	 */
	public void CancelTask(String url){
		if(TextUtils.isEmpty(url)){return;}
		if(mQueueMap.get(url) != null){
			mQueueMap.get(url).cancel(true);
		}
		// The entry is removed even when no task was mapped, so canceling and unmapping always
		// happen together.
		mQueueMap.remove(url);
		
	}
	
	/**
	 * 根据KEY取消异步任务，并清除对应的任务
	 * @param tag 任务自定义KEY
	 */
	public void CancelTask(Object tag){
		if(tag == null){return;}
		if(mObjectQueueMap.get(tag) != null){
			mObjectQueueMap.get(tag).cancel(true);
		}
		mObjectQueueMap.remove(tag);
	}
	/**
	 * 加入一个任务到缓存队列，并根据SDK版本选择执行的线程类别
	 * @param listener 异步加载图片回调
	 * @param task 任务
	 * @param key 任务特定KEY，与CancelTask配套
	 */
	public void AddTask(Object key, HttpRequestAsyncTask task,OnHttpRequestImgListener listener){
		
		//以KEY为标准保存唯一到队列
		CancelTask(key);
		// CancelTask(key) has just canceled any earlier task stored under this key, so only the
		// newest one stays mapped. A null key skips the cancel but is still stored, because
		// HashMap accepts null keys.
		mObjectQueueMap.put(key, task);
		
		// When a task completes, it removes its own map entry by URL or key, so finished tasks
		// stop being reachable by CancelTask. An entry that a later task holds stays.
		task.OnHttpRequestQueue(new OnHttpRequestQueue() {
			
			@Override
			public void OnComplete(String url) {
				if(mQueueMap.get(url) == task)
					mQueueMap.remove(url);
			}

			@Override
			public void OnComplete(Object key) {
				if(mObjectQueueMap.get(key) == task)
					mObjectQueueMap.remove(key);
			}
		});
		
		// executeOnExecutor exists only from API 11. Text tasks use the text pool and every other
		// task type uses the stream pool. Older versions fall back to execute().
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(task instanceof HttpTextAsyncTask){//文本/JSON等数据
				task.OnHttpRequest(listener).executeOnExecutor(mHttpTextTaskExecutor);
			}else{//IMAGE/FILE资源类型
				task.OnHttpRequest(listener).executeOnExecutor(mHttpStreamTaskExecutor);
			}
		}else{
			task.OnHttpRequest(listener).execute();
		}
	}
	
	/**
	 * 加入一个任务到缓存队列，并根据SDK版本选择执行的线程类别
	 * @param task 任务
	 * @param listener Http数据加载完回调
	 */
	public void AddTask(HttpRequestAsyncTask task,OnHttpRequestListener listener){
		//已Url链接为标准保存唯一值到队列(根据URL取消任务)
		mQueueMap.put(task.mHttpRequest.GetRequestUrl(), task);
		
		// A second task with the same URL replaces the map entry without canceling the first, so
		// CancelTask(url) reaches only the latest task, and the first one's completion leaves it.
		task.OnHttpRequestQueue(new OnHttpRequestQueue(){

			@Override
			public void OnComplete(String url) {
				if(mQueueMap.get(url) == task)
					mQueueMap.remove(url);
			}

			@Override
			public void OnComplete(Object key) {
				if(mObjectQueueMap.get(key) == task)
					mObjectQueueMap.remove(key);
			}
		});
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(task instanceof HttpTextAsyncTask){//文本/JSON等数据
				task.OnHttpRequest(listener).executeOnExecutor(mHttpTextTaskExecutor);
			}else{//IMAGE/FILE资源类型
				task.OnHttpRequest(listener).executeOnExecutor(mHttpStreamTaskExecutor);
			}
		}else{
			task.OnHttpRequest(listener).execute();
		}
	}
	
	/**
	 * 上传任務
	 * @param task
	 * @param listener
	 */
	public void AddTask(HttpUploadFileAsyncTask task, OnUploadFileListener listener){
		// Uploads are kept in neither map, so CancelTask cannot reach them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.OnUploadFileListener(listener).executeOnExecutor(mHttpUploadTaskExecutor);
		}else{
			task.OnUploadFileListener(listener).execute();
		}
	}
}
