/*
 * Checks what initData leaves behind: folders and paths under an external storage root named after
 * the app, screen metrics, three executors, cache folders, the lock file and the installed crash
 * handler. The other two tests exercise the file lock against a second channel, and the crash
 * handler's report and hand-on. Both rely on the fresh storage and the initData call that
 * LibraryTest makes before each test.
 */
package com.quavivia.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.quavivia.android.http.cache.HttpStreamCache;
import com.quavivia.android.http.cache.HttpTextCache;
import com.quavivia.android.http.config.AppConfig;
import com.quavivia.android.http.config.RunConfig;
import com.quavivia.android.http.exception.CrashHandler;
import com.quavivia.android.http.net.HttpRequestAsyncTaskQueue;

import com.quavivia.android.http.lock.FLock;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SetupTest extends LibraryTest {

	@Test
	public void InitDataSetsUpFoldersPathsMetricsExecutorsCachesLockAndCrashHandler() {
		// The root is the app name "test", which LibraryTest passes to initData, under external
		// storage, with a trailing separator that every sub path below extends.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test/";
		assertEquals("test", QuaviViaHttpApplication.getInstance().getAppName());
		assertSame(mApp, QuaviViaHttpApplication.getAppContext());
		assertEquals(root, AppConfig.getInstance().GetRootPath());
		assertEquals(root + "crash/", AppConfig.getInstance().GetCrashPath());
		assertEquals(root + "cachetext/", AppConfig.getInstance().GetTextCachePath());
		assertEquals(root + "cachefile/", AppConfig.getInstance().GetFileCachePath());
		assertEquals(root + "camera/", AppConfig.getInstance().GetCameraCachePath());
		// Only the two cache folders and the lock file must exist; the crash and camera folders
		// are checked as paths only.
		assertTrue(new File(root + "cachetext").isDirectory());
		assertTrue(new File(root + "cachefile").isDirectory());
		assertTrue(new File(root + "file.lock").isFile());
		assertEquals(mApp.getResources().getDisplayMetrics().widthPixels, RunConfig.getInstance().GetScreenWidth());
		assertEquals(mApp.getResources().getDisplayMetrics().heightPixels, RunConfig.getInstance().GetScreenHeight());
		assertEquals(mApp.getResources().getDisplayMetrics().density, RunConfig.getInstance().GetScreenDensity(), 0);
		assertNotNull(HttpRequestAsyncTaskQueue.getInstance().GetHttpTextTaskExecutor());
		assertNotNull(HttpRequestAsyncTaskQueue.getInstance().GetHttpStreamTaskExecutor());
		assertNotNull(HttpRequestAsyncTaskQueue.getInstance().GetHttpUploadTaskExecutor());
		// A url holding '/', '?' and '=' must still map to a file inside its cache folder.
		assertTrue(HttpTextCache.getInstance().GetFilePath("http://a/b?c=1").startsWith(root + "cachetext/"));
		assertTrue(HttpStreamCache.getInstance().GetFilePath("http://a/b?c=1").startsWith(root + "cachefile/"));
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void FileLockKeepsOtherChannelsOutUntilReleased() throws Exception {
		String path = mApp.getFilesDir() + "/app.lock";
		FLock.getInstance().SetLockFile(path);
		assertTrue(new File(path).isFile());
		FLock.getInstance().Lock();
		// The channel is opened "rw" because an exclusive tryLock needs a writable channel. Within
		// one JVM, an overlapping lock throws OverlappingFileLockException instead of returning
		// null, and that is how the held lock shows.
		FileChannel other = new RandomAccessFile(path, "rw").getChannel();
		assertThrows(OverlappingFileLockException.class, () -> other.tryLock());
		FLock.getInstance().Release();
		// After Release, the same range locks at once.
		other.tryLock().release();
		other.close();
	}

	@Test
	public void UncaughtExceptionLeavesReportInCrashPathAndReachesPreviousHandler() throws Exception {
		final List<Throwable> previous = new ArrayList<Throwable>();
		// This handler is installed before initData runs again, so CrashHandler.init finds the
		// lambda as the current default and keeps it as the handler to hand on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> previous.add(ex));
		QuaviViaHttpApplication.getInstance().initData("test", mApp);
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		// The uncaught exception is dispatched on the dying thread itself, so once join returns
		// both the report and the hand-on are done.
		thread.join();
		assertEquals("boom", previous.get(0).getMessage());
		File[] reports = new File(AppConfig.getInstance().GetCrashPath()).listFiles();
		// The crash folder is fresh for each test, so one crash leaves exactly one report.
		assertEquals(1, reports.length);
		String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("java.lang.IllegalStateException: boom"));
		// The stack trace is written whole, including frames from this test's lambda.
		assertTrue(report.contains("at com.quavivia.android.http.SetupTest"));
	}
}
