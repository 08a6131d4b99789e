package com.quavivia.android.http.common;

import android.os.Environment;

import com.quavivia.android.http.config.RunConfig;

import java.io.File;

/**
 * Storage and screen helpers. Dip2Px uses the density that initData stores in RunConfig.
 */
public class SystemUtil {

	/**
	 * The external storage directory's path ending with a separator, so callers can append a
	 * folder name.
	 */
	public static String GetExternalStorageDir(){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * dp to whole pixels, rounded. For example 30 dp at density 2.0 gives 60 px.
	 */
	public static int Dip2Px(float dpValue){
		return (int) (dpValue * RunConfig.getInstance().GetScreenDensity() + 0.5f);
	}
}
