/*
 * Holds one shared cache, created lazily under double-checked locking. ClearCacheBitmap deletes a
 * key's stored data, then recycles and drops every in-memory bitmap filed under that key.
 */
package com.quavivia.android.http.cache;

public class HttpStreamCache extends Cache {

	private static volatile HttpStreamCache instance;
	
	public static HttpStreamCache getInstance(){
		if(instance == null){
			synchronized (HttpStreamCache.class) {
				if(instance == null){
					instance = new HttpStreamCache();
				}
			}
		}
		return instance;
	}

	/**
	 * 删除数据及清空对应缓存图片
	 * @param key
	 */
	public void ClearCacheBitmap(String key){
		Delete(key);
		BitmapCache.getInstance().ClearCache(key);
	}
}
