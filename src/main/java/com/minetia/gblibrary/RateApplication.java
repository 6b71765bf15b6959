/*
 * Decides on each app launch whether to ask the user to rate the app, keeping counters and choices
 * in the "apprater" shared preferences. app_launched counts launches, records the first launch
 * time and shows the dialog once the thresholds are met. showRateDialog writes the user's choice
 * back through the same editor, so the next launch sees it. A "no thanks" choice lasts only until
 * the version string passed in changes.
 */
package com.minetia.gblibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

public class RateApplication {

	/**
	 * 15 days in milliseconds is 15*24*60*60*1000 = 1,296,000,000, which still fits the int
	 * arithmetic used in the check.
	 */
	private static final int DAYS_UNTIL_PROMPT = 15;// Min number of days
	private static final int LAUNCHES_UNTIL_PROMPT = 30;// Min number of
														// launches

	/**
	 * 
	 * @param appVersion
	 *            :Current app version. e.g.: the value from manifest
	 */
	public static void app_launched(Context mContext, String appVersion,
			String packageName) {

		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		SharedPreferences.Editor editor = prefs.edit();

		boolean reminderNextVersion = prefs
				.getBoolean("reminderNextVersion", false);
		String lastAppVersion = prefs.getString("lastAppVersion", "");

		// After "no thanks", a different version string resets the launch count, the first-launch
		// time and the opt-out, so the prompt cycle starts over for the new version.
		if (reminderNextVersion) {
			if (!lastAppVersion.equals(appVersion)) {
				editor.putLong("launch_count", 0);
				editor.putLong("date_firstlaunch", 0);
				editor.putBoolean("dontshowagain", false);
				editor.putString("lastAppVersion", appVersion);
				editor.commit();
			}
		}
		// Once the user has opted out, launches are not counted and nothing is committed.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Check if need reminder again.
		boolean isNeedreMinderAgain = prefs.getBoolean("needReminderAgain",
				false);
		// After "remind me later" the launch and day thresholds no longer apply. The dialog
		// returns once 24 hours have passed since that choice, and on every launch after that
		// until another button is chosen.
		if(isNeedreMinderAgain){
			long nextTime = prefs.getLong("nextShowDate", 0);
			
			if(System.currentTimeMillis()>=(24*60*60*1000+nextTime)){
				showRateDialog(mContext, editor, appVersion,packageName);
			}
		}else{
			// Wait at least n days before opening
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				if (System.currentTimeMillis() >= date_firstLaunch
						+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					showRateDialog(mContext, editor, appVersion,packageName);
				}
			}
		}

		// Commits the launch count and first-launch time. The button handlers commit separately,
		// later, through the same editor.
		editor.commit();
	}

	private static void showRateDialog(final Context mContext,
			final Editor editor, final String appVersion,final String packageName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.rate_app));
		builder.setNeutralButton(mContext.getString(R.string.ok),
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Agreeing opts out for good, including future versions, because
						// reminderNextVersion is cleared.
						if (editor != null) {
							editor.putBoolean("dontshowagain", true);
							editor.putBoolean("needReminderAgain", false);
							editor.putBoolean("reminderNextVersion", false);
							editor.putString("lastAppVersion", appVersion);
							editor.commit();
						}

						// If no app can open the store page, the choice is still saved and the
						// dialog still closes.
						try {
							mContext.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ packageName)));
						} catch (ActivityNotFoundException e) {
							// No installed app can open the store page.
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				mContext.getString(R.string.remider_me_later),
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							editor.putBoolean("needReminderAgain", true);
							editor.putLong("nextShowDate", System.currentTimeMillis());
							editor.putBoolean("reminderNextVersion", false);
							editor.commit();
						}

						dialog.dismiss();
					}
				});
		builder.setPositiveButton(mContext.getString(R.string.no_thanks),
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (editor != null) {
							editor.putBoolean("needReminderAgain", false);
							editor.putBoolean("dontshowagain", true);
							// Setting reminderNextVersion and storing the current version lets
							// app_launched ask again once the version changes.
							editor.putBoolean("reminderNextVersion", true);
							editor.putString("lastAppVersion", appVersion);
							editor.commit();
						}
						dialog.dismiss();
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}

}
