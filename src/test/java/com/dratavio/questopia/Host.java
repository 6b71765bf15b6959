package com.dratavio.questopia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.facebook.Session;

import standin.server.GameServer;

/**
 * The host's part of running the app in Robolectric, as Android would: a fresh run of the stand-in
 * game server, a device with network and sound, the launcher activity, the main looper run so that
 * tasks and timers go on, the screen drawn where it changed, the services the app starts run, and
 * each activity that the app starts brought to the front in turn, in one task as Android keeps it.
 */
public class Host {

	/** The services running, by class name; those of an earlier host are ended by the next. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** The last start id that each running service was given. */
	private static final Map<String, Integer> lastStarts = new HashMap<String, Integer>();

	/** The app's activities that were not destroyed, the front one last; those of an earlier host finish at the next. */
	private static final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
	/** The window manager of the run; an earlier host's is left behind by the reset between tests. */
	private static WindowManagerGlobal windows;
	private ActivityController<? extends Activity> current;
	private Canvas screen;
	private int startId;
	public final List<Intent> outside = new ArrayList<Intent>();

	public Host() throws IOException {
		// the reset between tests emptied the looper, with the layout passes that the earlier
		// run's windows had pending: a late reply closing one of its dialogs must not look for them
		if (windows != null && windows != WindowManagerGlobal.getInstance()) {
			for (Object root : (List<?>) ReflectionHelpers.getField(windows, "mRoots")) {
				ReflectionHelpers.setField(root, "mTraversalScheduled", false);
			}
		}
		windows = WindowManagerGlobal.getInstance();
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		// the earlier run's screens are gone with its process: late replies to them do nothing
		for (ActivityController<? extends Activity> activity : task) {
			activity.get().finish();
		}
		task.clear();
		GameServer.start();
		network(true);
		// the device plays every sound file the app hands to MediaPlayer (long enough that a looping
		// song does not loop more often than Robolectric's player allows)
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// a fresh start of the app has no Facebook session yet
		Session.setActiveSession(null);
		// Robolectric's native graphics look up their JNI classes on the first use of a file
		// descriptor; done first on a pool thread (PaperView decoding a stored picture) that lookup
		// can fail and abort the JVM, so it is done here on the main thread
		BitmapFactory.decodeFile("/dev/null");
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(
				app.getPackageName()));
	}

	/**
	 * Brings the activity of an intent to the front; the one before it is stopped or, when it has
	 * finished, destroyed. The intent for a singleTask activity that runs goes to that instance
	 * (onNewIntent), and the activities above it finish.
	 */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(
					intent.getComponent().getClassName()).asSubclass(
					Activity.class);
			ActivityController<? extends Activity> before = current;
			ActivityController<? extends Activity> running = singleTask(intent);
			List<ShadowApplication.Wrapper> receivers = receivers();
			if (before != null) {
				before.pause();
			}
			if (running != null) {
				while (task.get(task.size() - 1) != running) {
					ActivityController<? extends Activity> above = task.remove(task.size() - 1);
					above.get().finish();
					(above == before ? above.stop() : above).destroy();
				}
				running.newIntent(intent);
				(running == before ? running : running.restart()).resume();
				current = running;
			} else {
				current = Robolectric.buildActivity(type, intent);
				current.setup();
				task.add(current);
			}
			// the receivers that it registered get it as their context (ShadowRegisteredReceiver)
			for (ShadowApplication.Wrapper registered : receivers()) {
				if (!receivers.contains(registered)) {
					registered.context = current.get();
				}
			}
			screen = null;
			inFront(intent.getComponent());
			if (before != null && running == null) {
				if (before.get().isFinishing()) {
					before.stop().destroy();
					task.remove(before);
				} else {
					before.stop();
				}
			}
			return current.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<ShadowApplication.Wrapper> receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
	}

	/** The running instance of the intent's activity when the manifest makes it singleTask, else null. */
	private ActivityController<? extends Activity> singleTask(Intent intent) {
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(intent.getComponent(), 0);
			if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
				return null;
			}
			for (ActivityController<? extends Activity> activity : task) {
				if (activity.get().getClass().getName().equals(info.name)
						&& !activity.get().isFinishing()) {
					return activity;
				}
			}
			return null;
		} catch (PackageManager.NameNotFoundException e) {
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
		long deviceEnd = SystemClock.uptimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			runServices();
			endFinished();
			draw();
			sleep(10);
		} while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < deviceEnd);
	}

	/** The app goes behind another: its screen is paused and stopped, and no task of it is in front. */
	public void leave() {
		current.pause().stop();
		inFront(null);
	}

	private void inFront(ComponentName top) {
		ActivityManager am = (ActivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (top != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top;
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
	}

	/** Destroys the activities behind the front one that finished (a broadcast closed them). */
	private void endFinished() {
		for (ActivityController<? extends Activity> activity : new ArrayList<ActivityController<? extends Activity>>(task)) {
			if (activity != current && activity.get().isFinishing()) {
				task.remove(activity);
				activity.destroy();
			}
		}
	}

	/** Draws the front screen when a view of it asked to be drawn again, as the display would. */
	private void draw() {
		if (current == null || current.get().getWindow() == null) {
			return;
		}
		View decor = current.get().getWindow().getDecorView();
		if (decor.getWidth() == 0 || (screen != null && !decor.isDirty())) {
			return;
		}
		if (screen == null) {
			screen = new Canvas(Bitmap.createBitmap(decor.getWidth(),
					decor.getHeight(), Bitmap.Config.ARGB_8888));
		}
		decor.draw(screen);
	}

	/** Runs the services that the app started and ends those that were stopped. */
	private void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(name)
							.asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			} else {
				service.withIntent(intent);
			}
			service.startCommand(0, ++startId);
			lastStarts.put(name, startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			end(intent.getComponent().getClassName());
		}
		// stopSelf(startId) ends a service only when no later start came, as on Android
		for (String name : new ArrayList<String>(services.keySet())) {
			ShadowService service = shadowOf(services.get(name).get());
			if (service.isStoppedBySelf() && (service.getStopSelfId() == 0
					|| service.getStopSelfId() == lastStarts.get(name))) {
				end(name);
			}
		}
	}

	private void end(String name) {
		ServiceController<? extends Service> service = services.remove(name);
		if (service != null) {
			service.destroy();
		}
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

	/** The device's Wi-Fi connects or goes away. */
	public void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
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

	/**
	 * A push message as Google's service delivers it: a RECEIVE broadcast to the app, from a
	 * sender that holds the SEND permission.
	 */
	public void push(String message) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtra("message", message));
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
