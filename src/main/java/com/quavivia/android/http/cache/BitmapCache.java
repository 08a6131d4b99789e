package com.quavivia.android.http.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alvotor.ui.MaskImageView;
import com.quavivia.android.http.listener.OnHttpRequestImgListener;
import com.quavivia.android.http.net.HttpInvokeItem;
import com.quavivia.android.http.net.HttpRequestAsyncTaskQueue;
import com.quavivia.android.http.net.HttpRequestType;
import com.quavivia.android.http.net.HttpStreamAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bitmap并发性数据读取，缓存及并发控制性能度较高，一些批量数据的缓存不需要考虑GC的影响（大内存应用除外）
 *
 */
public class BitmapCache {

	/**
	 * Maps a hash_key to the real_keys stored under it. Each inner map uses the real_key as both
	 * key and value.
	 */
	private HashMap<String, HashMap<String, String>> mKeyHashMap = new HashMap<String, HashMap<String, String>>();
	private LruCache<String, Bitmap> mLruCache;

	/**
	 * With an empty real_key this only looks up and may return null. Otherwise it creates the
	 * inner map if needed and records real_key.
	 */
	private HashMap<String, String> GetKeyHashMap(String hash_key, String real_key){
		HashMap<String, String> map = mKeyHashMap.get(hash_key);
		if(map == null && !TextUtils.isEmpty(real_key)){
			map = new HashMap<String, String>();
			mKeyHashMap.put(hash_key, map);
		}
		if(map != null && !TextUtils.isEmpty(real_key)){
			map.put(real_key, real_key);
		}
		return map;
	}

	static volatile BitmapCache cache;
	public static BitmapCache getInstance(){
		if(cache == null){
			synchronized (BitmapCache.class) {
				if(cache == null){
					cache = new BitmapCache();
				}
			}
		}
		return cache;
	}

