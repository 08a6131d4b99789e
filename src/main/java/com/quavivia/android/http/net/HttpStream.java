/*
 * Saves a response body into a file and reads cached files back as a path, as the file variant of
 * HttpRequest. GetCacheData returns the cache path for the URL unless HttpStreamCache reports it
 * expired. GetResponseData copies inStrmResponse into mSavePath, or into the cache path when
 * mSavePath is empty, continuing from mDownloadedBytes, and then records the load time. Both
 * return a file path on success, and GetResponseData returns the exception message on failure.
 */
package com.quavivia.android.http.net;

import android.text.TextUtils;

import com.alvotor.ui.MaskImageView;
import com.quavivia.android.http.cache.HttpStreamCache;

import java.io.IOException;
import java.io.RandomAccessFile;

public class HttpStream extends HttpRequest {
	
	public HttpStream(HttpInvokeItem httpInvokeItem) {
        super(httpInvokeItem);
    }
	
	public HttpStream(String requestUrl) {
        super(requestUrl);
    }
	
	//cacheFileExt:缓存文件的格式
	public HttpStream(String requestUrl,String cacheFileExt) {
        super(requestUrl);
        this.mCacheFileExt = cacheFileExt;
    }
	
	public HttpStream(String requestUrl,String cacheKey,MaskImageView imageView,boolean isRefreshCache){
		super(requestUrl,cacheKey,imageView,isRefreshCache);
	}

	/**
	 * 取本地缓存数据
	 * @param cacheTime 判断文件是否有效的时间
	 */
	@Override
	public Object GetCacheData(long cacheTime) {
		// When the file is expired for cacheTime, the result is null and mIsCache and IS_CACHE_OK
		// are left as they were.
		if(HttpStreamCache.getInstance().CheckFileIsExpire(mRequestUrl, cacheTime)){
			return null;
		}
		String filePath = HttpStreamCache.getInstance().GetFilePath(mRequestUrl);
		mIsCache = true;
		IS_CACHE_OK = true;
		return filePath;
	}
	
	/**
	 * 获取服务端返回的数据
	 */
	@Override
	public Object GetResponseData() {
		// Buffer of 8 KB, so each write and each progress report covers at most 8192 bytes.
		byte[] buff = new byte[1024 * 8];
		RandomAccessFile file = null;
		String filePath = mSavePath;
		
		if(TextUtils.isEmpty(filePath)){
			filePath = HttpStreamCache.getInstance().GetFilePath(mRequestUrl);
		}
		try {
			file = new RandomAccessFile(filePath,"rw");
			// "rw" keeps the existing bytes up to mDownloadedBytes, and seeking there resumes
			// writing after them. With 0 the file is written anew.
			file.setLength(mDownloadedBytes);
			file.seek(mDownloadedBytes);
			int len = -1;
			while((len = inStrmResponse.read(buff)) != -1){
				file.write(buff, 0, len);
				// Progress is the file position, which includes resumed bytes, measured against
				// mTotalBytes.
				if(isShowProgress && mAsyncTask != null){
					mAsyncTask.PublishProgress(file.getFilePointer(), mTotalBytes);
				}
			}
			file.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				if(file != null)
					file.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			Release();
			// On failure the message text is returned instead of a path, and IS_OK is not set
			// here.
			return e1.getMessage();
		}
		
		Release();
		IS_OK = true;
		// The load time is recorded only after the whole stream has been copied.
		HttpStreamCache.getInstance().WriteLoadTime(mRequestUrl);
		return filePath;
	}

}
