/*
 * Drives the Player and Recorder singletons against Robolectric's media shadows. Every listener
 * callback is logged as a string into one shared list, so each test compares the order of calls as
 * a whole. Playback is timed by idling the main looper, with media durations registered per path.
 * Recording is checked by reading the recorder's private MediaRecorder through reflection and
 * firing its info listener by hand. A nested shadow makes prepare and stop throw as a device
 * would, to show that a failed start leaves the recorder able to start again.
 */
package com.quavivia.android.http.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.quavivia.android.http.LibraryTest;
import com.quavivia.android.http.listener.OnMediaPlayerListener;
import com.quavivia.android.http.listener.OnMediaRecoderListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MediaTest extends LibraryTest {

	/**
	 * JUnit makes a new test instance for each test method, so this log starts empty in each test.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * Advances the main looper's clock by the given seconds and runs each task due in that span;
	 * zero runs only what is already due.
	 */
	private void Idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Registers a duration in milliseconds for a path under the files folder, so the shadow player
	 * can prepare it with no file on disk.
	 */
	private String Media(String name, int durationMs) {
		String path = mApp.getFilesDir() + "/" + name;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return path;
	}

	@Test
	public void PlayerPlaysReportsAndReleasesAtTheEnd() {
		Player player = Player.getInstance();
		player.SetOnMediaPlayerListener(new OnMediaPlayerListener() {
			@Override
			public void onPlayComplete() {
				mEvents.add("complete");
			}

			@Override
			public void onSeekComplete(int position, int max, int width, int height) {
				mEvents.add("at " + position + " of " + max);
			}

			@Override
			public void onFail(String reason) {
				mEvents.add("fail " + reason);
			}
		});
		// With 3000 ms of media, one second of idling yields a single seek report at 1000 of 3000,
		// and two more seconds reach the end, report completion and clear the playing flag.
		player.Play(Media("voice.amr", 3000));
		Idle(0);
		assertTrue(player.GetIsPlaying());
		Idle(1);
		assertEquals("[at 1000 of 3000]", mEvents.toString());
		Idle(2);
		assertEquals("[at 1000 of 3000, complete]", mEvents.toString());
		assertFalse(player.GetIsPlaying());
		player.Play(Media("long.amr", 60000));
		Idle(0);
		// Stopping a 60 s track mid-play must clear the playing flag and add no event, since the
		// next failure is expected at index 2.
		player.Stop();
		assertFalse(player.GetIsPlaying());
		String broken = mApp.getFilesDir() + "/broken.amr";
		// The shadow throws this IOException when the path is set as the data source, and its
		// message must reach onFail as the reason.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
		player.Play(broken);
		assertEquals("fail unreadable", mEvents.get(2));
		assertFalse(player.GetIsPlaying());
	}

	/**
	 * A MediaRecorder as on a device: prepare fails without the output's folder, and stop throws
	 * outside recording.
	 */
	@Implements(MediaRecorder.class)
	public static class DeviceMediaRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			// Refuses to prepare when the output file's parent folder is absent.
			if(!new File(getOutputPath()).getParentFile().exists())
				throw new IllegalStateException("no folder");
			super.prepare();
		}

		@Implementation
		@Override
		protected void stop() {
			// Stop is allowed only while recording.
			if(getState() != STATE_RECORDING)
				throw new IllegalStateException("not recording");
			super.stop();
		}
	}

	/**
	 * Gets the recorder singleton with a listener that logs each callback into mEvents; the setter
	 * returns the recorder, which allows the chained call.
	 */
	private Recorder Recorder() {
		return Recorder.getInstance().SetOnMediaRecoderListener(new OnMediaRecoderListener() {
			@Override
			public void onStart() {
				mEvents.add("start");
			}

			@Override
			public void onOverDuration(int maxDuration) {
				mEvents.add("duration " + maxDuration);
			}

			@Override
			public void onOverMaxFileSize(int maxFileSizeBytes) {
				mEvents.add("size " + maxFileSizeBytes);
			}

			@Override
			public void onFail(String reason) {
				mEvents.add("fail " + reason);
			}
		});
	}

	@Test
	public void RecorderRecordsAmrAndStopsAtItsLimits() {
		Recorder recorder = Recorder();
		String path = mApp.getFilesDir() + "/voice.amr";
		// A 5000 ms duration limit and a 2000 byte size limit must reach the MediaRecorder
		// unchanged, along with the MIC source and AMR_NB format and encoder.
		recorder.Start(path, 5000, 2000);
		// The recorder keeps its MediaRecorder in a private field, which is read by reflection to
		// reach its shadow.
		MediaRecorder media = ReflectionHelpers.getField(recorder, "mMediaRecorder");
		ShadowMediaRecorder shadow = shadowOf(media);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
		assertEquals(path, shadow.getOutputPath());
		assertEquals(5000, shadow.getMaxDuration());
		assertEquals(2000, shadow.getMaxFileSize());
		// Firing the duration limit by hand must release the MediaRecorder and report duration
		// 5000 to the listener.
		shadow.getInfoListener().onInfo(media, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		recorder.Start(path, 5000, 2000);
		media = ReflectionHelpers.getField(recorder, "mMediaRecorder");
		shadowOf(media).getInfoListener().onInfo(media, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		assertEquals("[start, duration 5000, start, size 2000]", mEvents.toString());
		recorder.Start(path, 5000);
		media = ReflectionHelpers.getField(recorder, "mMediaRecorder");
		// Stop must release the MediaRecorder and null the field.
		recorder.Stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(media).getState());
		assertNull(ReflectionHelpers.getField(recorder, "mMediaRecorder"));
	}

	@Test
	@Config(shadows = DeviceMediaRecorder.class)
	public void RecorderStartsAgainAfterAFailedStart() {
		Recorder recorder = Recorder();
		// The expected log holds two failures before the single start, with the stop message ahead
		// of the prepare message. The second path, whose folder exists, then records.
		recorder.Start(mApp.getFilesDir() + "/missing/voice.amr", 3000);
		recorder.Start(mApp.getFilesDir() + "/voice.amr", 3000);
		assertEquals("[fail not recording, fail no folder, start]", mEvents.toString());
		recorder.Stop();
	}
}