	private BitmapCache(){
		// One eighth of the maximum heap, in bytes to match sizeOf. For example, a 256 MB heap
		// gives a 32 MB budget.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf (String key, Bitmap value)
			{
				// Row bytes times height, as getByteCount computes it, but it stays the same once
				// the bitmap is recycled, where getByteCount gives 0. Bitmaps are recycled while
				// still cached, and a size that changed would make evictAll throw.
				return value.getRowBytes() * value.getHeight();
			}

			// Called on eviction, removal and replacement. The bitmap is recycled only when it was
			// evicted and no view holds a use count on it.
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				int use_count = GetUseCount(oldValue);
				if(evicted && use_count <= 0){
					if(oldValue != null && !oldValue.isRecycled()){
						oldValue.recycle();
						oldValue = null;
					}
				}
				// A replacement (newValue set) keeps the key listed, since a bitmap is still stored.
				if(key != null && newValue == null){
					// Cache keys have the form hash_key&real_key (see GetHashKey). The hash_key is a
					// url that may hold & itself, the real_key never does, so the split is at the last &.
					int last_pos = key.lastIndexOf("&");
					if(last_pos > -1){
						String url = key.substring(0, last_pos);
						String url_key = key.substring(last_pos + 1);
						HashMap<String, String> cache = GetKeyHashMap(url, null);
						if(cache != null){ //@todo 暂时这样处理当出现一个对象，数据竟然没有的情况
							cache.remove(url_key);
							if(cache.isEmpty()){
								mKeyHashMap.remove(url);
							}
						}
					}
				}
			}
		};
	}


	/**
	 * Use counts per bitmap. A positive count stops an evicted bitmap from being recycled.
	 */
	private HashMap<Bitmap, Integer> mHashRefsCount = new HashMap<Bitmap, Integer>();
	/**
	 * 缓存图片
	 * @param bitmap 图片
	 * @param real_key 关键字，主要用来查找该图关键字
	 * @param hash_key 哈希关键字，主要用来索引大类（也可以用来快速查找真实关键字缓存，唯一性）（这个参数对于哪些都用一个编号的写法更快）
	 * @param isRefresh 是否当已经存在时候进行刷新
	 */
	public void AddBitmap(Bitmap bitmap, String hash_key, String real_key, boolean isRefresh){
		// Empty keys or a null bitmap are ignored.
		if(TextUtils.isEmpty(hash_key) || TextUtils.isEmpty(real_key) || bitmap == null)
			return;
		GetKeyHashMap(hash_key, real_key);
		Bitmap cache_bitmap = GetBitmap(hash_key, real_key);
		if(cache_bitmap == null || isRefresh){ //数据不存在，加入，或者刷新
			// On refresh the previous bitmap is recycled before the put, unless a view still shows
			// it. The put then reports it to entryRemoved as not evicted.
			if(isRefresh && cache_bitmap != null){
				if(!cache_bitmap.isRecycled() && GetUseCount(cache_bitmap) <= 0){
					cache_bitmap.recycle();
				}
				cache_bitmap = null;
			}
			mLruCache.put(GetHashKey(hash_key, real_key), bitmap);
		}
	}

	/**
	 * Example: hash_key "u" and real_key "100_200" give "u&100_200".
	 */
	private String GetHashKey(String hash_key, String real_key){
		StringBuilder sb = new StringBuilder();
		sb.append(hash_key);
		sb.append("&");
		sb.append(real_key);
		return sb.toString();
	}

	public Bitmap GetBitmap(String hash_key, String real_key){
		if(TextUtils.isEmpty(hash_key) || TextUtils.isEmpty(real_key)){
			return null;
		}
		Bitmap bitmap = mLruCache.get(GetHashKey(hash_key, real_key));
		// A recycled bitmap is treated as a miss, and its entry and use count are dropped.
		if(bitmap == null || bitmap.isRecycled()){
			mLruCache.remove(GetHashKey(hash_key, real_key));
			if(bitmap != null && bitmap.isRecycled())
				mHashRefsCount.remove(bitmap);
			return null;
		}
		return bitmap;
	}

	/**
	 * Adds val to the count and returns the result. A count that reaches zero or below is dropped.
	 * An unknown bitmap is recorded only for a non-negative val, so -1 on an untracked bitmap
	 * returns 0 and stores nothing.
	 */
	private int SetUseCount(Bitmap bmp, int val){
		synchronized (mHashRefsCount) {
			if(bmp == null)
				return 0;
			if(mHashRefsCount.containsKey(bmp)){
				int count = mHashRefsCount.get(bmp).intValue() + val;
				if(count <= 0)
					mHashRefsCount.remove(bmp);
				else
					mHashRefsCount.put(bmp, count);
				return count;
			}
			else{
				if(val >= 0){
					mHashRefsCount.put(bmp, val);
					return val;
				}
				return 0;
			}
		}
	}

	/**
	 * 清除指定的哈希key緩存
	 * @param hash_key
	 */
	public void ClearCache(String hash_key){
		// Recycles every bitmap listed under hash_key, whatever its use count.
		synchronized (mKeyHashMap) {
			HashMap<String, String> cache = GetKeyHashMap(hash_key, null);
			if(cache != null){
				String key = null;
				Bitmap bitmap = null;
				// A copy of the keys, since each removal drops its key from cache in entryRemoved.
				Iterator<String> iter = new ArrayList<String>(cache.values()).iterator();
				while(iter.hasNext()){
					key = iter.next();
					bitmap = GetBitmap(hash_key, key);
					if(bitmap != null && !bitmap.isRecycled()){
						mHashRefsCount.remove(bitmap);
						bitmap.recycle();
					}
					mLruCache.remove(GetHashKey(hash_key, key));
				}
			}
		}
	}


	/**
	 * 获取指定的哈希key的bitmap的关键字集合
	 * @param hash_key
	 * @return
	 */
	public ArrayList<String> GetBitmapKeyList(String hash_key){
		// Returns an empty list, never null, when hash_key has no entries.
		ArrayList<String> arrayList = new ArrayList<String>();
		HashMap<String, String> cache = GetKeyHashMap(hash_key, null);
		if(cache != null){
			String key = null;
			Iterator<Map.Entry<String, String>> iter = cache.entrySet().iterator(); 
			while(iter.hasNext()){
				Map.Entry<String, String> entry = iter.next();
				key = entry.getValue();
				arrayList.add(key);
			}
			return arrayList;
		}
		else
			return arrayList;
	}

	/**
	 * 获取Bitmap缓存的使用次数
	 * @param bmp
	 * @return 次数，如果为null，则返回为0.
	 */
	public int GetUseCount(Bitmap bmp){
		if(bmp == null)
			return 0;
		if(mHashRefsCount.containsKey(bmp)){
			return mHashRefsCount.get(bmp).intValue();
		}
		else{
			return 0;
		}
	}

	/**
	 * 降低Bitmap哈希缓存使用次数，如果结果为0的话就会放置在LRU最后一位.
	 * @param bmp
	 * @return 降低完后的次数
	 */
	public int ReduceUseCount(Bitmap bmp){
		synchronized (mHashRefsCount) {
			// Drops stale counts (zero, null key or recycled bitmap) before applying the
			// decrement.
			CleanHashUseCount();
			if(bmp == null)
				return 0;
			return SetUseCount(bmp, -1);
		}
	}

	/**
	 * 降低Bitmap哈希缓存使用次数，使用结果为0的话就会放置在LRU最后一位.
	 * @param bmp
	 * @return 降低完后的次数
	 */
	public int ReduceUseCount(Bitmap bmp, boolean isForce){
		if(isForce == false)
			return ReduceUseCount(bmp);
		else{
			synchronized (mHashRefsCount) {
				CleanHashUseCount();
				if(bmp == null)
					return 0;
				// Forcing removes the count entirely instead of decrementing it, and always
				// returns 0.
				mHashRefsCount.remove(bmp);
			}
		}
		return 0;
	}

	/**
	 * 清理hash使用次数
	 */
	private void CleanHashUseCount(){
		// Iterates over a copy so entries can be removed from the live map during the loop.
		HashMap<Bitmap, Integer> tmp = new HashMap<Bitmap, Integer>();
		tmp.putAll(mHashRefsCount);
		Bitmap key;
		int val;
		Iterator<Map.Entry<Bitmap, Integer>> iter = tmp.entrySet().iterator(); 
		while(iter.hasNext()){
			Map.Entry<Bitmap, Integer> entry = iter.next();
			key = entry.getKey();
			val = entry.getValue().intValue();
			if(val <= 0 || key == null || key.isRecycled())
				mHashRefsCount.remove(key);
		}
		tmp.clear();
		tmp = null;
	}

	/**
	 * 清理所有数据
	 */
	public void ClearCache(){
		// evictAll reports each entry as evicted, so bitmaps with no use count are recycled.
		if(mLruCache != null)
			mLruCache.evictAll();
		if(mKeyHashMap != null)
			mKeyHashMap.clear();
	}


	/**
	 * 根据地址设置缓存图片到内容显示框
	 * @param miv
	 * @param url url地址，是需要动态下载的图片地址，如果为空，就直接返回空的图片
	 * @param isRefresh 是否刷新下载图片
	 */
	public void SetImage(MaskImageView miv, final String url, boolean isRefresh){
		// A url that is empty or shorter than four characters counts as no image, and the
		// placeholder is restored.
		if(TextUtils.isEmpty(url) || url.length() < 4){
			miv.Restore();
			return;
		}
		int width = miv.GetWidth();
		int height = miv.GetHeight();
		// Bitmaps are cached per view size. For example, a 100x200 view uses real_key "100_200"
		// under the url.
		String key = new StringBuilder().append(width).append("_").append(height).toString();
		long timeout = 30L * 24 * 3600 * 1000;
		// Avatar urls use a 7-day timeout.
		if(url.indexOf("/avatar") != -1) //判断是否是获取的用户头像
			timeout = 7 * 24 * 3600 * 1000;
		HttpRequestAsyncTaskQueue.getInstance().AddTask(miv, new HttpStreamAsyncTask(url, key, miv, isRefresh).SetRequestType(HttpRequestType.CACHE_TIMEOUT_AND_SERVER).SetCacheTimeout(timeout).SetShowProgress(false), new OnHttpRequestImgListener() {
			@Override
			public void OnSuccess(HttpInvokeItem item, boolean isCache, String key, String url) {
				Bitmap bitmap = GetBitmap(url, key);
				// The bitmap is shown only if the view still wants this url and is not scrolling.
				// Otherwise it is recycled while its entry stays in the LRU, and GetBitmap later
				// treats that entry as a miss; a bitmap that another view shows is kept.
				if(bitmap != null && url.equals(miv.mUrl) && !miv.mIsScrolling){ //判断url是否相等，避免加载图片的时候出现显示错乱
					//解决滚动加载逻辑，就是不管是否缓存在，只将不在滚动状态下的图片进行设置
					SetUseCount(bitmap, 1);
					miv.UpdateBitmap(bitmap);
				}
				else if(bitmap != null && GetUseCount(bitmap) <= 0){
					bitmap.recycle();
					bitmap = null;
				}
			}

			@Override
			public void OnProgress(long total_bytes, long downloaded_bytes) {
				if(miv.mOnProgressListener != null){
					miv.mOnProgressListener.OnProgress(total_bytes, downloaded_bytes);
				}
			}
			@Override
			public void OnFail(boolean isCache, String reason) {
				miv.Restore();
				if(reason != null && miv.mOnProgressListener != null){
					miv.mOnProgressListener.OnFail(reason);
				}
			}
		});
	}

	/**
	 * 根据地址设置缓存图片到内容显示框（只获取缓存里面的图片）
	 * @param miv 
	 * @param url 需要加载的图片地址，如果为空返回空的图片
	 * @return 是否加载到图片
	 */
	public boolean DrawCacheImage(MaskImageView miv, final String url){
		Bitmap mBitmap = null;
		// An empty url counts as drawn: the placeholder is restored and true is returned.
		if(TextUtils.isEmpty(url)){
			miv.Restore();
			return true;
		}
		int width = miv.GetWidth();
		int height = miv.GetHeight();
		String key = new StringBuilder().append(width).append("_").append(height).toString();
		mBitmap = GetBitmap(url, key);
		if(mBitmap == null){
			return false;
		}
		else{
			// Same use count as SetImage, so the bitmap survives eviction while it is shown.
			SetUseCount(mBitmap, 1);
			miv.UpdateBitmap(mBitmap);
			return true;
		}
	}


}
