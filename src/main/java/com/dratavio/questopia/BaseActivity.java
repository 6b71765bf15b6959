package com.dratavio.questopia;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Base of the screens that need no Facebook login support. Like BaseLoginActivity, it opens a
 * Flurry session while the screen is visible. The overrides stay protected, so subclasses may
 * override them as protected or public.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
