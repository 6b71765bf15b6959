/*
 * Shows the login screen with an optional login-later link, and hands the actual work to the
 * inherited login and data-loading steps of BaseLoginActivity. When loginType is 0 and the device
 * is online, login starts at once. The base class then calls afterGetAllData, which opens the
 * story screen on first run or the area map otherwise. It passes pushMessageType along and
 * finishes this activity. A receiver for the "finishActivity" action lives from onCreate to
 * onDestroy; MessageBoxActivity sends that action when it jumps to a city.
 */
package com.dratavio.questopia;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaConstants;

public class LoginActivity extends BaseLoginActivity implements
		android.view.View.OnClickListener {
	private Button btnFacebookLogin;
	private TextView tvLogin, tvLoginLater;
	private Typeface typeface;
	private int pushMessageType;
	private QuestopiaReceiver finishSelfReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// Kept only to forward to the next screen; a missing extra gives NO_PUSH_MESSAGE.
		pushMessageType = getIntent().getIntExtra("pushMessageType", QuestopiaConstants.NO_PUSH_MESSAGE);
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia_Bold.ttf");
		application.resetData();
		btnFacebookLogin = (Button) findViewById(R.id.btnFacebookLogin);
		btnFacebookLogin.setOnClickListener(this);
		tvLogin = (TextView) findViewById(R.id.tvLogin);
		tvLogin.setTypeface(typeface);
		tvLoginLater = (TextView) findViewById(R.id.tvLoginLater);
		tvLoginLater.setOnClickListener(this);
		tvLoginLater.setTypeface(typeface);
		tvLoginLater.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// With loginType 0 the login-later link is hidden and, below, login starts without a tap.
		if (loginType == 0) {
			tvLoginLater.setVisibility(View.GONE);
		}
		boolean isNetEnable = Utils.isConnect(this);
		if (isNetEnable) {
			if (loginType == 0) {
				login(false);
			}
		} else {
			// Offline, only a toast is shown here; both tap handlers remain active.
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		}
		finishSelfReceiver = new QuestopiaReceiver();
		registerReceiver(finishSelfReceiver, new IntentFilter(
				"finishActivity"));
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnFacebookLogin:
			GameSoundPlay.playSound(this, 5);
			login(false);
			break;
		case R.id.tvLoginLater:
			GameSoundPlay.playSound(this, 4);
			// Login later stores an empty user id, then loads data with the same false flag the
			// login button passes to login.
			questopiaPref.putString("userId", "");
			getAllData(false);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		// Back is consumed by returning true, so it never closes the login screen; other keys get
		// the default handling.
		case KeyEvent.KEYCODE_BACK:
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}

	protected void initFacebookFriends() {

	}

	@Override
	protected void afterGetAllData() {
		// The story is shown once: the flag is set after starting it, so later runs go straight to
		// the area map. Both branches finish this activity so it leaves the back stack.
		if (!questopiaPref.getBoolean("isHadShowStory")) {
			Intent intent = new Intent(this, StoryActivity.class);
			intent.putExtra("pushMessageType", pushMessageType);
			startActivity(intent);
			questopiaPref.putBoolean("isHadShowStory", true);
			finish();
		} else {
			Intent intent = new Intent(this, AreaMapActivity.class);
			intent.putExtra("pushMessageType", pushMessageType);
			startActivity(intent);
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishSelfReceiver);
	}
}
