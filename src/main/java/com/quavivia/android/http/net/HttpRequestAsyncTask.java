/*
 * Runs an HttpRequest on the AsyncTask background thread and reports to a listener on the UI
 * thread. doInBackground chooses between cache and server by mRequestType and by the request's
 * IS_OK, IS_CACHE_OK and mIsCache flags. onPostExecute reads the same flags to pick success or
 * failure, parses the text into the HttpInvokeItem and then tells the queue. onProgressUpdate
 * carries both download progress and the early cache copy.
 */
package com.quavivia.android.http.net;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quavivia.android.http.cache.BitmapCache;
import com.quavivia.android.http.cache.HttpStreamCache;
import com.quavivia.android.http.common.ImageUtil;
import com.quavivia.android.http.listener.OnHttpRequestImgListener;
import com.quavivia.android.http.listener.OnHttpRequestListener;
import com.quavivia.android.http.listener.OnHttpRequestQueue;
import com.quavivia.android.http.listener.OnHttpRequestTextListener;

public abstract class HttpRequestAsyncTask extends AsyncTask<Void, Object, Object>
{
	protected OnHttpRequestListener mOnHttpRequestListener;
	protected OnHttpRequestQueue mOnHttpRequestQueue;
	/**
	 * Must be set before execute, because doInBackground and the UI-thread callbacks read its
	 * fields without null checks.
	 */
	public HttpRequest mHttpRequest;

	public HttpRequestAsyncTask OnHttpRequest(OnHttpRequestListener listener)
	{
		this.mOnHttpRequestListener = listener;
		return this;
	}

	public HttpRequestAsyncTask OnHttpRequestQueue(OnHttpRequestQueue queue)
	{
		mOnHttpRequestQueue = queue;
		return this;
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		if (mOnHttpRequestListener != null)
		{
			// Two values are a download's (count, total) from PublishProgress.
			if (values.length == 2)
			{
				mOnHttpRequestListener.OnProgress((Long)values[0], (Long)values[1]);
			}
			// One value is fed by publishProgress for CACHE_FIRST_AND_SERVER; a missing cache is reported as a
			// failure with isCache true before the server result arrives.
			else if (!mHttpRequest.IS_CACHE_OK)
			{
				// With no cache copy, the text passed is whatever GetCacheData returned, which is
				// null by default.
				mOnHttpRequestListener.OnFail(true, (String)values[0]);
			}
			else
			{
				String reason = null;
				if (mHttpRequest.mHttpInvokeItem != null)
				{
					try
					{
						// Parsing runs here on the UI thread and again in onPostExecute for the
						// server result, so the item ends up holding the last body parsed.
						mHttpRequest.mHttpInvokeItem.SetResponseBody((String)values[0]);
						mHttpRequest.mHttpInvokeItem.DeserializeResult();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A copy that does not parse is reported as a failure, not as a success.
						reason = e.toString();
					}
				}

				if (reason != null)
				{
					mOnHttpRequestListener.OnFail(true, reason);
				}
				else if (mOnHttpRequestListener instanceof OnHttpRequestImgListener)
				{
					((OnHttpRequestImgListener)mOnHttpRequestListener).OnSuccess(mHttpRequest.mHttpInvokeItem, true, (String)values[0], mHttpRequest.GetRequestUrl());
				}
				else if (mOnHttpRequestListener instanceof OnHttpRequestTextListener)
				{
					((OnHttpRequestTextListener)mOnHttpRequestListener).OnSuccess(mHttpRequest.mHttpInvokeItem, true, (String)values[0]);
				}
			}
		}
	}

	/**
	 * Lets the request report a download's progress, which onProgressUpdate hands to the listener.
	 */
	void PublishProgress(long count, long total)
	{
		publishProgress(count, total);
	}

