/*
 * Gives tasks a 60-second timeout. startTimer schedules a message to the handler, which calls
 * showRetryDialog unless isShowRetryDialog is already set. stopTimer cancels any pending run.
 */
package com.dratavio.questopia.task;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

abstract public class BaseThread implements Runnable {
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isShowRetryDialog)
				return;

			showRetryDialog();
		}
	};
	protected boolean isShowRetryDialog;
	protected Timer timer;

	abstract protected void showRetryDialog();

	protected void startTimer() {
		// Start timer
		isShowRetryDialog = false;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 60000);
	}

	protected void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
