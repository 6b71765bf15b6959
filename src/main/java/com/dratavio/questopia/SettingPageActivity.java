/*
 * Runs the settings screen: SettingPageView reports each tap as an integer code, and onViewClick
 * turns that code into navigation, the support link, or a login or logout action. The inherited
 * loginType sets both the label on the login entry and whether tapping it logs out or starts a
 * login. Logout clears saved account data, submits a server logout task on the shared executor,
 * closes the Facebook session and opens LoginActivity. A receiver for the "finishActivity"
 * broadcast lives from onCreate to onDestroy, and the logout path sends that same broadcast.
 */
package com.dratavio.questopia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.minetia.gblibrary.GBExecutionPool;
import com.google.android.gcm.GCMRegistrar;
import com.dratavio.questopia.task.LogoutTask;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.SettingPageView;

public class SettingPageActivity extends BaseLoginActivity implements
		OnViewClick {

	private SettingPageView settingPageView;
	private Typeface typeface;

	/**
	 * Created and registered in onCreate; onDestroy unregisters this same instance, so it must not
	 * be replaced in between.
	 */
	private QuestopiaReceiver finishSelfReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page_activity);
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia_Bold.ttf");
		settingPageView = (SettingPageView) findViewById(R.id.settingPageView);
		settingPageView.setTypeface(typeface);

		setLoginTypeStr();

		if (user != null) {
			settingPageView.setPlayerName(user.getDisplayname());
		}

		settingPageView.setOnViewClick(this);

		finishSelfReceiver = new QuestopiaReceiver();
		registerReceiver(finishSelfReceiver, new IntentFilter(
				"finishActivity"));

	}

	/**
	 * With loginType 0 the entry reads as logout, and with any other value as login; onViewClick
	 * makes the same test, so the label and the action stay matched.
	 */
	private void setLoginTypeStr() {
		String loginTypeStr;
		if (loginType == 0) {
			loginTypeStr = getString(R.string.logout);
		} else {
			loginTypeStr = getString(R.string.login);
		}
		settingPageView.resetView(loginTypeStr);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishSelfReceiver);
	}

	@Override
	public void onViewClick(int type) {
		// Code 1 does nothing, and a code not tested here, such as 9, is ignored.
		if (type == 8) {
			finish();
		} else if (type == 7) {
			Intent intent = new Intent(SettingPageActivity.this,
					BrickShopActivity.class);
			startActivity(intent);
		} else if (type == 0) {
			Intent intent = new Intent(SettingPageActivity.this,
					MoreGamesActivity.class);
			startActivity(intent);
		} else if (type == 1) {
			// no action for this menu entry
		} else if (type == 2) {
			Intent intent = new Intent(SettingPageActivity.this,
					WareHouseActivity.class);
			startActivity(intent);
		} else if (type == 3) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse(getString(R.string.support_android));
			intent.setData(data);
			startActivity(intent);
		} else if (type == 4) {
			if (loginType == 0) {
				// Logout needs confirmation: only the second button runs the sign-out, while the
				// first button and a dismiss do nothing.
				QuestopiaDialog dialog = new QuestopiaDialog(
						SettingPageActivity.this,
						new QuestopiaDialog.OnDialogInterface() {

							@Override
							public void dialogDissmiss() {

							}

							@Override
							public void clickButton2() {
								logout();
								// Reaches every receiver registered for "finishActivity",
								// including this activity's own, which finishes explicitly below
								// anyway.
								Intent i = new Intent("finishActivity");
								sendBroadcast(i);
								
								// The Facebook token is cleared only while the session is open, so
								// the next login does not reuse cached credentials.
								Session session = Session.getActiveSession();
								if (!session.isClosed()) {
									session.closeAndClearTokenInformation();
								} 
								
								Intent intent = new Intent(
										SettingPageActivity.this,
										LoginActivity.class);
								startActivity(intent);
								
								finish();
							}

							@Override
							public void clickButton1() {

							}
						});

				dialog.showMessageDialog(true, null, false,
						getString(R.string.leave_questopia), false,
						0, getString(R.string.cancel),
						getString(R.string.logout));
			} else {
				loginToQuestopia(false);
			}
		} else if (type == 6) {
			Intent intent = new Intent(SettingPageActivity.this,
					PrivacyPolicyPageActivity.class);
			// htmlType picks the document PrivacyPolicyPageActivity shows: 1 for code 6 and 0 for
			// code 5.
			intent.putExtra("htmlType", 1);
			startActivity(intent);
		} else if (type == 5) {
			Intent intent = new Intent(SettingPageActivity.this,
					PrivacyPolicyPageActivity.class);
			intent.putExtra("htmlType", 0);
			startActivity(intent);
		} 
	}

	private void logout() {
		// The service request goes first; then the saved user id, portrait and friend list are
		// blanked and GCM is marked unregistered on the server side.
		Intent intent = new Intent(this, GrowTimeCounterService.class);
		intent.putExtra("stopSelf", "stopSelf");
		startService(intent);

		questopiaPref.putString("userId", "");
		questopiaPref.putString("portrait_baseb4_str", "");
		questopiaPref.putString("facebookFriends", "");
		GCMRegistrar.setRegisteredOnServer(this, false);

		// Uses the telephony device id when there is one, otherwise Settings.Secure.ANDROID_ID, as
		// the splash screen does.
		String imei = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getDeviceId() != null) {
			imei = tm.getDeviceId();
		} else {
			imei = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		try{
			LogoutTask logoutTask = new LogoutTask(SettingPageActivity.this,
				user.getToken(), "en_US", imei, "Android");
		
			GBExecutionPool.getExecutor().execute(logoutTask);
		} catch (Exception e) {
			
		} 
	}

	@Override
	protected void initFacebookFriends() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start, so the coin count is current after returning from the shop or
		// warehouse; 0 is shown while user is null.
		settingPageView.setCoins((user != null) ? user.getCoin() : 0);
	}

	@Override
	protected void afterGetAllData() {
		setLoginTypeStr();
		settingPageView.setPlayerName(user.getDisplayname());
		settingPageView.setCoins(user.getCoin());
	}

}
