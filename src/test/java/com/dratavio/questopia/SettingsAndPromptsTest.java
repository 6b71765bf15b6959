/*
 * Tests the launch update notices, the rate prompt, the settings pages, the more-games links and
 * Facebook sharing by driving the app's screens under Robolectric. Host starts the activities and
 * records intents that leave the app in host.outside. Most taps are fixed design-pixel points, and
 * tapOn() centres each one on a drawable's size, so moving or resizing an image changes where a
 * tap lands. The standin.notice property picks the server's notice and facebook.user picks the
 * Facebook user, and clearSettings() removes both after each test so neither reaches the next one.
 */
package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratavio.questopia.utils.GameSoundPlay;
import com.facebook.FacebookUsers;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J2 update notices, J3 rate prompt, J22 settings, J23 more games, J24 share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPromptsTest {

	/**
	 * Runs after each test, pass or fail, so a property set by one test cannot change another's
	 * launch.
	 */
	@After
	public void clearSettings() {
		// Without the property the server sends no notice, which the other tests rely on.
		System.clearProperty("standin.notice");
		System.clearProperty("facebook.user");
	}

	@Test
	public void forcedUpdateLeadsOnlyToTheStoreOrOut() throws Exception {
		// Notice "0" is the one these assertions treat as a forced update.
		System.setProperty("standin.notice", "0");
		Host host = new Host();
		Activity splash = host.launch();
		// Negative opens the store page; the splash starts no further screen.
		alert(host).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(host.next(500));
		assertEquals("market://details?id=com.dratavio.questopia",
				host.outside.get(0).getDataString());
		// Coming back from the store finishes the splash, since a forced update lets the user go
		// nowhere else.
		backFromOutside(splash);
		assertTrue(splash.isFinishing());

		// shown at every launch; quit ends it there
		splash = host.launch();
		// Positive is the quit button; the splash finishes without moving on.
		alert(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(host.next(500));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void optionalUpdateGoesOnLaterOrAfterTheStore() throws Exception {
		// Notice "1": the assertions treat it as an optional update that still leads to login.
		System.setProperty("standin.notice", "1");
		Host host = new Host();
		Activity splash = host.launch();
		alert(host).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(host.next(500));
		assertEquals("market://details?id=com.dratavio.questopia",
				host.outside.get(0).getDataString());
		backFromOutside(splash);
		// Back from the store, the launch goes on to login.
		assertTrue(host.next(1000) instanceof LoginActivity);

		// as after a new install, which has not seen this notice
		splash.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.remove("lastNofitificationId").commit();
		host.launch();
		AlertDialog later = alert(host);
		// Back leaves the notice up, as its fallback to login is already off
		later.onBackPressed();
		assertTrue(later.isShowing());
		// Positive is "later", which goes on to login.
		later.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.next(1000) instanceof LoginActivity);
	}

	@Test
	public void noticeIsShownOnceThenLaunchGoesOn() throws Exception {
		System.setProperty("standin.notice", "2");
		Host host = new Host();
		Activity splash = host.launch();
		AlertDialog dialog = alert(host);
		// The message is expected to start with "Notice ".
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Notice "));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Acknowledging it stores its id, so the second launch below skips it.
		assertTrue(host.next(1000) instanceof LoginActivity);

		// the server sends it until the app has stored its id
		host.launch();
		// No dialog this time: the launch runs straight to login.
		assertTrue(host.next(10000) instanceof LoginActivity);
	}

	@Test
	public void withoutNetworkTheSplashSaysSoAndStays() throws Exception {
		Host host = new Host();
		// Switched off before launch, so the splash's first check sees no network.
		host.network(false);
		Activity splash = host.launch();
		assertEquals(splash.getString(R.string.no_network_info),
				ShadowToast.getTextOfLatestToast());
		// Three seconds with no new screen show the splash stays put.
		assertNull(host.next(3000));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void rateDialogComesAfterEnoughLaunches() throws Exception {
		Host host = new Host();
		SharedPreferences rater = RuntimeEnvironment.getApplication()
				.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// four launches before this one
		rater.edit().putLong("launch_count", 4).commit();
		// This launch makes the count high enough for the prompt.
		Activity map = host.toAreaMap(false);
		AlertDialog dialog = alert(host);
		assertEquals(map.getString(R.string.rate_questopia),
				shadowOf(dialog).getTitle());
		// Negative is "remind me later".
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(100);
		assertTrue(rater.getBoolean("needReminderAgain", false));
		// Starting from the preset 4, the count is expected to be 6 here.
		assertEquals(6, rater.getLong("launch_count", 0));

		// the player leaves; asked again ten launches on
		leave(map);
		// Ten launches after the point where "later" was chosen.
		rater.edit().putLong("launch_count", 14).commit();
		host.toAreaMap(false);
		// Neutral rates now: the store opens and the prompt is switched off for good.
		alert(host).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.next(500);
		assertEquals("market://details?id=com.dratavio.questopia",
				host.outside.get(0).getDataString());
		assertTrue(rater.getBoolean("dontshowagain", false));
	}

	/** "No, thanks" holds until a new version; then its launches are counted and the prompt comes back. */
	@Test
	public void rateDialogComesBackAfterAnUpdate() throws Exception {
		Host host = new Host();
		SharedPreferences rater = RuntimeEnvironment.getApplication()
				.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		rater.edit().putLong("launch_count", 4).commit();
		Activity map = host.toAreaMap(false);
		// Positive is "No, thanks", which sets dontshowagain.
		alert(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertTrue(rater.getBoolean("dontshowagain", false));

		// a new version is installed and launched
		shadowOf(map.getPackageManager()).getInternalMutablePackageInfo(
				map.getPackageName()).versionName = "1.1";
		leave(map);
		map = host.toAreaMap(false);
		// A new version restarts the count at 1.
		assertEquals(1, rater.getLong("launch_count", 0));

		// its fifth launch
		leave(map);
		// A preset 4 makes this launch the fifth for the new version.
		rater.edit().putLong("launch_count", 4).commit();
		host.toAreaMap(false);
		assertEquals(map.getString(R.string.rate_questopia), shadowOf(alert(host)).getTitle());
	}

	@Test
	public void settingsOpenEachOfItsPages() throws Exception {
		System.setProperty("facebook.user", "100004210000003");
		Host host = new Host();
		Activity settings = openSettings(host, host.toAreaMap(true));
		View page = settings.findViewById(R.id.settingPageView);

		// Entries are 216 pixels apart from y 522: entry 0 is more games, 2 the warehouse, 3
		// support and 4 logout.
		tapOn(host, page, R.drawable.button_off, 150, 522);
		assertTrue(host.next(2000) instanceof MoreGamesActivity);

		tapOn(host, page, R.drawable.button_off, 150, 522 + 2 * 216);
		assertTrue(host.next(2000) instanceof WareHouseActivity);
		// From the warehouse, its gold button at (0, 1698) opens the brick shop.
		tapOn(host, page, R.drawable.gold_button_off_question, 0, 1698);
		assertTrue(host.next(2000) instanceof BrickShopActivity);

		tapOn(host, page, R.drawable.button_off, 150, 522 + 3 * 216);
		// Support is a link that leaves the app, so no screen follows and the intent is recorded
		// instead.
		assertNull(host.next(500));
		assertEquals(settings.getString(R.string.support_android),
				host.outside.get(0).getDataString());

		// privacy policy and terms of service, the small buttons at the bottom
		host.tap(page, 275, 1640);
		// The button at x 275 opens the privacy policy and the one at x 805 the terms, each as a
		// WebView on a local asset.
		Activity policy = host.next(2000);
		assertEquals("file:///android_asset/privacy_policy.html",
				shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
		// The policy page's back button finishes it.
		tapOn(host, policy.findViewById(R.id.privacyPolicyPageView), R.drawable.back_button_off, 408, 1689);
		assertTrue(policy.isFinishing());
		host.tap(page, 805, 1640);
		Activity terms = host.next(2000);
		assertEquals("file:///android_asset/terms_of_service.html",
				shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void soundOffIsSilent() throws Exception {
		System.setProperty("facebook.user", "100004210000003");
		Host host = new Host();
		Activity settings = openSettings(host, host.toAreaMap(true));
		View page = settings.findViewById(R.id.settingPageView);
		// The static pool is read by reflection so that its shadow can report the sounds it
		// played.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers
				.getStaticField(GameSoundPlay.class, "soundPool"));
		SharedPreferences prefs = settings.getSharedPreferences("settings",
				Context.MODE_PRIVATE);

		// The button at x 655 turns sound off, and the setting is stored at once.
		tapSound(host, page, R.drawable.dialog_box_button_off, 655);
		assertFalse(prefs.getBoolean("isSoundOpen", true));
		// Clears earlier clicks, so the next check sees only those played with sound off.
		pool.clearPlayed();
		// each button of the policy page and of the settings clicks, unless sound is off
		host.tap(page, 275, 1640);
		Activity policy = host.next(2000);
		tapOn(host, policy.findViewById(R.id.privacyPolicyPageView), R.drawable.back_button_off, 408, 1689);
		assertTrue(policy.isFinishing());
		assertFalse(pool.wasResourcePlayed(R.raw.sfx105_normal_button_sound));

		// The button at x 780 turns sound on; the tap itself then plays the button click.
		tapSound(host, page, R.drawable.dialog_box_button_on, 780);
		assertTrue(prefs.getBoolean("isSoundOpen", false));
		assertTrue(pool.wasResourcePlayed(R.raw.sfx105_normal_button_sound));
	}

	@Test
	public void logoutClearsTheStoredUser() throws Exception {
		System.setProperty("facebook.user", "100004210000003");
		Host host = new Host();
		Activity map = host.toAreaMap(true);
		Activity settings = openSettings(host, map);
		SharedPreferences prefs = settings.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		assertFalse(prefs.getString("userId", "").isEmpty());

		// Entry 4 is logout, which asks first.
		tapOn(host, settings.findViewById(R.id.settingPageView), R.drawable.button_off, 150, 522 + 4 * 216);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.leave_questopia),
				((TextView) confirm.findViewById(R.id.tvMessage)).getText().toString());
		// The right button confirms the logout.
		confirm.findViewById(R.id.btnRight).performClick();
		assertTrue(host.next(2000) instanceof LoginActivity);
		assertEquals("", prefs.getString("userId", null));
		// Logout closes the Facebook session as well as clearing the stored id.
		assertTrue(Session.getActiveSession().isClosed());
		assertTrue(settings.isFinishing());
		// the area map behind was closed by the broadcast
		host.run(100);
		// Only destroyed after the main looper has run the broadcast.
		assertTrue(map.isDestroyed());
	}

	@Test
	public void moreGamesOpenTheirStorePages() throws Exception {
		Host host = new Host();
		Activity settings = openSettings(host, host.toAreaMap(false));
		tapOn(host, settings.findViewById(R.id.settingPageView), R.drawable.button_off, 150, 522);
		Activity moreGames = host.next(2000);
		View page = moreGames.findViewById(R.id.moreGamesView);
		// Parallel arrays: logos[i] is drawn at places[i] and links to links[i].
		int[] logos = { R.drawable.animove, R.drawable.kiwi_logo, R.drawable.slice,
				R.drawable.tasklabels, R.drawable.wcc1, R.drawable.wcc2 };
		int[][] places = { { 285, 570 }, { 540, 567 }, { 792, 570 }, { 290, 984 },
				{ 297, 1404 }, { 552, 1404 } };
		String[] links = { "https://itunes.apple.com/us/app/animove/id592686330?mt=8&ign-mpt=uo%3D4",
				"market://details?id=air.com.dratavio.game.kiwibird",
				"market://details?id=com.peacetech.slicestreet",
				"market://details?id=com.minetia.tasklabels",
				"market://details?id=com.minetia",
				"market://details?id=com.minetia.bigram" };
		for (int i = 0; i < logos.length; i++) {
			tapOn(host, page, logos[i], places[i][0], places[i][1]);
			// Each logo leaves the app, so no screen starts; the recorded intents come in tap
			// order, so i indexes them.
			assertNull(host.next(100));
			assertEquals(links[i], host.outside.get(i).getDataString());
		}
		// The page's back button finishes it.
		tapOn(host, page, R.drawable.back_button_off, 408, 1689);
		assertTrue(moreGames.isFinishing());
	}

	@Test
	public void shareOnFacebook() throws Exception {
		System.setProperty("facebook.user", "100004210000003");
		Host host = new Host();
		AreaMapActivity map = host.toAreaMap(true);
		// Looks up the logged-in user's record by the session's access token.
		JSONObject me = FacebookUsers.findByAccessToken(Session.getActiveSession().getAccessToken());
		int before = feed(me).length();
		// The share button at the top of the map posts one story.
		tapOn(host, map.findViewById(R.id.mapTopAndBottomView), R.drawable.share_off, 780, 24);
		host.run(200);
		assertEquals(before + 1, feed(me).length());
		// The new story is appended at index before.
		JSONObject story = feed(me).getJSONObject(before);
		assertEquals(map.getString(R.string.playing_questopia_on_android), story.getString("name"));
		assertEquals(map.getString(R.string.link_url), story.getString("link"));

		// the city in front, in the middle of the screen; the globe places its cities as it draws
		View globe = map.findViewById(R.id.circleView);
		// The globe places its cities while drawing, so one draw must come before the tap.
		draw(map);
		// The tap is at screen y 1020, converted to the globe's coordinates by subtracting its
		// top.
		host.tap(globe, 540, 1020 - globe.getTop());
		Activity city = host.next(3000);
		View bar = city.findViewById(R.id.cityTopAndBottomView);
		// Opens the city's settings menu, waits for it, then taps its share entry.
		tapOn(host, bar, R.drawable.settings_button_off_city, 807, 27);
		host.run(500);
		tapOn(host, bar, R.drawable.selection, 844.5f, 324);
		host.run(200);
		// Two shares in all: one from the map and one from the city.
		assertEquals(before + 2, feed(me).length());
	}

	@Test
	public void aGuestIsAskedToLogInToShareOrInTheSettings() throws Exception {
		Host host = new Host();
		AreaMapActivity map = host.toAreaMap(false);
		tapOn(host, map.findViewById(R.id.mapTopAndBottomView), R.drawable.share_off, 780, 24);
		assertAskedToLogIn(map);
		ShadowDialog.getLatestDialog().dismiss();

		Activity settings = openSettings(host, map);
		// For a guest, entry 4 asks the guest to log in rather than logging out.
		tapOn(host, settings.findViewById(R.id.settingPageView), R.drawable.button_off, 150, 522 + 4 * 216);
		assertAskedToLogIn(settings);
	}

	private static JSONArray feed(JSONObject user) {
		// optJSONArray gives null when the user has no feed yet, so an empty array stands for it.
		JSONArray feed = user.optJSONArray("feed");
		return feed == null ? new JSONArray() : feed;
	}

	private static void assertAskedToLogIn(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's message must be the login request text.
		assertEquals(activity.getString(R.string.dlg109_body),
				((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
	}

	/** Taps the sound off or on button: half the size of its drawable, at (x, 780). */
	private static void tapSound(Host host, View view, int drawable, float x) {
		Bitmap bitmap = ((BitmapDrawable) view.getResources().getDrawable(drawable)).getBitmap();
		// The button is drawn at half size, so its centre is a quarter of the bitmap in: a 100 by
		// 60 bitmap puts the tap 25 and 15 pixels in from its corner.
		host.tap(view, x + bitmap.getWidth() / 4f, 780 + bitmap.getHeight() / 4f);
	}

	/** From the area map's menu (setting button, then its settings entry). */
	private static Activity openSettings(Host host, Activity map) {
		View bar = map.findViewById(R.id.mapTopAndBottomView);
		// The setting button's drawable is named for its place, (765, 1672).
		tapOn(host, bar, R.drawable.setings_button_off_x765_y1672, 765, 1672);
		// Lets the menu open before its entry is tapped.
		host.run(500);
		tapOn(host, bar, R.drawable.selection, 810.5f, 1594.45f);
		// Returns the settings screen, or null if none starts within two seconds.
		return host.next(2000);
	}

	/** Draws the screen, as the device does for each frame. */
	private static void draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// One frame into an offscreen bitmap of the window's size.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(),
				decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Taps the middle of a drawable drawn at (x, y) in design pixels. */
	private static void tapOn(Host host, View view, int drawable, float x, float y) {
		Bitmap bitmap = ((BitmapDrawable) view.getResources().getDrawable(drawable)).getBitmap();
		// Adds half the bitmap's size to the corner: a 200 by 80 drawable at (150, 522) is tapped
		// at (250, 562).
		host.tap(view, x + bitmap.getWidth() / 2f, y + bitmap.getHeight() / 2f);
	}

	private static AlertDialog alert(Host host) {
		// Waits up to 10 seconds for a showing alert; ProgressDialog extends AlertDialog, so it is
		// excluded.
		return host.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog)
					&& d.isShowing() ? (AlertDialog) d : null;
		}, 10000);
	}

	/** Back on the area map, and the leave dialog's leave button. */
	private static void leave(Activity map) {
		// Back on the map brings up the leave dialog.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The right button leaves the game.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
	}

	/** The user comes back from another app to this activity. */
	private static void backFromOutside(Activity activity) {
		// Pause, stop, restart, start and resume, in the order the platform uses when the user
		// returns from another app.
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnStop(activity);
		in.callActivityOnRestart(activity);
		in.callActivityOnStart(activity);
		in.callActivityOnResume(activity);
	}
}
