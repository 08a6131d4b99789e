/*
 * Sets up shared app state when initData is called. It stores the context and app name in static
 * fields, creates the storage root folder, and fills the AppConfig, RunConfig, task queue, cache,
 * file lock and crash handler singletons from these values. Each path is the external storage
 * directory string, then the app name, then a subfolder. Paths that were already configured are
 * kept. The cache paths are settled before they are handed to the two caches, and the crash
 * handler gets its save path only after init.
 */
package com.quavivia.android.http;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quavivia.android.http.cache.HttpStreamCache;
import com.quavivia.android.http.cache.HttpTextCache;
import com.quavivia.android.http.common.SystemUtil;
import com.quavivia.android.http.config.AppConfig;
import com.quavivia.android.http.config.RunConfig;
import com.quavivia.android.http.exception.CrashHandler;
import com.quavivia.android.http.lock.FLock;
import com.quavivia.android.http.net.HttpRequestAsyncTaskQueue;

import java.io.File;

public class QuaviViaHttpApplication extends Application {

	/**
	 * Null until initData runs; getAppContext returns whatever was stored here.
	 */
	static private Context appContext;

	/**
	 * 应用名称
	 */
	static private String appName;

	private static QuaviViaHttpApplication mQuaviViaHttpApplication=null;

	public QuaviViaHttpApplication() {
		super();
	}

	/**
	 * 获取单例
	 * @return
	 */
	public static  QuaviViaHttpApplication getInstance(){
		// Created through this class's constructor on the first call and returned unchanged on
		// later calls.
		if(mQuaviViaHttpApplication==null){
			mQuaviViaHttpApplication = new QuaviViaHttpApplication();
		}
		return mQuaviViaHttpApplication;
	}


	static public Context getAppContext() {
		return appContext;
	}

	/**
	 * 获取应用名称
	 * @return
	 */
	public String getAppName(){
		// An empty or unset name falls back to quavivia_temp, which is stored, so later calls
		// return it until initData sets a name.
		if(TextUtils.isEmpty(appName)){
			appName="quavivia_temp";
		}
		return appName;
	}

	/**
	 * 初始应用程序数据
	 * @param applicationName
	 * @param context
	 */
	public void initData(String applicationName,Context context){
		appContext=context;
		appName=applicationName;
		// The name is appended directly to the string that GetExternalStorageDir returns; for the
		// name demo, the root is that string followed by demo and a separator.
		File file = new File(SystemUtil.GetExternalStorageDir() + applicationName + File.separator);
		if(file.exists() == false)
			file.mkdirs();
		//获取应用存储根目录
		AppConfig.getInstance().SetRootPath(SystemUtil.GetExternalStorageDir()+ applicationName + File.separator);
		//设置屏幕尺寸
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		RunConfig.getInstance().SetScreenHeight(dm.heightPixels);
		RunConfig.getInstance().SetScreenWidth(dm.widthPixels);
		RunConfig.getInstance().SetScreenDensity(dm.density);
		//设置缓存执行队列
		if(HttpRequestAsyncTaskQueue.getInstance().GetHttpStreamTaskExecutor() == null)
			HttpRequestAsyncTaskQueue.getInstance().SetTaskStreamExecutor(null);
		// As with the stream executor above, each setter runs only when its getter returns null,
		// so an executor set earlier is kept.
		if(HttpRequestAsyncTaskQueue.getInstance().GetHttpTextTaskExecutor() == null)
			HttpRequestAsyncTaskQueue.getInstance().SetHttpTextTaskExecutor(null);
		if(HttpRequestAsyncTaskQueue.getInstance().GetHttpUploadTaskExecutor() == null)
			HttpRequestAsyncTaskQueue.getInstance().SetHttpUploadTaskExecutor(null);
		// Each path is filled only when empty, so values set before initData win; for demo, the
		// crash folder is the root plus crash and a separator.
		if(TextUtils.isEmpty(AppConfig.getInstance().GetCrashPath()))
			AppConfig.getInstance().SetCrashPath(SystemUtil.GetExternalStorageDir() + applicationName + File.separator + "crash" + File.separator);
		if(TextUtils.isEmpty(AppConfig.getInstance().GetTextCachePath()))
			AppConfig.getInstance().SetTextCachePath(SystemUtil.GetExternalStorageDir() + applicationName + File.separator + "cachetext" + File.separator);
		if(TextUtils.isEmpty(AppConfig.getInstance().GetFileCachePath()))
			AppConfig.getInstance().SetFileCachePath(SystemUtil.GetExternalStorageDir() + applicationName + File.separator + "cachefile" + File.separator);
		if(TextUtils.isEmpty(AppConfig.getInstance().GetCameraCachePath()))
			AppConfig.getInstance().SetCameraCachePath(SystemUtil.GetExternalStorageDir() + applicationName + File.separator + "camera" + File.separator);
		// Runs after the defaults above, so both caches receive either the configured paths or the
		// defaults.
		HttpStreamCache.getInstance().SetCachePath(AppConfig.getInstance().GetFileCachePath());
		HttpTextCache.getInstance().SetCachePath(AppConfig.getInstance().GetTextCachePath());

		//配置文件锁区文件
		FLock.getInstance().SetLockFile(SystemUtil.GetExternalStorageDir() + applicationName + File.separator + "file.lock");

		//错误日志记录
		CrashHandler crashHandler = CrashHandler.getInstance();
		// Registered with the application context; the save path is set only after this call.
		crashHandler.init(context.getApplicationContext()); // 注册crashHandler
		crashHandler.setSavePath(AppConfig.getInstance().GetCrashPath()); // 设置保存信息的路径
	}
}
