package com.quavivia.android.http.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the report of an uncaught exception into the save path, then hands the exception on to
 * the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static volatile CrashHandler instance;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mSavePath;

	// 单例模式
	public static CrashHandler getInstance(){
		if(instance == null){
			synchronized (CrashHandler.class) {
				if(instance == null){
					instance = new CrashHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Keeps the context and the previous default handler and installs this one. Calling it again
	 * keeps the first previous handler, so the report is never handed back to itself.
	 */
	public void init(Context context){
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if(current != this){
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setSavePath(String path){
		mSavePath = path;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex){
		try {
			SaveReport(thread, ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(mDefaultHandler != null){
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * One new file a crash: time, app version, device and the full stack trace.
	 */
	private void SaveReport(Thread thread, Throwable ex) throws Exception {
		Date now = new Date();
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		printer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
		if(mContext != null){
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			printer.println("app: " + mContext.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")");
		}
		printer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		printer.println("thread: " + thread.getName());
		ex.printStackTrace(printer);
		printer.flush();

		File dir = new File(mSavePath);
		if(!dir.exists())
			dir.mkdirs();
		File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(writer.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
