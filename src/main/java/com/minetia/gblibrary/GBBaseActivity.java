package com.minetia.gblibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.minetia.gblibrary.util.Constants;

/**
 * The common Activity
 * 
 */
public class GBBaseActivity extends Activity {

	// indicate whether the upgrade receiver has been registered and must be unregistered
	private boolean isNeedCheckUpgrade = false;

	private String className = "";
	private String packageName = "";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String versionName = "";
		PackageManager packageManager = getPackageManager();
		packageName = getPackageName();
		className = getClass().toString();

		// Retrieve package information
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Only the main activity tracks launches for the rating prompt
		if (className.endsWith(packageName + ".MainActivity")) {
			RateApplication.app_launched(this, versionName, packageName);
		}

		// Only the main activity listens for update messages to inform the user about a new version
		if (className.endsWith(packageName + ".MainActivity")) {
			registerReceiver(updateAppReceiver, new IntentFilter("updateMessage"));
			isNeedCheckUpgrade = true;
		}
	}

	// broadcast receiver of inform user that a new update is available to download
	private BroadcastReceiver updateAppReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();

			if (bundle != null) {

				String code = intent.getStringExtra("code");

				String message = intent.getStringExtra("message");

				if ("0".equals(code) || "1".equals(code))
					showUpdateDialog(code, message);

			}

		}

	};

	/**
	 * Dialog that inform user about upgrading
	 * 
	 * @param code
	 *            upgrade code received with the update message
	 * @param message
	 *            upgrade message
	 */
	private void showUpdateDialog(String code, String message) {

		AlertDialog.Builder alerDialog = new AlertDialog.Builder(this);

		alerDialog.setTitle(getString(R.string.better_version_available));

		alerDialog.setMessage(message);

		alerDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No installed app can open the store page.
				}

			}
		});

		alerDialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = alerDialog.create();

		dialog.show();

	}
	
	/**
	 * Notify that App comes to foreground
	 */
	public interface OnBackendToFrontendListener {
		
		/**
		 * Call back method of notify that App comes to foreground
		 */
		public void onBackendToFrontend();
	}
	
	/**
	 * Listener of notify that App comes to foreground
	 */
	private OnBackendToFrontendListener backendToFrontendListener;
	
	/**
	 * Notify that App goes to background
	 */
	public interface OnFrontendToBackendListener {

		/**
		 * Callback method of notify that App goes to background
		 */
		public void onFrontendToBackend();
	}
	
	/**
	 * Listener of notify that App goes to background
	 */
	private OnFrontendToBackendListener frontendToBackendListener;
	
	GBServerNotificationTask messageServiceTask;

	@Override
	protected void onStart() {
		super.onStart();

		if (Constants.getList().isEmpty() && backendToFrontendListener != null) {

			backendToFrontendListener.onBackendToFrontend();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!Constants.getList().contains(className))
			Constants.getList().add(className);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (Constants.getList().size() > 0)
			Constants.getList().remove(0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Constants.getList().isEmpty() && frontendToBackendListener != null) {

			frontendToBackendListener.onFrontendToBackend();

		}

		if (isNeedCheckUpgrade) {

			unregisterReceiver(updateAppReceiver);
		}
	}

	protected void setBackendToFrontendListener(OnBackendToFrontendListener backendToFrontendListener) {
		this.backendToFrontendListener = backendToFrontendListener;
	}

	protected void setFrontendToBackendListener(OnFrontendToBackendListener frontendToBackendListener) {
		this.frontendToBackendListener = frontendToBackendListener;
	}
	
	private OnCustomRateDialogListener onCustomRateDialogListener;
	
	public interface OnCustomRateDialogListener {

		public void onCustomRateDialog(String title, String message);
	}
	
	public void setOnCustomRateDialogListener(OnCustomRateDialogListener onCustomRateDialogListener) {
		
		this.onCustomRateDialogListener = onCustomRateDialogListener;
		
	}

}
