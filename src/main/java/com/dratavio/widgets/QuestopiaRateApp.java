/*
 * Decides when to ask the player to rate the app and keeps its state in the "apprater" shared
 * preferences. Calls from outside the map activity count launches; calls inside it show the prompt
 * once the count reaches 5. After "remind me later" the prompt instead repeats every 10 launches.
 * The three buttons of showRateDialog write the flags app_launched reads: rating or declining
 * stops prompts, declining also re-arms them for the next app version, and postponing switches to
 * the repeating schedule.
 */
package com.dratavio.widgets;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dratavio.questopia.R;

public class QuestopiaRateApp {

    /**
     * Launch count at which the first prompt appears.
     */
    private final static int FIRST_LAUNCH_TIMES = 5;
    /**
     * Spacing of repeat prompts after "remind me later".
     */
    private final static int NEXT_LAUCHES = 10;


    /**
     * 统计程序的启动次数
     *
     * @param mContext 当前Context
     */
    public static void app_launched(final Context mContext, final String appVersion, final String packageName, boolean isInMapActivity) {

        // Mode 0 is private mode. This one editor is passed on to showRateDialog, whose button
        // handlers commit through it later.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("apprater", 0);
        final SharedPreferences.Editor editor = sharedPrefs.edit();

        /**
         * 程序下一个版本重新提醒
         */
        if (sharedPrefs.getBoolean("reminderNextVersion", false)) {
            // Only reached after "no thanks". A stored version that differs from appVersion resets
            // the count and clears dontshowagain, so the prompt cycle starts over.
            String lastAppVersion = sharedPrefs.getString("lastAppVersion", "");
            if (lastAppVersion.equals(appVersion) == false) {
                /**
                 * install a new version
                 */
                editor.putLong("launch_count", 0); // 将启动次数归零
                editor.putBoolean("dontshowagain", false); // 将是否显示的tag置为false
                editor.putString("lastAppVersion", appVersion);
                editor.commit();
            }
        }

        // Set by either the rate or the decline button; counting and prompting stop until the
        // version-change reset above clears it.
        if (sharedPrefs.getBoolean("dontshowagain", false)) {
            return;
        }
        long launch_count;
        // Counting and showing are split: calls outside the map activity only increment the count,
        // and calls inside it only read the count and decide whether to prompt.
        if (isInMapActivity == false) {
            launch_count = sharedPrefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);
            editor.commit();
        } else {
            launch_count = sharedPrefs.getLong("launch_count", 0);
            boolean isNeedreMinderAgain = sharedPrefs.getBoolean("needReminderAgain", false);
            if (isNeedreMinderAgain) {
                // After "later" at a count of 5 the count becomes 6, so the prompt next appears at
                // 15, then 25, and so on.
                if ((launch_count - FIRST_LAUNCH_TIMES) % NEXT_LAUCHES == 0) {
                    showRateDialog(mContext, editor, appVersion, packageName);
                }
            } else {
                // First prompt: shown on any map check once the count is 5 or more.
                if (launch_count >= FIRST_LAUNCH_TIMES) {
                    showRateDialog(mContext, editor, appVersion, packageName);
                }
            }
        }
    }

    /**
     * 创建Dialog
     *
     * @param mContext 当前Context
     */
    private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor, final String appVersion, final String packageName) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(mContext.getString(R.string.rate_questopia));
        dialog.setMessage(mContext.getString(R.string.rate_app_message));
        // Rate: stops all future prompts, including those for new versions, then opens the store
        // page for packageName.
        dialog.setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.putBoolean("needReminderAgain", false);
                    editor.putBoolean("reminderNextVersion", false);
                    editor.putString("lastAppVersion", appVersion);
                    editor.commit();
                }
                // 启动intent,跳转至google play页面
                try {
                    // The market scheme needs an installed store app to handle it; without one the
                    // exception is caught and the dialog simply closes.
                    mContext.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the store page.
                }
                dialog.dismiss();
            }
        });
        // Later: the count is bumped by one, read fresh from the preferences, which moves the next
        // match of (count - 5) % 10 ten launches ahead.
        dialog.setNegativeButton(mContext.getString(R.string.remider_me_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    SharedPreferences sharedPrefs = mContext.getSharedPreferences("apprater", 0);
                    editor.putBoolean("needReminderAgain", true);
                    editor.putBoolean("reminderNextVersion", false);
                    long launch_count = sharedPrefs.getLong("launch_count", 0) + 1;
                    editor.putLong("launch_count", launch_count);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        // No thanks: stops prompts for this version but sets reminderNextVersion, so app_launched
        // re-arms them once appVersion changes.
        dialog.setPositiveButton(mContext.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("needReminderAgain", false);
                    editor.putBoolean("dontshowagain", true);
                    editor.putBoolean("reminderNextVersion", true);
                    editor.putString("lastAppVersion", appVersion);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
}
