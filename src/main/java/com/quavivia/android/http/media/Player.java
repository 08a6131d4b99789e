/*
 * Plays one audio source at a time through a single MediaPlayer held by a shared instance. Play
 * discards or resets any previous player, prepares the new source asynchronously and starts it
 * once prepared. Completion, error and exceptions all go through Stop, which releases the player
 * and sets the field to null. The next Play then creates a fresh one. Results reach the optional
 * OnMediaPlayerListener.
 */
package com.quavivia.android.http.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;

import com.quavivia.android.http.listener.OnMediaPlayerListener;

public class Player {
	private MediaPlayer mMediaPlayer;
	private OnMediaPlayerListener mOnMediaPlayerListener;
	private static volatile Player instance;

	// 单例模式
	public static Player getInstance() {
		if (instance == null) {
			synchronized (Player.class) {
				if (instance == null) {
					instance = new Player();
				}
			}
		}
		return instance;
	}

	public void SetOnMediaPlayerListener(OnMediaPlayerListener onMediaPlayerListener) {
		this.mOnMediaPlayerListener = onMediaPlayerListener;
	}

	// 是否在播
	public boolean GetIsPlaying() {
		// isPlaying can throw in some player states; that is caught and reported as not playing.
		if (mMediaPlayer == null) {
			return false;
		}
		try {
			return mMediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void Play(String fileName) {
		try {
			// A playing player is released by Stop and the field becomes null, so the next branch
			// builds a new one. An idle one is reset and reused instead.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				Stop();
			}

			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				mMediaPlayer.reset();
			}
			mMediaPlayer.setDataSource(fileName);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepareAsync returns at once; playback begins only when onPrepared fires.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

				@Override
				public void onSeekComplete(MediaPlayer mp) {
					if (mOnMediaPlayerListener != null) {
						mOnMediaPlayerListener.onSeekComplete(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration(), mp.getVideoWidth(), mMediaPlayer.getVideoHeight());
					}
				}
			});
			mMediaPlayer.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The player is released before the listener hears of the error. For example,
					// what 1 and extra 5 reach onFail as "1:5".
					Stop();
					if (mOnMediaPlayerListener != null) {
						mOnMediaPlayerListener.onFail(what + ":" + extra);
					}
					// Returning true marks the error handled, so the completion listener does not
					// report the failed playback as complete too.
					return true;
				}
			});
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is freed before onPlayComplete, so the listener may call Play
					// again right away.
					Stop();
					if (mOnMediaPlayerListener != null) {
						mOnMediaPlayerListener.onPlayComplete();
					}
				}
			});
			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mMediaPlayer.start();
					// One second after playback starts, the listener gets a single onSeekComplete
					// report with position, duration and video size. The null check skips it if
					// Stop has already run.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mOnMediaPlayerListener != null && mMediaPlayer != null) {
								mOnMediaPlayerListener.onSeekComplete(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration(), mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
							}
						}
					}, 1000L);
				}
			});
		} catch (Exception e) {
			// Any failure while setting up releases the player and passes the exception message to
			// onFail.
			Stop();
			if (mOnMediaPlayerListener != null) {
				mOnMediaPlayerListener.onFail(e.getMessage());
			}
			e.printStackTrace();
		}
	}

	public void Stop() {
		if (mMediaPlayer != null) {
			try {
				// A failure in stop reaches onFail, yet the finally block still resets and
				// releases the player.
				mMediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
				if (mOnMediaPlayerListener != null) {
					mOnMediaPlayerListener.onFail(e.getMessage());
				}
			} finally {
				// stop throws after an error or a failed setDataSource; the player is still freed.
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
}
