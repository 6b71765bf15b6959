/*
 * Splash screen that saves screen scale factors, loads sounds in the background, then asks the
 * server for its URL and then for an update notice. The notice's code picks the next step: a
 * forced update dialog, an optional update dialog, a plain message, or straight to LoginActivity.
 * A 20 second timer races the notice request, and the synchronized isNeedChange flag lets only the
 * first of the two act. Choosing update now sets a flag that onStart reads when the user comes
 * back from the store.
 */
package com.dratavio.questopia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBServerNotificationTask;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.task.GetServerUrlTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.QuestopiaRateApp;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashStartActivity extends BaseActivity {

	private Timer timer;
	private QuestopiaPref questopiaPref;
	/**
	 * Set when the user heads to the store from the forced dialog; onStart then finishes instead
	 * of moving on.
	 */
	private boolean isForceUpgrade;
	private boolean isCommonUpgrade;
	private boolean isSoundOpen;
	/**
	 * Stays true until either the notice result or the timeout claims navigation; both test and
	 * clear it under the activity's lock.
	 */
	private boolean isNeedChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		QuestopiaRateApp.app_launched(this, Util.getAppVersion(this),
				"com.dratavio.questopia", false);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Ratios against a 1080x1920 layout; for example, a 720x1280 screen stores 0.6667 for both
		// width and height.
		float widthRate = (float) dm.widthPixels / 1080.0F;
		float heightRate = (float) dm.heightPixels / 1920.0F;

		questopiaPref = new QuestopiaPref(this);
		questopiaPref.putFloat("widthRate", widthRate);
		questopiaPref.putFloat("heightRate", heightRate);
		questopiaPref.putInt("screenWidth", dm.widthPixels);
		questopiaPref.putInt("screenHeight", dm.heightPixels);
		
		// Both tutorial flags are reset to false on every launch.
		questopiaPref.putBoolean("isTutorial1HadShow", false);
		questopiaPref.putBoolean("isTutorial2HadShow", false);

		questopiaPref.getInt("lastNofitificationId", 0);
		
		isSoundOpen = questopiaPref.getBoolean("isSoundOpen");

		isForceUpgrade = false;
		isCommonUpgrade = false;
		isNeedChange = true;

		// Sound pool loading runs on its own thread, so the splash layout is not held up.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				GameSoundPlay.initSoundPool(SplashStartActivity.this);
			}
		}).start();
		
		// Without a connection only a toast is shown; no server request and no timeout are started
		// here.
		final boolean isNetEnable = Utils.isConnect(this);
		if (isNetEnable) {
			String version = "";
			try {
				final PackageInfo info = SplashStartActivity.this
						.getPackageManager().getPackageInfo(
								"com.dratavio.questopia", 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Copied into a final local so the callback can capture it; it stays "" if the package
			// lookup fails.
			final String appVersion = version;
			
			GetServerUrlTask getServerUrlTask = new GetServerUrlTask(this,
					"questopia", appVersion, "android",
					new GetServerUrlTask.AfterGetServerUrl() {

						@Override
						public void afterGetUrl() {
							// The notice request starts only from this callback, so it always
							// follows the server URL lookup.
							getUpdateMessage(appVersion);
						}
					});
			
			GBExecutionPool.getExecutor().execute(getServerUrlTask);
		} else {
			Toast.makeText(SplashStartActivity.this,
					getString(R.string.no_network_info), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void getUpdateMessage(String appVersion) {
		String imei = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getDeviceId() != null) {
			imei = tm.getDeviceId();
		} else {
			imei = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		// Sends the stored lastNofitificationId, which is 0 until a result has supplied one.
		GBServerNotificationTask messageServiceTask = new GBServerNotificationTask(
				this, "questopia", appVersion, "android", imei, "en_US", "",
				getString(R.string.app_update_url),
				questopiaPref.getInt("lastNofitificationId", 0),
				new GBServerNotificationTask.AfterGetResult() {
					
					@Override
					public void handleResult(Map<String, Object> resultMap) {
						// The timer thread and this callback can run at the same time; whichever
						// takes the lock first clears isNeedChange, and the other returns without
						// navigating.
						synchronized (SplashStartActivity.this) {
							if (!isNeedChange) {
								return;
							}
							isNeedChange = false;
						}

						if (resultMap == null) {
							toLoginActivity();
						} else {
							String code = resultMap.get("code").toString();
							String message = resultMap.get("message")
									.toString();
							Integer lastNofitificationId = (Integer) resultMap
									.get("lastNofitificationId");

							// Stored only when the result carries it, so the next launch sends the
							// newer id.
							if (lastNofitificationId != null) {
								questopiaPref
										.putInt("lastNofitificationId",
												lastNofitificationId);
							}

							// "0" forces an update, "1" offers one, "2" only shows the message;
							// any other code, for example "3", continues to login.
							if (code.equals("0")) {
								showForcedUpdateDialog(R.string.better_version_available,
										message, code);
							} else if (code.equals("1")) {
								showOptionalUpdateDialog(R.string.better_version_available,
										message, code);
							} else if (code.equals("2")) {
								showInfoDialog(message);
							} else {
								toLoginActivity();
							}
						}
					}
				});
		GBExecutionPool.getExecutor().execute(messageServiceTask);
		
		// fall back to the login screen if the server does not answer in time
		timer = new Timer();
		// Fires 20000 ms after the notice request is submitted unless onDestroy cancels it first.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (SplashStartActivity.this) {
					if (!isNeedChange) {
						return;
					}
					isNeedChange = false;
				}
				toLoginActivity();
			}
		}, 20000);
	}

	private void showInfoDialog(String content) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				SplashStartActivity.this);
		dialog.setMessage(content)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (isSoundOpen) {
									GameSoundPlay.playSound(
											SplashStartActivity.this,
											4);
								}
								toLoginActivity();
							}
						}).create().show();
	}

	/**
	 * Quit finishes the splash; update now opens the store and leaves the activity alive, so
	 * onStart can react when the user returns.
	 */
	private void showForcedUpdateDialog(int title, String content, String code) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				SplashStartActivity.this);
		dialog.setTitle(getString(title)).setMessage(content)
				.setPositiveButton(getString(R.string.quit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								finish();
							}
						})
				.setNegativeButton(getString(R.string.update_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (isSoundOpen) {
									GameSoundPlay.playSound(
											SplashStartActivity.this,
											4);
								}
								// Set before the store is launched, so it is true even when no app
								// opens the market link.
								isForceUpgrade = true;
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.dratavio.questopia")));
								} catch (ActivityNotFoundException e) {
									// No installed app can open the store page.
								}
							}
						}).create().show();
	}

	/**
	 * Not cancelable, so the user must pick later, which continues to login, or update now.
	 */
	private void showOptionalUpdateDialog(int title, String content, String code) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				SplashStartActivity.this);
		dialog.setTitle(getString(title))
				.setMessage(content)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.later),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (isSoundOpen) {
									GameSoundPlay.playSound(
											SplashStartActivity.this,
											4);
								}
								toLoginActivity();
							}
						})
				.setNegativeButton(getString(R.string.update_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (isSoundOpen) {
									GameSoundPlay.playSound(
											SplashStartActivity.this,
											4);
								}
								isCommonUpgrade = true;
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.dratavio.questopia")));
								} catch (ActivityNotFoundException e) {
									// No installed app can open the store page.
								}
							}
						}).create().show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on return from the store: a forced upgrade closes the splash, while an optional one
		// moves on to login.
		if (isForceUpgrade) {
			finish();
		} else if (isCommonUpgrade) {
			toLoginActivity();
		}
	}

	private void toLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes activities above an existing LoginActivity, and finish() keeps the
		// splash out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
        finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timeout from opening LoginActivity after this screen is gone; timer is
		// null when no notice request was made.
		if (timer != null) {
			timer.cancel();
		}
	}
}
