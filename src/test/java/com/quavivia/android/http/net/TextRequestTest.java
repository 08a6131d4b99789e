/*
 * Runs text requests against the local test server. It checks how each HttpRequestType combines
 * the text cache with the server, and how events report success, whether the text came from the
 * cache, and failures. It also checks how typed items build GET queries, headers, and form or JSON
 * POST bodies, and how they parse results. Cached entries are written together with a load time,
 * and a short sleep makes them older than a 10 ms timeout. The last test checks that cancelling by
 * URL or by key silences both text and stream tasks.
 */
package com.quavivia.android.http.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavivia.android.http.LibraryTest;
import com.quavivia.android.http.cache.HttpTextCache;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class TextRequestTest extends LibraryTest {

	/**
	 * Upper-cases the body, so a parsed result can be told apart from the raw text in the events.
	 */
	static class UpperItem extends HttpInvokeItem {
		@Override
		protected Object DeserializeResult(String responseBody) {
			return responseBody.toUpperCase();
		}
	}

	/**
	 * Queues the task and waits until at least count events arrive, then joins them with " | " so
	 * that modes reporting twice are compared as one string.
	 */
	private String Fetch(HttpTextAsyncTask task, final int count) throws Exception {
		final TextEvents events = new TextEvents();
		HttpRequestAsyncTaskQueue.getInstance().AddTask(task, events);
		WaitFor(() -> events.mList.size() >= count);
		return String.join(" | ", events.mList);
	}

	/**
	 * Writes "cached" and its load time for a URL. When expired is set, it sleeps 20 ms so the
	 * entry is older than the 10 ms timeouts used below.
	 */
	private void Cached(String path, boolean expired) throws Exception {
		HttpTextCache.getInstance().Write(Url(path), "cached");
		HttpTextCache.getInstance().WriteLoadTime(Url(path));
		if(expired)
			Thread.sleep(20);
	}

	@Test
	public void FetchesTextAndCachesIt() throws Exception {
		Serve("/news", 200, "hello\nworld");
		// The newline of the body is gone from the reported text, and the same joined text is
		// stored in the cache.
		assertEquals("ok false helloworld", Fetch(new HttpTextAsyncTask(Url("/news")), 1));
		assertEquals("helloworld", HttpTextCache.getInstance().Get(Url("/news"), 0));
	}

	@Test
	public void ReportsUnreachableServerStatusAndEmptyBody() throws Exception {
		// Binding port 0 picks a free port, and closing it at once leaves a URL that nothing
		// listens on, which must give the network error message.
		ServerSocket socket = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/x";
		socket.close();
		assertEquals("fail false 网络异常，请检查网络", Fetch(new HttpTextAsyncTask(closed), 1));
		Serve("/missing", 404, "gone");
		// Only the start of the message is checked, so more text may follow the URL.
		assertTrue(Fetch(new HttpTextAsyncTask(Url("/missing")), 1).startsWith("fail false Status Code: 404, Url: " + Url("/missing")));
		Serve("/empty", 200, "");
		// A 200 reply with an empty body still counts as a failure.
		assertEquals("fail false 返回数据为空", Fetch(new HttpTextAsyncTask(Url("/empty")), 1));
	}

	@Test
	public void CacheTimeoutAndServerUsesFreshCopyThenServerThenStaleCopy() throws Exception {
		Serve("/fresh", 200, "server");
		Cached("/fresh", false);
		// A 60000 ms timeout keeps the fresh copy in use, so the server gets no hit.
		assertEquals("ok true cached", Fetch(new HttpTextAsyncTask(Url("/fresh")).SetRequestType(HttpRequestType.CACHE_TIMEOUT_AND_SERVER).SetCacheTimeout(60000), 1));
		assertEquals(0, Hits("/fresh"));
		Cached("/fresh", true);
		assertEquals("ok false server", Fetch(new HttpTextAsyncTask(Url("/fresh")).SetRequestType(HttpRequestType.CACHE_TIMEOUT_AND_SERVER).SetCacheTimeout(10), 1));
		Serve("/down", 500, "error");
		Cached("/down", true);
		// Once the copy is stale, the server is tried once, and its 500 reply sends the answer
		// back to the stale copy.
		assertEquals("ok true cached", Fetch(new HttpTextAsyncTask(Url("/down")).SetRequestType(HttpRequestType.CACHE_TIMEOUT_AND_SERVER).SetCacheTimeout(10), 1));
		assertEquals(1, Hits("/down"));
	}

	@Test
	public void CacheFirstAndServerReportsCopyThenServer() throws Exception {
		Serve("/both", 200, "server");
		Cached("/both", false);
		// This mode reports twice: the cached copy first, then the server reply.
		assertEquals("ok true cached | ok false server", Fetch(new HttpTextAsyncTask(Url("/both")).SetRequestType(HttpRequestType.CACHE_FIRST_AND_SERVER), 2));
	}

	@Test
	public void CacheOnlyNeverCallsServer() throws Exception {
		Serve("/local", 200, "server");
		// With nothing cached, CACHE mode fails with a null reason and never calls the server.
		assertEquals("fail false null", Fetch(new HttpTextAsyncTask(Url("/local")).SetRequestType(HttpRequestType.CACHE), 1));
		Cached("/local", false);
		assertEquals("ok true cached", Fetch(new HttpTextAsyncTask(Url("/local")).SetRequestType(HttpRequestType.CACHE), 1));
		assertEquals(0, Hits("/local"));
	}

	@Test
	public void ServerFailAndCacheFallsBackOnlyOnFailure() throws Exception {
		Serve("/up", 200, "server");
		Cached("/up", false);
		assertEquals("ok false server", Fetch(new HttpTextAsyncTask(Url("/up")).SetRequestType(HttpRequestType.SERVER_FAIL_AND_CACHE), 1));
		Serve("/broken", 500, "error");
		Cached("/broken", false);
		// The cached copy is used here only because the server answers 500.
		assertEquals("ok true cached", Fetch(new HttpTextAsyncTask(Url("/broken")).SetRequestType(HttpRequestType.SERVER_FAIL_AND_CACHE), 1));
	}

	@Test
	public void TypedGetSendsQueryAndHeadersAndParsesResult() throws Exception {
		Serve("/typed", 200, "result");
		UpperItem item = new UpperItem();
		item.SetUrl(Url("/typed"));
		// The space and the ampersand must reach the query form-encoded as + and %26.
		item.GetRequestParams().put("q", "a b&c");
		item.GetHeaders().put("X-Test", "yes");
		assertEquals("ok false result", Fetch(new HttpTextAsyncTask(item), 1));
		assertTrue(mQuery.endsWith("q=a+b%26c"));
		assertEquals("yes", mHeader);
		// The result object holds the parsed, upper-cased body, while the event carries the raw
		// text.
		assertEquals("RESULT", item.GetResultObject());
		HttpInvokeItem unparsable = new HttpInvokeItem() {
			@Override
			protected Object DeserializeResult(String responseBody) {
				throw new IllegalStateException("not a result");
			}
		};
		unparsable.SetUrl(Url("/typed"));
		HttpTextAsyncTask task = new HttpTextAsyncTask(unparsable).SetRequestType(HttpRequestType.CACHE_FIRST_AND_SERVER);
		// The copy is written under the URL the task itself will request, so the cache step finds
		// it.
		HttpTextCache.getInstance().Write(task.mHttpRequest.GetRequestUrl(), "cached");
		HttpTextCache.getInstance().WriteLoadTime(task.mHttpRequest.GetRequestUrl());
		// A throwing parser turns both the cached reply and the server reply into failures, with
		// the exception's toString as the reason.
		assertEquals("fail true java.lang.IllegalStateException: not a result | fail false java.lang.IllegalStateException: not a result", Fetch(task, 2));
	}

	@Test
	public void TypedPostSendsFormOrJsonSynchronouslyAndSkipsCache() throws Exception {
		Serve("/post", 200, "posted");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", "a b&c");
		UpperItem item = new UpperItem();
		item.SetUrl(Url("/post"));
		item.SetMethod("POST");
		item.SetRequestParams(params);
		// HttpText.Start finishes before it returns, so the result is ready on the next line.
		new HttpText(item).Start();
		assertEquals("POSTED", item.GetResultObject());
		assertEquals("q=a+b%26c", new String(mBody, StandardCharsets.UTF_8));
		assertTrue(mContentType.startsWith("application/x-www-form-urlencoded"));
		item.SetBodyJson(true);
		Cached("/post", false);
		// Even in CACHE mode with a copy present, the POST goes to the server and reports a
		// success that is not from the cache.
		assertEquals("ok false posted", Fetch(new HttpTextAsyncTask(item).SetRequestType(HttpRequestType.CACHE), 1));
		assertEquals("{\"q\":\"a b&c\"}", new String(mBody, StandardCharsets.UTF_8));
		assertEquals("application/json; charset=UTF-8", mContentType);
		item.SetBodyJson(false);
		// With no params, the POST must send an empty body.
		item.SetRequestParams(null);
		new HttpText(item).Start();
		assertEquals(0, mBody.length);
	}

	@Test
	public void CancelledTasksNeverReport() throws Exception {
		Serve("/slow", 200, "late".getBytes(StandardCharsets.UTF_8), 1000);
		TextEvents events = new TextEvents();
		HttpRequestAsyncTaskQueue.getInstance().AddTask(new HttpTextAsyncTask(Url("/slow")), events);
		// Cancelling right after queueing, by URL here and by the object key below, while the
		// server holds its reply for 1000 ms.
		HttpRequestAsyncTaskQueue.getInstance().CancelTask(Url("/slow"));
		Object key = new Object();
		FileEvents keyed = new FileEvents();
		HttpRequestAsyncTaskQueue.getInstance().AddTask(key, new HttpStreamAsyncTask(Url("/slow")), keyed);
		HttpRequestAsyncTaskQueue.getInstance().CancelTask(key);
		// Waits 1.5 s, past the 1 s server delay, so any late report would have arrived.
		final long end = System.currentTimeMillis() + 1500;
		WaitFor(() -> System.currentTimeMillis() > end);
		assertTrue(events.mList.isEmpty());
		assertTrue(keyed.mList.isEmpty());
	}
}
