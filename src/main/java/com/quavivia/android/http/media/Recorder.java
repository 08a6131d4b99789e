/*
 * Records microphone audio as AMR to a given file through a single MediaRecorder held by a shared
 * instance. Start stops any earlier recording and configures a new recorder with optional duration
 * and size limits. It then prepares and starts it and tells the listener. Reaching a limit stops
 * the recording before the listener is told. Stop, also used after failures, releases the recorder
 * and sets the field to null so the next Start begins fresh.
 */
package com.quavivia.android.http.media;

import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;

import com.quavivia.android.http.listener.OnMediaRecoderListener;

public class Recorder {

	private MediaRecorder mMediaRecorder;
	private OnMediaRecoderListener mOnMediaRecoderListener;
	private static volatile Recorder instance;
	/**
	 * In milliseconds; each Start replaces it, so this default only matters for messages before
	 * any Start.
	 */
	private int mMaxDuration = 60000;// 60秒
	/**
	 * 0 or less means no size limit is passed to the recorder.
	 */
	private int mMaxFileSizeBytes = 0;

	// 单例模式
	public static Recorder getInstance() {
		if (instance == null) {
			synchronized (Recorder.class) {
				if (instance == null) {
					instance = new Recorder();
				}
			}
		}
		return instance;
	}

	// 获取音波
	public int GetVisualizer() {
		// getMaxAmplitude gives the largest amplitude sampled since its previous call; 0 is
		// returned when nothing is recording.
		if (mMediaRecorder != null) {
			return mMediaRecorder.getMaxAmplitude();
		}
		return 0;
	}

	/**
	 * Returns this so a Start call can be chained after setting the listener.
	 */
	public Recorder SetOnMediaRecoderListener(OnMediaRecoderListener onMediaRecoderListener) {
		this.mOnMediaRecoderListener = onMediaRecoderListener;
		return this;
	}

	public void Start(String tmpSavePath, int maxDuration) {
		// A size limit of 0 means no size limit.
		Start(tmpSavePath, maxDuration, 0);
	}

	public void Start(String tmpSavePath, int maxDuration, int maxFileSizeBytes) {
		this.mMaxDuration = maxDuration;
		this.mMaxFileSizeBytes = maxFileSizeBytes;
		try {
			// Stop releases the old recorder and sets the field to null, so the check below always
			// builds a new recorder.
			if (mMediaRecorder != null) {
				Stop();
			}
			if (mMediaRecorder == null) {
				mMediaRecorder = new MediaRecorder();
			}
			// MediaRecorder needs its source set before the output format, the format before the
			// encoder, and all of them before prepare.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// Below API level 10 the RAW_AMR format constant is used; from level 10 on, AMR_NB is
			// used. Both are paired with the AMR_NB encoder.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			} else {
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			}
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(tmpSavePath);

			// A value of 0 or less sets no limit. For example, Start(path, 30000) stops the
			// recording after 30 seconds and reports onOverDuration(30000).
			if (mMaxDuration > 0) {
				mMediaRecorder.setMaxDuration(mMaxDuration);
			}
			if (mMaxFileSizeBytes > 0) {
				mMediaRecorder.setMaxFileSize(mMaxFileSizeBytes);
			}
			mMediaRecorder.setOnInfoListener(new OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// Recording is stopped before the listener hears of a limit being reached.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						Stop();
						if (mOnMediaRecoderListener != null) {
							mOnMediaRecoderListener.onOverDuration(mMaxDuration);
						}
					} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
						if (mOnMediaRecoderListener != null) {
							mOnMediaRecoderListener.onFail("MEDIA_RECORDER_INFO_UNKNOWN");
						}
					} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						Stop();
						if (mOnMediaRecoderListener != null) {
							mOnMediaRecoderListener.onOverMaxFileSize(mMaxFileSizeBytes);
						}
					}
				}
			});
			// Errors are reported without stopping the recorder. An unknown error is sent by its
			// constant's name; any other is sent as its extra code, so extra -5 reaches onFail as
			// "-5".
			mMediaRecorder.setOnErrorListener(new OnErrorListener() {

				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					String error = "";
					if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
						error = "MEDIA_RECORDER_ERROR_UNKNOWN";
					} else {
						error = extra + "";
					}
					if (mOnMediaRecoderListener != null) {
						mOnMediaRecoderListener.onFail(error);
					}
				}
			});
			// onStart is called only after prepare and start both succeed.
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			if (mOnMediaRecoderListener != null) {
				mOnMediaRecoderListener.onStart();
			}
		} catch (Exception e) {
			// If the recorder was built but never started, Stop can call onFail first with its own
			// message, before this one.
			Stop();
			e.printStackTrace();
			if (mOnMediaRecoderListener != null) {
				mOnMediaRecoderListener.onFail(e.getMessage());
			}
		}
	}

	public void Stop() {
		try {
			if (mMediaRecorder != null) {
				// stop throws when the recorder never started; onFail gets the message, and the
				// recorder is still reset, released and dropped below.
				mMediaRecorder.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mOnMediaRecoderListener != null) {
				mOnMediaRecoderListener.onFail(e.getMessage());
			}
		} finally {
			// Runs even when stop threw, so after Stop the field is always null.
			if (mMediaRecorder != null) {
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
		}
	}
}
