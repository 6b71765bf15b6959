package com.dratavio.questopia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the Activity that registered it, on the "finishActivity" or "finishMainActivity"
 * broadcast. It is only registered at run time, and then the context handed to onReceive is the
 * registering Activity.
 */
public class QuestopiaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

}
