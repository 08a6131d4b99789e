package com.quavivia.android.http.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quavivia.android.http.LibraryTest;
import com.quavivia.android.http.cache.HttpStreamCache;
import com.quavivia.android.http.image.ImageDrawableUtils;
import com.quavivia.android.http.listener.OnUploadFileListener;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileRequestTest extends LibraryTest {

	private static final byte[] DATA = "0123456789abcdef\r\n\u0000\u00ff end".getBytes(StandardCharsets.ISO_8859_1);

	private String Download(HttpStreamAsyncTask task) throws Exception {
		final FileEvents events = new FileEvents();
		HttpRequestAsyncTaskQueue.getInstance().AddTask(task, events);
		WaitFor(() -> events.mList.size() == 1);
		return events.mList.get(0);
	}

	private String Upload(HttpUploadFileAsyncTask task) throws Exception {
		final List<String> events = new ArrayList<String>();
		HttpRequestAsyncTaskQueue.getInstance().AddTask(task, new OnUploadFileListener() {
			@Override
			public void OnSuccess(String file, String response) {
				events.add("ok " + file + " " + response);
			}

			@Override
			public void OnFail(String file, String reason) {
				events.add("fail " + file + " " + reason);
			}
		});
		WaitFor(() -> events.size() == 1);
		return events.get(0);
	}

	private int[] ImageSize(String url) throws Exception {
		final int[] size = {-1, -1};
		ImageDrawableUtils.getImageWHByUrlOrFilePath(url, (w, h) -> {
			size[0] = w;
			size[1] = h;
		});
		WaitFor(() -> size[0] != -1);
		return size;
	}

	@Test
	public void DownloadsIntoFileCacheThenAnswersFromIt() throws Exception {
		Serve("/file.bin", 200, DATA, 0);
		String path = HttpStreamCache.getInstance().GetFilePath(Url("/file.bin"));
		assertEquals("ok false " + path, Download(new HttpStreamAsyncTask(Url("/file.bin"))));
		assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
		assertEquals("ok true " + path, Download(new HttpStreamAsyncTask(Url("/file.bin")).SetRequestType(1)));
		assertEquals(1, Hits("/file.bin"));
	}

	@Test
	public void FullReplyReplacesWhatIsThereWithProgressAndSavePath() throws Exception {
		Serve("/again.bin", 200, DATA, 0);
		String path = HttpStreamCache.getInstance().GetFilePath(Url("/again.bin"));
		Files.write(new File(path).toPath(), new byte[DATA.length * 2]);
		Download(new HttpStreamAsyncTask(Url("/again.bin")).SetShowProgress(true));
		Download(new HttpStreamAsyncTask(Url("/again.bin")).SetShowProgress(true));
		assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
		String save = mApp.getFilesDir() + "/saved.bin";
		assertEquals("ok false " + save, Download(new HttpStreamAsyncTask(Url("/again.bin")).SetSavePath(save).SetShowProgress(true)));
		assertArrayEquals(DATA, Files.readAllBytes(new File(save).toPath()));
	}

	@Test
	public void ShowProgressReportsGrowingCountsUpToTheLength() throws Exception {
		Serve("/big.bin", 200, new byte[70001], 0);
		final List<long[]> counts = new ArrayList<long[]>();
		final FileEvents events = new FileEvents() {
			@Override
			public void OnProgress(long count, long total) {
				counts.add(new long[] {count, total});
			}
		};
		HttpRequestAsyncTaskQueue.getInstance().AddTask(new HttpStreamAsyncTask(Url("/big.bin")).SetShowProgress(true), events);
		WaitFor(() -> events.mList.size() == 1);
		for(int i = 1; i < counts.size(); i++){
			assertTrue(counts.get(i)[0] >= counts.get(i - 1)[0]);
		}
		assertArrayEquals(new long[] {70001, 70001}, counts.get(counts.size() - 1));
		counts.clear();
		HttpRequestAsyncTaskQueue.getInstance().AddTask(new HttpStreamAsyncTask(Url("/big.bin")).SetShowProgress(false), events);
		WaitFor(() -> events.mList.size() == 2);
		assertTrue(counts.isEmpty());
	}

	@Test
	public void UploadsFileAsMultipartWithParamsInQuery() throws Exception {
		Serve("/up", 200, "done");
		File file = new File(mApp.getFilesDir(), "up.bin");
		Files.write(file.toPath(), DATA);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("a", "1 2");
		assertEquals("ok k1 done\n", Upload(new HttpUploadFileAsyncTask("k1", file.getPath(), Url("/up"), "file").SetRequestParams(params)));
		assertTrue(mQuery.endsWith("a=1+2"));
		String boundary = mContentType.substring(mContentType.indexOf("boundary=") + 9);
		String body = new String(mBody, StandardCharsets.ISO_8859_1);
		assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.bin\"\r\n"));
		int start = body.indexOf("\r\n\r\n") + 4;
		assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
		assertEquals(new String(DATA, StandardCharsets.ISO_8859_1), body.substring(start, body.length() - boundary.length() - 8));
		File named = new File(mApp.getFilesDir(), "头像 1.png");
		Files.write(named.toPath(), DATA);
		Upload(new HttpUploadFileAsyncTask("k4", named.getPath(), Url("/up"), "photo"));
		assertTrue(new String(mBody, StandardCharsets.UTF_8).contains("name=\"photo\"; filename=\"头像 1.png\"\r\n"));
		assertEquals("ok k5 done\n", Upload(new HttpUploadFileAsyncTask("k5", file.getPath(), Url("/up") + "?", "file").SetRequestParams(new HashMap<String, String>())));
	}

	@Test
	public void UploadReportsUnreadableFileAndServerError() throws Exception {
		Serve("/up500", 500, "no");
		String missing = mApp.getFilesDir() + "/missing.bin";
		assertEquals("fail k2 读取文件失败:" + missing, Upload(new HttpUploadFileAsyncTask("k2", missing, Url("/up500"), "file")));
		assertEquals(0, Hits("/up500"));
		File file = new File(mApp.getFilesDir(), "up.bin");
		Files.write(file.toPath(), DATA);
		assertEquals("fail k3 返回状态码：500，请求url：" + Url("/up500"), Upload(new HttpUploadFileAsyncTask("k3", file.getPath(), Url("/up500"), "file")));
	}

	/**
	 * Robolectric's default graphics decode any bytes, even none, to a bitmap, so the 0, 0 of a
	 * failure cannot show here; its native graphics have no Linux Arm build.
	 */
	@Test
	public void ImageSizeAtUrlAndFilePath() throws Exception {
		Serve("/img.png", 200, Png(30, 20), 0);
		assertArrayEquals(new int[] {30, 20}, ImageSize(Url("/img.png")));
		File file = new File(mApp.getFilesDir(), "pic.png");
		Files.write(file.toPath(), Png(33, 12));
		assertArrayEquals(new int[] {33, 12}, ImageSize(file.getPath()));
		for(File fd : new File("/proc/self/fd").listFiles()){
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
		}
	}
}
