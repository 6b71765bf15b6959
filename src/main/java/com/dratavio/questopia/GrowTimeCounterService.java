/*
 * Keeps a local clock for growing decorations. onStartCommand takes a server time, a decoration
 * list or a stop request from the start intent's extras. A Timer started in onCreate adds 1000 ms
 * to that time every second and broadcasts it as GET_SERVER_TIME. While the app is not in front,
 * each tick also recomputes the rest time of growing decorations and notifies when one is about to
 * finish.
 */
package com.dratavio.questopia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.utils.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Grow倒计时service
 */
public class GrowTimeCounterService extends Service {

	private Timer timer;
	private TimerTask timerTask;
	private Intent sendBrocastInent;
	public static String GET_SERVER_TIME = "getServerTime";
	public final static String STOP_SELF = "stopSelf";
	/**
	 * Written by onStartCommand and by the timer thread under the service's lock; volatile so the
	 * broadcast read sees the latest value.
	 */
	private volatile long serverTime;
	private ArrayList<Decoration> decorations;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// An intent without extras works as a check: the service stops unless some decoration
			// is out of the warehouse, growing and has rest time left.
			if (bundle != null) {
				if (bundle.containsKey("serverTime")) {
					synchronized (this) {
						serverTime = bundle.getLong("serverTime");
					}
				}

				if (bundle.containsKey("decorations")) {
					decorations = (ArrayList<Decoration>) bundle.getSerializable("decorations");
				}

				if (bundle.containsKey(STOP_SELF)) {
					stopSelf();
				}
			} else {
				// 判断decorations中是否存在grow中需要计时的，没有则stopSelf
				if (decorations != null && !decorations.isEmpty()) {
					boolean isNeedReminder = false;
					for (Decoration decoration : decorations) {
						if ((decoration.getIsWarehouse() == 0) && (decoration.getGrowStatutus() == 1)
								&& (decoration.getGrowStatutus() == 1)
								&& (decoration.getRestTime() > 0)) {
							isNeedReminder = true;
							break;
						}
					}

					if (!isNeedReminder) {
						stopSelf();
					}
				} else {
					stopSelf();
				}
			}
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void onCreate() {
		super.onCreate();
		sendBrocastInent = new Intent(GET_SERVER_TIME);
		startTimer();
	}

	/**
	 * 计时器
	 */
	private void startTimer() {
		timerTask = new TimerTask() {
			public void run() {
				synchronized (GrowTimeCounterService.this) {
					serverTime = serverTime + 1000;
				}
				// 回传时间
				sendBrocastInent.putExtra("serverTime", serverTime);
				sendBroadcast(sendBrocastInent);
				if (!Util.isApplicationOnFront(GrowTimeCounterService.this)){
					resetDecorations();
				}
			}
		};
		timer = new Timer();
		// The first tick runs at once, then one every 1000 ms; the time advances by this fixed
		// step, not by the wall clock.
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * 更新grow中装饰的剩余时间（已过期的设为-1），即将完成时发送提醒
	 */
	private void resetDecorations() {
		if (decorations != null) {
			for (Decoration decoration : decorations) {
				if ((decoration.getIsWarehouse() == 0) && (decoration.getGrowStatutus() == 1)) {
					// Rest time is in ms; a finished item is stored as -1.
					long restGrowTime = (decoration.getBeginGrowTime() + decoration.getGrowTime()) - serverTime;
					if (restGrowTime < 0) {
						restGrowTime = -1;
					}
					decoration.setRestTime(restGrowTime);
					// 发送提醒
					if ((restGrowTime == 1000) || (restGrowTime > 0 && (restGrowTime / 1000 == 0))) {
						Intent intent = new Intent(this, LoginActivity.class);
						// Type 10 is passed to LoginActivity the same way push messages pass their
						// type.
						intent.putExtra("pushMessageType", 10);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						sendNotification(getString(R.string.item_ready, decoration.getName()), intent);
					}
				}
			}
		}
	}

	/**
	 * 发送通知
	 * 
	 * @param message
	 * @param intent
	 */
	private void sendNotification(String message, Intent intent) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.questopia_icon)
				.setContentText(message);
		mBuilder.setContentIntent(contentIntent);
		// Shares id 10 with the push notifications, so a newer notification replaces an older one.
		mNotificationManager.notify(10, mBuilder.build());
	}

	public void onDestroy() {
		super.onDestroy();

		if (timer != null) {
			// Cancelling stops further ticks and broadcasts once the service is destroyed.
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
}