	@Override
	protected Object doInBackground(Void... params)
	{
		if (isCancelled())
			return null;
		// Lets the request reach this task, for example to report download progress.
		mHttpRequest.mAsyncTask = this;

		Object result = null;
		//此处明确缓存方案
		if (!mHttpRequest.mMethod.equals(mHttpRequest.HTTPMETHOD_GET))
		{
			mHttpRequest.mRequestType = HttpRequestType.SERVER_ONLY;
		}

		switch (mHttpRequest.mRequestType)
		{
			//只访问服务器
			case HttpRequestType.SERVER_ONLY:
			{
				result = mHttpRequest.GetServerData();
				break;
			}
			//缓存有效,优先读取缓存
			case HttpRequestType.CACHE_TIMEOUT_AND_SERVER:
			{
				String url = mHttpRequest.GetRequestUrl();
				// URLs shorter than four characters cannot hold a scheme and fail with a fixed
				// message.
				if (TextUtils.isEmpty(url) || url.length() < 4)
				{
					result = "地址不正确";
					break;
				}
				if (!url.substring(0, 4).equalsIgnoreCase("http"))
				{
					mHttpRequest.mIsCache = true;
					mHttpRequest.IS_CACHE_OK = true;
					result = url.replace("file://", "");
				}
				else
				{
					// A cached copy within mCacheTimeout wins; only when none is found is the
					// server asked.
					result = mHttpRequest.GetCacheData(mHttpRequest.mCacheTimeout);
					if (!mHttpRequest.IS_CACHE_OK)
					{
						result = mHttpRequest.GetServerData();
						if (!mHttpRequest.IS_OK)
						{
							// After a failed server call, the cache is read again with a time of 0
							// as a fallback. Without a copy the server's failure reason stays.
							Object cacheData = mHttpRequest.GetCacheData(0);
							if (mHttpRequest.IS_CACHE_OK)
							{
								result = cacheData;
							}
						}
					}
				}

				//只对显示图片去进行缓存
				if (mHttpRequest.isImage && (mHttpRequest.IS_CACHE_OK || mHttpRequest.IS_OK))
				{
					// For images the result must be a file path. A decoded bitmap is stored under
					// mCacheKey, and that key becomes the result passed to the listener.
					Bitmap bmp = null;
					if (mHttpRequest.mImageView.mIsCompress)
					{
						bmp = ImageUtil.CompressNetImage((String)result, mHttpRequest.mImageView.getMeasuredWidth(), mHttpRequest.mImageView.getMeasuredHeight());
					}
					else
					{
						bmp = ImageUtil.GetBitmapFromFile((String)result, 90);
					}
					if (bmp != null)
					{
						BitmapCache.getInstance().AddBitmap(bmp, mHttpRequest.GetRequestUrl(), mHttpRequest.mCacheKey, mHttpRequest.isRefreshCache);
						result = mHttpRequest.mCacheKey;
					}
					else
					{
						// A file that does not decode is dropped and reported as a failure.
						HttpStreamCache.getInstance().Delete(url);
						mHttpRequest.IS_OK = false;
						mHttpRequest.IS_CACHE_OK = false;
						result = "图片解码失败";
					}
				}
				break;
			}
			//缓存和服务器相结合 直接发送缓存数据,再连入网络，如果网络加载成功了,再发送成功的数据过去
			case HttpRequestType.CACHE_FIRST_AND_SERVER:
			{
				Object cacheData = mHttpRequest.GetCacheData(mHttpRequest.mCacheTimeout);
				// A single value goes to onProgressUpdate, which reports it on the UI thread
				// before the server call below.
				publishProgress(cacheData);
				// mIsCache is not set in this case, so the final server result is judged by IS_OK
				// alone.
				result = mHttpRequest.GetServerData();
				break;
			}
			//完全不用访问服务器,只读取缓存
			case HttpRequestType.CACHE:
			{
				result = mHttpRequest.GetCacheData(mHttpRequest.mCacheTimeout);
				break;
			}
			//不读缓存，访问服务器不成功,才读取缓存
			case HttpRequestType.SERVER_FAIL_AND_CACHE:
			{
				result = mHttpRequest.GetServerData();
				if (!mHttpRequest.IS_OK)
				{
					// GetServerData has already reset mIsCache, so a cached copy counts as success
					// only if GetCacheData sets both mIsCache and IS_CACHE_OK.
					result = mHttpRequest.GetCacheData(mHttpRequest.mCacheTimeout);
				}
				break;
			}
			// Unknown types return null, which onPostExecute reports through OnFail.
			default:
				break;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (mOnHttpRequestListener != null)
		{
			//成功时执行
			if ((!mHttpRequest.mIsCache && mHttpRequest.IS_OK) || (mHttpRequest.mIsCache && mHttpRequest.IS_CACHE_OK))
			{
				// Success needs the flag that matches the result's source: IS_OK for a server
				// result and IS_CACHE_OK for a cached one. For example, IS_OK true with mIsCache
				// true and IS_CACHE_OK false is a failure.
				String reason = null;
				if (mHttpRequest.mHttpInvokeItem != null)
				{
					try
					{
						// The result is cast to String, so on success GetResponseData and
						// GetCacheData must return strings.
						mHttpRequest.mHttpInvokeItem.SetResponseBody((String)result);
						mHttpRequest.mHttpInvokeItem.DeserializeResult();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A body that does not parse is reported as a failure, not as a success.
						reason = e.toString();
					}
				}

				if (reason != null)
				{
					mOnHttpRequestListener.OnFail(mHttpRequest.mIsCache, reason);
				}
				else if (mOnHttpRequestListener instanceof OnHttpRequestImgListener)
				{
					((OnHttpRequestImgListener)mOnHttpRequestListener).OnSuccess(mHttpRequest.mHttpInvokeItem, mHttpRequest.mIsCache, (String)result, mHttpRequest.GetRequestUrl());
				}
				else if (mOnHttpRequestListener instanceof OnHttpRequestTextListener)
				{
					((OnHttpRequestTextListener)mOnHttpRequestListener).OnSuccess(mHttpRequest.mHttpInvokeItem, mHttpRequest.mIsCache, (String)result);
				}
			}
			else
			{
				//失败时执行
				mOnHttpRequestListener.OnFail(mHttpRequest.mIsCache, (String)result);
			}
		}

		//队列执行完成，执行
		if (mOnHttpRequestQueue != null)
		{
			// The queue is told after every run, success or failure: by the image view for image
			// requests and by the URL otherwise.
			if (mHttpRequest.isImage)
			{
				mOnHttpRequestQueue.OnComplete(mHttpRequest.mImageView);
			}
			else
			{
				mOnHttpRequestQueue.OnComplete(mHttpRequest.GetRequestUrl());
			}
		}
	}
}
