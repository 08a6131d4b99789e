/*
 * Drives the image views against the local server through the main looper. It covers MaskImageView
 * loading from the network, from memory, from a local file and from a url deferred while
 * scrolling. It also covers LoaderImageView's spinner, MaskLoadingView's timeout and refresh
 * click, and the adapter's batch recycle. Callbacks from views built by View land in mEvents, so
 * tests assert the order of successes and failures. WaitFor and Idle pump the looper so that
 * background loads can post their results.
 */
package com.alvotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.android.http.LibraryTest;
import com.quavivia.android.http.adapter.QuaviViaAdapter;
import com.quavivia.android.http.cache.BitmapCache;
import com.quavivia.android.http.cache.HttpStreamCache;
import com.quavivia.android.http.listener.OnProgressListener;
import com.qyx.android.http.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ViewTest extends LibraryTest {

	/**
	 * Shared by every view a test builds; entries are "ok" or "fail " plus the reason, in callback
	 * order.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * The view is sized through layout params, and its cache key follows that size: View(100) is
	 * found under "100_100" below.
	 */
	private MaskImageView View(int size) {
		MaskImageView view = new MaskImageView(mApp);
		view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		view.SetSrc(R.drawable.loading);
		view.OnProgress(new OnProgressListener() {
			@Override
			public void OnSuccess(View view) {
				mEvents.add("ok");
			}

			@Override
			public void OnProgress(long current, long total) {
			}

			@Override
			public void OnFail(String reason) {
				mEvents.add("fail " + reason);
			}
		});
		return view;
	}

	/**
	 * Pumps the main looper for about ms, so that work which would otherwise have run shows it did
	 * not; WaitFor's 10 s limit bounds ms.
	 */
	private void Idle(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		WaitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void MaskImageViewLoadsOnceThenDrawsFromMemoryAndRecycles() throws Exception {
		Serve("/a.png", 200, Png(40, 40), 0);
		// A copy cached 31 days ago has expired, so the server is asked.
		String cached = HttpStreamCache.getInstance().GetFilePath(Url("/a.png"));
		Files.write(new File(cached).toPath(), Png(10, 10));
		// 31L keeps the product in long: 31 * 24 * 3600 * 1000 is 2,678,400,000, past the int
		// maximum, so int arithmetic would wrap to a negative offset.
		Files.write(new File(cached + ".time").toPath(), String.valueOf(System.currentTimeMillis() - 31L * 24 * 3600 * 1000).getBytes());
		final MaskImageView first = View(100);
		first.SetUrl(Url("/a.png"));
		// mIsDefault goes false once a real bitmap replaces the placeholder; the width of 40 then
		// shows that the server copy won over the stale 10 x 10 one.
		WaitFor(() -> !first.mIsDefault);
		assertEquals(40, first.mBitmap.getWidth());
		assertSame(first.mBitmap, BitmapCache.getInstance().GetBitmap(Url("/a.png"), "100_100"));
		assertTrue(BitmapCache.getInstance().GetBitmapKeyList(Url("/a.png")).contains("100_100"));
		MaskImageView second = View(100);
		second.SetUrl(Url("/a.png"));
		// There is no wait here: a second view of the same size must take the bitmap from memory
		// at once, and a single hit means the server was asked only once.
		assertSame(first.mBitmap, second.mBitmap);
		assertEquals(1, Hits("/a.png"));
		assertEquals("[ok, ok]", mEvents.toString());
		Bitmap shown = first.mBitmap;
		// Neither a view of the same size that scrolled away before its load landed, nor a
		// refresh, recycles the bitmap that the two views show.
		MaskImageView scrolled = View(100);
		scrolled.mIsScrolling = true;
		BitmapCache.getInstance().SetImage(scrolled, Url("/a.png"), false);
		Idle(300);
		final MaskImageView refreshed = View(100);
		refreshed.SetUrl(Url("/a.png"), true);
		WaitFor(() -> !refreshed.mIsDefault);
		assertFalse(shown.isRecycled());
		// The bitmap survives until the last of the two views showing it lets go, so release goes
		// by use and not by the first Recycle.
		first.Recycle();
		assertFalse(shown.isRecycled());
		second.Recycle();
		assertTrue(shown.isRecycled());
	}

	@Test
	public void MaskImageViewPlaceholderLocalFileScrollingAndFailure() throws Exception {
		final MaskImageView view = View(50);
		Object placeholder = view.getDrawable();
		assertNotNull(placeholder);
		// A blank url leaves the placeholder in place.
		view.SetUrl("  ");
		assertTrue(view.mIsDefault);
		File file = new File(mApp.getFilesDir(), "local.png");
		Files.write(file.toPath(), Png(20, 10));
		// A plain file path loads without the server.
		view.SetUrl(file.getPath());
		WaitFor(() -> !view.mIsDefault);
		assertEquals(20, view.mBitmap.getWidth());
		view.Restore();
		assertSame(placeholder, view.getDrawable());
		Serve("/scroll.png", 200, Png(30, 30), 0);
		// While scrolling, the url is only remembered: 300 ms later nothing has been requested,
		// and StopScroll starts the load.
		view.SetScrollUrl(Url("/scroll.png"), true);
		Idle(300);
		assertTrue(view.mIsDefault);
		assertEquals(0, Hits("/scroll.png"));
		view.StopScroll();
		WaitFor(() -> !view.mIsDefault);
		assertEquals(30, view.mBitmap.getWidth());
		Serve("/bad.png", 404, "");
		view.SetUrl(Url("/bad.png"));
		// The events so far are the local file's ok, the scroll url's ok and now this failure, so
		// the failure sits at index 2 and the decode failure below at index 3.
		WaitFor(() -> mEvents.size() == 3);
		assertTrue(mEvents.get(2).startsWith("fail Status Code: 404"));
		assertTrue(view.mIsDefault);
		// A failed load falls back to the very same placeholder drawable.
		assertSame(placeholder, view.getDrawable());
		// As on a device, bytes that are no image decode to null: a failure, and the file goes.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Serve("/text.png", 200, "no image");
		view.SetUrl(Url("/text.png"));
		WaitFor(() -> mEvents.size() == 4);
		assertEquals("fail 图片解码失败", mEvents.get(3));
		// The undecodable download is expected to be deleted from the stream cache.
		assertFalse(HttpStreamCache.getInstance().GetFile(Url("/text.png")).exists());
	}

	@Test
	public void LoaderImageViewShowsSpinnerUntilLoaded() throws Exception {
		Serve("/b.png", 200, Png(16, 16), 0);
		Files.write(new File("/tmp/quavivia-loader-image-view.png").toPath(), Png(16, 16));
		XmlResourceParser parser = mApp.getResources().getXml(mApp.getResources().getIdentifier("loader_image_view", "xml", mApp.getPackageName()));
		while(parser.next() != XmlResourceParser.START_TAG);
		final LoaderImageView fromXml = new LoaderImageView(mApp, Xml.asAttributeSet(parser));
		assertEquals(ImageView.ScaleType.FIT_XY, fromXml.GetImageView().getScaleType());
		assertEquals(R.drawable.loading, fromXml.GetImageView().mSrc);
		// Child 1 is visible right after construction and must go once the image is no longer the
		// default.
		assertEquals(View.VISIBLE, fromXml.getChildAt(1).getVisibility());
		WaitFor(() -> fromXml.getChildAt(1).getVisibility() == View.GONE);
		assertFalse(fromXml.GetImageView().mIsDefault);
		final LoaderImageView fromCode = new LoaderImageView(mApp, Url("/b.png"));
		assertEquals(View.VISIBLE, fromCode.getChildAt(1).getVisibility());
		WaitFor(() -> fromCode.getChildAt(1).getVisibility() == View.GONE);
		// A blank url hides the spinner at once.
		fromCode.SetUrl(" ");
		assertEquals(View.GONE, fromCode.getChildAt(1).getVisibility());
	}

	@Test
	public void MaskLoadingViewTimesOutToRefreshAndRefreshesOnClick() {
		// An empty attribute set builds the view with its defaults; children 0, 1 and 2 are the
		// click image, the loading indicator and the title.
		MaskLoadingView view = new MaskLoadingView(mApp, Robolectric.buildAttributeSet().build());
		TextView title = (TextView) view.getChildAt(2);
		view.SetLoadingTitle("wait");
		view.SetTitle("tap");
		view.OnClickRefresh(() -> mEvents.add("refresh"));
		assertEquals("wait", title.getText().toString());
		assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
		// A click during loading must not call the refresh listener.
		view.performClick();
		assertTrue(mEvents.isEmpty());
		// Robolectric's paused looper advances a virtual clock, so the timeout is found at 30 s
		// without real waiting: the view is still loading at 29 s and in the refresh state at 30
		// s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(view.mIsLoading);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(view.mIsLoading);
		assertEquals("tap", title.getText().toString());
		assertEquals(View.GONE, view.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
		// Outside loading, a new loading title is only stored; it shows on the next load.
		view.SetLoadingTitle("again");
		assertEquals("tap", title.getText().toString());
		view.SetClickImage(R.drawable.loading);
		assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());
		// Clicking the image and then the view gives exactly one refresh, which restarts loading
		// with the stored title.
		view.getChildAt(0).performClick();
		view.performClick();
		assertEquals("[refresh]", mEvents.toString());
		assertTrue(view.mIsLoading);
		assertEquals("again", title.getText().toString());
	}

	@Test
	public void AdapterRecyclesItsViewsTogetherThenForgetsThem() {
		QuaviViaAdapter adapter = new QuaviViaAdapter();
		MaskImageView first = View(10);
		MaskImageView second = View(10);
		first.UpdateBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		second.UpdateBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		Bitmap one = first.mBitmap;
		Bitmap two = second.mBitmap;
		adapter.AddRecycleMaskImageView(first);
		adapter.AddRecycleMaskImageView(second);
		// One call recycles the bitmap of each registered view and empties the set of registered
		// views.
		adapter.RecycleMaskImageView();
		assertTrue(one.isRecycled());
		assertTrue(two.isRecycled());
		assertTrue(adapter.mRecycleMaskImageViewHashSet.isEmpty());
	}
}
