package com.quavivia.android.http.common;

import java.io.RandomAccessFile;

/**
 * File helpers for uploads.
 */
public class HttpFileUtil {

	/**
	 * The last segment of a path: "/a/b/c.png" gives "c.png".
	 */
	public static String GetFileName(String path){
		if(path == null)
			return null;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The whole file's bytes, or null when it cannot be read.
	 */
	public static byte[] GetFileToBytes(String path){
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "r");
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if(file != null)
					file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
