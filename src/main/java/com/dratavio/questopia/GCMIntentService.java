/*
 * Receives cloud-messaging callbacks and acts on them. On registration it uploads the registration
 * id, a device id and the current user's token through SetDeviceTask. On a message it parses the
 * JSON payload into a PushMessage and acts only when the recipient id matches the stored "userId".
 * Failed uploads come back through setFailed, which waits and then posts the id to a handler that
 * calls setDeviceToServer again; retryTime caps the attempts and setSuccessful resets it. A push
 * refreshes data through GetAllDataTask when the app is in front; otherwise it closes open screens
 * by broadcast and posts a notification that opens LoginActivity.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.PushMessage;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.GetAllDataTask;
import com.dratavio.questopia.task.SetDeviceTask;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint("HandlerLeak")
public class GCMIntentService extends GCMBaseIntentService implements SetDeviceTask.AfterSetDevice {

	private static final String TAG = "GCMIntentService";
	/**
	 * Overwritten by every callback, so the handler, which has no context of its own, reuses the
	 * most recent one.
	 */
	private Context context;
	/**
	 * Counts upload attempts for the current registration id; onRegistered and setSuccessful reset
	 * it to 0.
	 */
	private int retryTime = 0;
	private static final int RETRY_TOTAL_TIME = 3;
	private static final long SLEEP_TIME = 10000;
	/**
	 * Built with the service, so it runs messages on the looper of the thread that created it;
	 * setFailed posts the registration id here to retry the upload.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			setDeviceToServer(context, (String) msg.obj);
		};
	};

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	protected GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onError(Context context, String error) {
		this.context = context;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		this.context = context;
		String message = intent.getStringExtra("message");
		GBLogUtil.i(TAG, "message:" + message);
		int pushMessageType = QuestopiaConstants.NO_PUSH_MESSAGE;
		PushMessage pushMessage = null;
		if (message != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				pushMessage = mapper.readValue(message, PushMessage.class);
				// Any parse failure, including a type that is not an integer, falls back to
				// NO_PUSH_MESSAGE, and the message is dropped.
				pushMessageType = Integer.parseInt(pushMessage.getType());
			} catch (Exception e) {
				e.printStackTrace();
				pushMessageType = QuestopiaConstants.NO_PUSH_MESSAGE;
			}
		}

		if (pushMessageType != QuestopiaConstants.NO_PUSH_MESSAGE && pushMessage != null) {
			// 当前uid和push的uid不同，不处理
			String userId = new QuestopiaPref(context).getString("userId");
			if (pushMessage.getRecv_uid().equals(userId)) {
				handlePushMessageByType(context, pushMessageType, pushMessage.getBody());
			}
		}

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		this.context = context;
		GBLogUtil.i(TAG, "onRegistered------->registrationId:" + registrationId);
		retryTime = 0;
		// 发送registerid
		setDeviceToServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GBLogUtil.i(TAG, "onUnregistered------->registrationId:" + registrationId);
		this.context = context;
	}

	private void setDeviceToServer(Context context, String registrationId) {
		// Incremented before the check, so with a limit of 3 only the first two calls send:
		// onRegistered makes it 1, the first retry makes it 2, and the second retry makes it 3,
		// which stops.
		retryTime++;
		if (retryTime < RETRY_TOTAL_TIME) {
			QuestopiaApplication questipiaApplication = (QuestopiaApplication) context.getApplicationContext();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
			String deviceId = null;
			// Prefers the telephony device id and falls back to ANDROID_ID when that is null.
			if (tm.getDeviceId() != null) {
				deviceId = tm.getDeviceId();
			} else {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			User user = questipiaApplication.getCurrentUser();
			// With no logged-in user nothing is sent, though the attempt is still counted.
			if (user != null) {
				try {
					SetDeviceTask setDeviceTask = new SetDeviceTask(this, user.getToken(), "en_US", deviceId,
							registrationId, "Android", this);
					GBExecutionPool.getExecutor().execute(setDeviceTask);
				} catch (Exception e) {
					// A NullPointerException while building or queuing the task restarts the app;
					// other exceptions are ignored.
					if (e instanceof NullPointerException) {
						Util.restartApplication(this);
					}
				}
			}
		}
	}

	@Override
	public void setFailed(Context context, String registrationId) {
		try {
			// Blocks the calling thread for SLEEP_TIME (10 seconds) before the retry is posted.
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		android.os.Message msg = new android.os.Message();
		msg.obj = registrationId;
		handler.sendMessage(msg);
	}

	@Override
	public void setSuccessful() {
		this.retryTime = 0;
		GCMRegistrar.setRegisteredOnServer(this, true);
	}

	private void handlePushMessageByType(Context context, int type, String body) {
		// When the app is in front, its data is refreshed silently; otherwise the user is
		// notified.
		boolean isApplicationOnFront = Util.isApplicationOnFront(context);

		if (isApplicationOnFront) {
			// 更新数据
			getAllData(context, type);
		} else {

			// 跳转应用
			Intent i = new Intent("finishActivity");
			sendBroadcast(i);
			
			Intent i1 = new Intent("finishMainActivity");
			sendBroadcast(i1);

			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("pushMessageType", type);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			sendNotification(body, intent);
		}
	}

	/**
	 * @param context
	 * @param type 推送消息类型
	 */
	private void getAllData(Context context, int type) {

		try {
			QuestopiaApplication questopiaApplication = (QuestopiaApplication) context.getApplicationContext();
			User user = questopiaApplication.getCurrentUser();
			GetAllDataTask getAllDataTask = new GetAllDataTask(context, user.getToken(), "en_US",
					questopiaApplication.getTimestamp(), false, Util.getTimeZoneOffset(),
					new AfterSendData() {

						@Override
						public void sendError(String errorCode) {
						}

						@Override
						public void afterSend(Award award) {
							Intent intent = new Intent("refresh");
							// Screens listening for "refresh" reload after new data arrives;
							// sendError does nothing.
							GCMIntentService.this.sendBroadcast(intent);
						}
					});
			GBExecutionPool.getExecutor().execute(getAllDataTask);
		} catch (Exception e) {
			// A missing current user makes user.getToken() throw NullPointerException, which
			// restarts the app.
			if (e instanceof NullPointerException) {
				Util.restartApplication(this);
			}
		}
	}

	private void sendNotification(String message, Intent intent) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.questopia_icon)
				.setContentTitle(getString(R.string.questopia_alert)).setContentText(message);

		mBuilder.setContentIntent(contentIntent);
		// Uses the fixed id 10, which GrowTimeCounterService also uses, so each notification
		// replaces the previous one. FLAG_UPDATE_CURRENT with request code 0 makes the shared
		// PendingIntent carry the latest pushMessageType.
		mNotificationManager.notify(10, mBuilder.build());
	}

}
