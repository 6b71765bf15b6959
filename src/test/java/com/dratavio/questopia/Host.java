package com.dratavio.questopia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import standin.server.GameServer;

/**
 * The host's part of running the app in Robolectric, as Android would: the stand-in game server,
 * a device with network and sound, the launcher activity, the main looper run so that tasks and timers go
 * on, and each activity that the app starts brought to the front in turn.
 */
public class Host {

	private ActivityController<? extends Activity> current;
	public final List<Intent> outside = new ArrayList<Intent>();

	public Host() throws IOException {
		GameServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		// the device plays every sound file the app hands to MediaPlayer
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName()));
	}

	/** Brings the activity of an intent to the front; the one before it is stopped or, when it has finished, destroyed. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(
					intent.getComponent().getClassName()).asSubclass(
					Activity.class);
			ActivityController<? extends Activity> before = current;
			current = Robolectric.buildActivity(type, intent);
			if (before != null) {
				before.pause();
			}
			current.setup();
			if (before != null) {
				if (before.get().isFinishing()) {
					before.stop().destroy();
				} else {
					before.stop();
				}
			}
			return current.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * From the launch to the area map: as a guest, or signed in with the Facebook stand-in's
	 * user of the facebook.user setting. Closes the dialogs on the way (first-login award) and
	 * reads the story through.
	 */
	public AreaMapActivity toAreaMap(boolean facebook) {
		launch();
		Activity screen = next(10000);
		screen.findViewById(facebook ? R.id.btnFacebookLogin
				: R.id.tvLoginLater).performClick();
		long end = System.currentTimeMillis() + 30000;
		while (!(screen instanceof AreaMapActivity)
				&& System.currentTimeMillis() < end) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (screen instanceof StoryActivity) {
				screen.findViewById(R.id.storyView1).performClick();
			}
			Activity started = next(500);
			if (started != null) {
				screen = started;
			}
		}
		return (AreaMapActivity) screen;
	}

	public Activity current() {
		return current == null ? null : current.get();
	}

	/** Runs the main looper for about ms milliseconds of real and of device time. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the looper until the app starts one of its own activities, then brings it to the
	 * front; null after timeoutMs. Intents for other apps (the store, a browser) are kept in
	 * outside.
	 */
	public Activity next(long timeoutMs) {
		Intent intent = until(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedActivity();
			if (started != null && started.getComponent() == null) {
				outside.add(started);
				return null;
			}
			return started;
		}, timeoutMs);
		return intent == null ? null : start(intent);
	}

	/** Runs the looper until the condition gives a non-null, non-false value; null after timeoutMs. */
	public <T> T until(Supplier<T> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			run(20);
		}
		return null;
	}

	/** A finger's tap at (x, y) in the view's own coordinates, then the looper runs briefly. */
	public void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now,
				MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50,
				MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		run(100);
	}

	/** Writes the front screen as a PNG. */
	public void screenshot(String path) throws IOException {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(),
				decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
