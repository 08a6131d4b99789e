/*
 * Provides one shared cache instance, created lazily under double-checked locking on a volatile
 * field.
 */
package com.quavivia.android.http.cache;

public class HttpTextCache extends Cache {

	private static volatile HttpTextCache instance;

	public static HttpTextCache getInstance(){
		if(instance == null){
			synchronized (HttpTextCache.class) {
				if(instance == null)
					instance = new HttpTextCache();
			}
		}
		return instance;
	}
}
