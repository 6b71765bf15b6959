/*
 * Popup that records microphone audio to a file as AMR narrowband and shows a live level meter.
 * Starting posts a handler tick that every 100 ms either pushes a level from 1 to 8 to RecordView
 * or, after 40 seconds, stops and notifies the OnRecordControl listener. Stopping, whether from
 * that limit or from dismiss, releases the recorder and measures the file's real duration.
 * Recordings under one second are deleted, with a toast.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.R;

import java.io.File;
import java.io.IOException;
import java.util.Random;

@SuppressLint("HandlerLeak")
public class RecorderWindow extends PopupWindow implements MediaRecorder.OnErrorListener{

	private static final String TAG = "RecorderWindow";
	private static final long RECORD_MAX_TIME = 40*1000;//录制最长时间
	private static final long RECORD_MIN_TIME = 1*1000;//录制最短时间
	private static final int HANDLE_UPDATE_VOICE_LEVEL = 0;
	private Context mContext;
	private RecordView recordView;
	private MediaRecorder mediaRecorder;
	/**
	 * True only between a successful start in recording() and stopRecord; it gates starting, level
	 * reads and stopping.
	 */
	private boolean recoding = false;
	private long recordStartTime = 0;
	private String recordAudioFilePath;
	private OnRecordControl onRecordControl;

	public RecorderWindow(Context context) {
		super(context);
		this.mContext = context;
		recordView = new RecordView(context);
		setContentView(recordView);
		// Transparent background so only the meter shows.
		ColorDrawable dw = new ColorDrawable(0);
		setBackgroundDrawable(dw);
		update();
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setOnRecordControl(OnRecordControl onRecordControl) {
		this.onRecordControl = onRecordControl;
	}

	/**
	 * Recording starts only when none is in progress; the path is stored either way.
	 */
	public void startRecode(String filePath) {
		this.recordAudioFilePath = filePath;
		if (!recoding) {
			recording();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLE_UPDATE_VOICE_LEVEL:
				// Checked on each tick, against recordStartTime set in recording().
				if (System.currentTimeMillis()-recordStartTime >= RECORD_MAX_TIME) {
					stopRecord();
					if (onRecordControl!=null) {
						onRecordControl.recordTimeReachMax();
					}
					break;
				}
				updateVoieLevelFunc();
				// Reschedules itself, so ticks continue every 100 ms until stopRecord removes
				// pending messages.
				mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_VOICE_LEVEL, 100);
			default:
				break;
			}
		}
	};

	private void updateVoieLevelFunc() {
		int volume = getVolumeValue(mediaRecorder);
		recordView.setVolume(volume);
	}

	private int getVolumeValue(MediaRecorder mediaRecorder) {
		int volume = 0;
		if (recoding && mediaRecorder!=null) {
			try {
				// Integer division, then scaling: an amplitude of 12000 gives 12000/800 = 15,
				// times 3 = 45, which the chain below maps to level 5.
				volume = mediaRecorder.getMaxAmplitude()/800*3;
			} catch (Exception e) {
				volume = new Random().nextInt(8)+1;
			}

			// Maps the scaled value to RecordView's levels 1 to 8, and values above 100 get a
			// random level. A random 1 to 8 from the catch above falls through to the last branch
			// and becomes 1.
			if (volume>100) {
				volume = new Random().nextInt(8)+1;
			}else if (volume>90){
				volume = 8;
			}else if (volume>60) {
				volume = 7;
			}else if (volume>50) {
				volume = 6;
			}else if (volume>40) {
				volume = 5;
			}else if (volume>30) {
				volume = 4;
			}else if (volume>20) {
				volume = 3;
			}else if (volume>10) {
				volume = 2;
			}else{
				volume = 1;
			}
		}
		return volume;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Closing the popup always ends any recording in progress.
		stopRecord();
	}

	private void stopRecord() {
		mHandler.removeMessages(HANDLE_UPDATE_VOICE_LEVEL);
		// With no active recording, only pending ticks are cleared.
		if (recoding && recordAudioFilePath != null) {
			try {
				mediaRecorder.stop();
			} catch (Exception e) {
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			recoding = false;
			int recordTime = (int) (System.currentTimeMillis() - recordStartTime);

			MediaPlayer player = null;
			try {
				player = new MediaPlayer();
				player.setDataSource(recordAudioFilePath);
				player.prepare();
				// The player's duration replaces the wall-clock time when the file can be
				// prepared; otherwise the wall-clock estimate stands.
				recordTime = player.getDuration();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A 700 ms recording, for example, is deleted and the "too short" toast shown; no
			// listener callback is made in either case.
			if (recordTime < RECORD_MIN_TIME) {
				File file = new File(recordAudioFilePath);
				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(mContext, mContext.getResources().getString(
						R.string.text_chat_voice_recorder_too_short),
						Toast.LENGTH_SHORT).show();

			}
			if(player != null)
				player.release();
		}
	}

	/**
	 * MediaRecorder needs this order: source, format, encoder, output file, then prepare and
	 * start.
	 */
	private void recording() {
		try {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOnErrorListener(this);
			mediaRecorder.setOutputFile(recordAudioFilePath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recoding = true;
			recordStartTime = System.currentTimeMillis();
			mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_VOICE_LEVEL, 100);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is torn down and recoding stays false, so no ticks are
			// scheduled and stopRecord does nothing.
			try {
				mediaRecorder.stop();
			} catch (Exception e2) {
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			recordStartTime = 0;
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Errors are only logged; the recording state does not change.
		GBLogUtil.i(TAG, "whate: "+what+" ,extra: "+extra);
	}

    public interface OnRecordControl {
        public void recordTimeReachMax();
    }
}
