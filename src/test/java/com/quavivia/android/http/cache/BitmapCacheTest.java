/*
 * Exercises BitmapCache as a map from a url and a size key to a bitmap. It covers lookup, listing
 * a url's keys, replacing an entry on refresh, clearing one url or all of them, and the use count
 * that protects a bitmap a view shows. Each test uses its own urls, so entries left in the shared
 * singleton by another test cannot match.
 */
package com.quavivia.android.http.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.alvotor.ui.MaskImageView;
import com.quavivia.android.http.LibraryTest;

import org.junit.Test;

import java.util.Arrays;

public class BitmapCacheTest extends LibraryTest {

	private final BitmapCache mCache = BitmapCache.getInstance();

	/**
	 * A small real bitmap, enough for isRecycled to show whether the cache let go of it.
	 */
	private static Bitmap Bitmap() {
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void AddsAndFindsBitmapsByHashAndRealKey() {
		Bitmap small = Bitmap();
		Bitmap large = Bitmap();
		// The same url at two size keys makes two entries, and a key that was never added gives
		// null.
		mCache.AddBitmap(small, "u1", "100_200", false);
		mCache.AddBitmap(large, "u1", "300_400", false);
		assertSame(small, mCache.GetBitmap("u1", "100_200"));
		assertNull(mCache.GetBitmap("u1", "1_1"));
		assertEquals(Arrays.asList("100_200", "300_400"), mCache.GetBitmapKeyList("u1").stream().sorted().toList());
		Bitmap other = Bitmap();
		// Without refresh, a second bitmap for a key already taken is ignored; with refresh it
		// replaces the first one, which is recycled.
		mCache.AddBitmap(other, "u1", "100_200", false);
		assertSame(small, mCache.GetBitmap("u1", "100_200"));
		mCache.AddBitmap(other, "u1", "100_200", true);
		assertSame(other, mCache.GetBitmap("u1", "100_200"));
		assertTrue(small.isRecycled());
	}

	@Test
	public void ClearingRecyclesAndDropsKeys() {
		Bitmap one = Bitmap();
		Bitmap two = Bitmap();
		mCache.AddBitmap(one, "u2", "1_1", false);
		mCache.AddBitmap(two, "u3", "1_1", false);
		mCache.ClearCache("u2");
		assertTrue(one.isRecycled());
		assertNull(mCache.GetBitmap("u2", "1_1"));
		assertTrue(mCache.GetBitmapKeyList("u2").isEmpty());
		assertSame(two, mCache.GetBitmap("u3", "1_1"));
		// With no url, every entry goes, each is recycled, and the key lists empty.
		mCache.ClearCache();
		assertTrue(two.isRecycled());
		assertTrue(mCache.GetBitmapKeyList("u3").isEmpty());
	}

	@Test
	public void ClearingAUrlClearsItAtEverySize() {
		Bitmap large = Bitmap();
		Bitmap small = Bitmap();
		mCache.AddBitmap(large, "http://h/two", "100_100", false);
		mCache.AddBitmap(small, "http://h/two", "40_40", false);
		mCache.ClearCache("http://h/two");
		assertTrue(large.isRecycled() && small.isRecycled());
		assertTrue(mCache.GetBitmapKeyList("http://h/two").isEmpty());
	}

	@Test
	public void RefreshedBitmapStaysListedSoClearingFindsIt() {
		Bitmap fresh = Bitmap();
		// Refreshing an entry must neither list its key twice nor drop it, so clearing still
		// reaches the fresh bitmap.
		mCache.AddBitmap(Bitmap(), "http://h/r", "10_10", false);
		mCache.AddBitmap(fresh, "http://h/r", "10_10", true);
		assertEquals(Arrays.asList("10_10"), mCache.GetBitmapKeyList("http://h/r"));
		mCache.ClearCache("http://h/r");
		assertTrue(fresh.isRecycled());
		assertNull(mCache.GetBitmap("http://h/r", "10_10"));
	}

	@Test
	public void UrlHoldingAnAmpersandLosesItsKeyWhenCleared() {
		// A url with '&' in its query must still have its key list emptied by clearing.
		mCache.AddBitmap(Bitmap(), "http://h/thumb?id=5&w=64", "64_64", false);
		mCache.ClearCache("http://h/thumb?id=5&w=64");
		assertTrue(mCache.GetBitmapKeyList("http://h/thumb?id=5&w=64").isEmpty());
	}

	@Test
	public void UseCountKeepsAShownBitmapThroughEviction() {
		Bitmap shown = Bitmap();
		Bitmap unused = Bitmap();
		mCache.AddBitmap(shown, "http://h/u4", "10_10", false);
		mCache.AddBitmap(unused, "u5", "10_10", false);
		MaskImageView view = new MaskImageView(mApp);
		view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		// A 10 x 10 view finds the "10_10" entry in memory and counts one use of it.
		view.SetUrl("http://h/u4");
		assertSame(shown, view.mBitmap);
		assertEquals(1, mCache.GetUseCount(shown));
		// Clearing recycles only unused bitmaps; the shown one survives, and releasing the view's
		// single use brings the count to 0.
		mCache.ClearCache();
		assertFalse(shown.isRecycled());
		assertTrue(unused.isRecycled());
		assertEquals(0, mCache.ReduceUseCount(shown));
	}

	@Test
	public void ClearCacheBitmapDeletesFileAndBitmaps() {
		Bitmap bitmap = Bitmap();
		HttpStreamCache.getInstance().Write("http://h/u6", "data");
		HttpStreamCache.getInstance().WriteLoadTime("http://h/u6");
		mCache.AddBitmap(bitmap, "http://h/u6", "1_1", false);
		// Clearing through the stream cache removes both the file and the url's bitmap. As in
		// Cache, where a timeout of 0 never expires by age, true here means the file or its
		// load-time record is gone.
		HttpStreamCache.getInstance().ClearCacheBitmap("http://h/u6");
		assertFalse(HttpStreamCache.getInstance().GetFile("http://h/u6").exists());
		assertTrue(HttpStreamCache.getInstance().CheckFileIsExpire("http://h/u6", 0));
		assertTrue(bitmap.isRecycled());
		assertNull(mCache.GetBitmap("http://h/u6", "1_1"));
	}
}
