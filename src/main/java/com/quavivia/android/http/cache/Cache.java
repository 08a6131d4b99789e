package com.quavivia.android.http.cache;

import com.quavivia.android.http.common.HttpFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * A folder of files keyed by url. Each file is named by the MD5 of its url, and the time a url
 * was completely loaded is kept beside it in a ".time" file, so a download that broke off does
 * not count as cached.
 */
public class Cache {

	private String mCachePath;

	/**
	 * The folder is made if it is missing.
	 */
	public void SetCachePath(String path){
		mCachePath = path;
		File dir = new File(path);
		if(!dir.exists())
			dir.mkdirs();
	}

	public String GetFilePath(String url){
		return new File(mCachePath, GetFileName(url)).getAbsolutePath();
	}

	public File GetFile(String url){
		return new File(GetFilePath(url));
	}

	private File GetLoadTimeFile(String url){
		return new File(mCachePath, GetFileName(url) + ".time");
	}

	/**
	 * Hex MD5 of the url, so any url gives a safe file name.
	 */
	private String GetFileName(String url){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest){
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(url.hashCode());
		}
	}

	public void Write(String url, String text){
		Write(GetFile(url), text);
	}

	/**
	 * Replaces the file's content with text in UTF-8.
	 */
	public void Write(File file, String text){
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The cached text, or null when it is missing or older than timeout ms.
	 */
	public String Get(String url, long timeout){
		if(CheckFileIsExpire(url, timeout))
			return null;
		return Read(GetFile(url));
	}

	private String Read(File file){
		byte[] data = HttpFileUtil.GetFileToBytes(file.getPath());
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Records now as the time the url was completely loaded.
	 */
	public void WriteLoadTime(String url){
		Write(GetLoadTimeFile(url), String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * True when the file or its load time is missing, or when timeout > 0 and more than timeout
	 * ms have passed since the load time. A timeout of 0 or less never expires.
	 */
	public boolean CheckFileIsExpire(String url, long timeout){
		File timeFile = GetLoadTimeFile(url);
		if(!GetFile(url).exists() || !timeFile.exists())
			return true;
		if(timeout <= 0)
			return false;
		try {
			long loadTime = Long.parseLong(Read(timeFile).trim());
			return System.currentTimeMillis() - loadTime > timeout;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Removes the file and its load time.
	 */
	public void Delete(String url){
		GetFile(url).delete();
		GetLoadTimeFile(url).delete();
	}
}
