package com.quavivia.android.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quavivia.android.http.config.AppConfig;
import com.quavivia.android.http.listener.OnHttpRequestImgListener;
import com.quavivia.android.http.listener.OnHttpRequestTextListener;
import com.quavivia.android.http.net.HttpInvokeItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Sets the library up as an app does, with a server on 127.0.0.1 that counts each path's hits
 * and keeps the last request's query, headers and body.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTest {
	protected Application mApp;
	protected HttpServer mServer;
	protected Map<String, AtomicInteger> mHits = new ConcurrentHashMap<String, AtomicInteger>();
	protected volatile String mQuery;
	protected volatile String mContentType;
	protected volatile String mHeader;
	protected volatile byte[] mBody;

	@Before
	public void SetUpLibrary() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// The external storage dir is new for each test, so the paths of an earlier one go.
		AppConfig.getInstance().SetCrashPath(null);
		AppConfig.getInstance().SetTextCachePath(null);
		AppConfig.getInstance().SetFileCachePath(null);
		AppConfig.getInstance().SetCameraCachePath(null);
		QuaviViaHttpApplication.getInstance().initData("test", mApp);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	@After
	public void StopServer() {
		mServer.stop(0);
	}

	protected String Url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	protected int Hits(String path) {
		AtomicInteger hits = mHits.get(path);
		return hits == null ? 0 : hits.get();
	}

	/**
	 * Serves body with status on path, after delayMs.
	 */
	protected void Serve(final String path, final int status, final byte[] body, final long delayMs) {
		mServer.createContext(path, exchange -> {
			mHits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			mQuery = exchange.getRequestURI().getRawQuery();
			mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			mHeader = exchange.getRequestHeaders().getFirst("X-Test");
			mBody = exchange.getRequestBody().readAllBytes();
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				return;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
	}

	protected void Serve(String path, int status, String body) {
		Serve(path, status, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0);
	}

	/**
	 * A real PNG of w x h, one colour each half, as a server or a file would hold it.
	 */
	public static byte[] Png(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++){
			for(int y = 0; y < h; y++){
				image.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Runs the main looper until done holds, as the app's main thread would.
	 */
	protected void WaitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while(!done.call()){
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Keeps each callback as a line such as "ok false body" or "fail true reason".
	 */
	public static class TextEvents implements OnHttpRequestTextListener {
		public final List<String> mList = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void OnSuccess(HttpInvokeItem ii, boolean isCache, String response) {
			mList.add("ok " + isCache + " " + response);
		}

		@Override
		public void OnProgress(long count, long total) {
		}

		@Override
		public void OnFail(boolean isCache, String reason) {
			mList.add("fail " + isCache + " " + reason);
		}
	}

	/**
	 * The same for file and image requests, whose success names the file.
	 */
	public static class FileEvents extends TextEvents implements OnHttpRequestImgListener {
		@Override
		public void OnSuccess(HttpInvokeItem ii, boolean isCache, String fileName, String url) {
			mList.add("ok " + isCache + " " + fileName);
		}
	}
}
