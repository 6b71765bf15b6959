package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.LoginTask;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.widgets.CircleView;
import com.dratavio.widgets.DailyPlayComboView;
import com.dratavio.widgets.StoryView;
import com.dratavio.widgets.TutorialView;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.minetia.gblibrary.GBExecutionPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J4-J7: play as a guest, log in with Facebook, the story, the area map; and the error paths of
 * the login (an error code from the server, no network).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	/** Signs in only in the Facebook test, which sees her first login and first day of play. */
	private static final String MARA = "100004210000001";

	@Test
	public void guestLoadsTheGameThenStoryOnlyOnFirstRun() throws Exception {
		Host host = new Host();
		host.launch();
		host.next(10000).findViewById(R.id.tvLoginLater).performClick();
		Activity story = host.next(10000);
		assertTrue(story instanceof StoryActivity);
		QuestopiaApplication app = (QuestopiaApplication) story.getApplication();
		assertNull(app.getCurrentUser());
		assertEquals(6, app.getAreas().size());
		assertFalse(app.getDecorationInfo().isEmpty());
		assertEquals(5, app.getCoinPackages().size());

		host.launch();
		host.next(10000).findViewById(R.id.tvLoginLater).performClick();
		assertTrue(host.next(10000) instanceof AreaMapActivity);
	}

	@Test
	public void facebookLoginBringsAwardFriendsDeviceAndDailyCombo() throws Exception {
		System.setProperty("facebook.user", MARA);
		// a new process: no session left active by an earlier test's activities
		Session.setActiveSession(null);
		Host host = new Host();
		host.launch();
		host.next(10000).findViewById(R.id.btnFacebookLogin).performClick();
		Dialog award = host.until(() -> shown(R.string.login_first_title), 10000);
		assertNotNull(award);
		QuestopiaApplication app = (QuestopiaApplication) RuntimeEnvironment.getApplication();
		User mara = app.getCurrentUser();
		assertEquals("Mara Lindqvist", mara.getDisplayname());
		assertEquals(MARA, mara.getThirdPartyId());
		assertNotNull(mara.getToken());
		assertEquals(mara.getId(), new QuestopiaPref(app).getString("userId"));
		award.findViewById(R.id.btnMid).performClick();

		AreaMapActivity map = (AreaMapActivity) readStory(host, host.next(10000));
		List<String> friends = new ArrayList<String>();
		for (User friend : host.until(app::getFriends, 5000)) {
			friends.add(friend.getDisplayname());
		}
		assertEquals(List.of("Teo Alvarez", "Ines Okafor", "Ruben Castellan"), friends);

		// the first day of play: collecting the combo gives its bricks
		Dialog combo = shown();
		int coins = app.getCurrentUser().getCoin();
		// today's collect button, drawn from (150, 315) in the view
		host.tap(combo.findViewById(R.id.dailyPlayComboView), 160, 325);
		assertNotNull(host.until(() -> !combo.isShowing(), 3000));
		assertEquals(coins + DailyPlayComboView.CONTINUE_LOGIN_COINS[0], app.getCurrentUser().getCoin());

		// the registration that GCMRegistrar handed to GCMIntentService reached the server
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		assertNotNull(host.until(() -> app.getSharedPreferences("com.google.android.gcm",
				Context.MODE_PRIVATE).getBoolean("onServer", false), 5000));

		// a stored user is logged in again without a tap, with no second award
		host.launch();
		Activity login = host.next(10000);
		assertEquals(View.GONE, login.findViewById(R.id.tvLoginLater).getVisibility());
		assertTrue(host.next(10000) instanceof AreaMapActivity);
		assertEquals(mara.getId(), app.getCurrentUser().getId());
		assertFalse(mara.getToken().equals(app.getCurrentUser().getToken()));
		assertNull(shown(R.string.login_first_title));
	}

	@Test
	public void storyRevealsThenTurnsFourPagesToTheMap() throws Exception {
		Host host = new Host();
		host.launch();
		host.next(10000).findViewById(R.id.tvLoginLater).performClick();
		Activity story = host.next(10000);
		StoryView page = (StoryView) story.findViewById(R.id.storyView1);
		for (int n = 1; n <= 4; n++) {
			assertTrue("page " + n + " types its text", page.isFlag());
			page.performClick();
			assertFalse(page.isFlag());
			page.performClick();
			if (n < 4) {
				assertNotNull(host.until(page::isFlag, 3000));
				assertTrue(host.current() == story);
			}
		}
		Activity map = host.next(2000);
		assertTrue(map instanceof AreaMapActivity);
		assertTrue(map.getIntent().hasExtra("pushMessageType"));
	}

	@Test
	public void areaMapTurnsTheGlobeAndOpensTheCentredCity() throws Exception {
		Host host = new Host();
		AreaMapActivity map = host.toAreaMap(false);

		// idle for 15 s: the tutorial; a touch closes it for good
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		PopupWindow tutorial = shadowOf(map.getApplication()).getLatestPopupWindow();
		assertTrue(tutorial.isShowing());
		assertTrue(tutorial.getContentView() instanceof TutorialView);
		host.tap(tutorial.getContentView(), 540, 960);
		assertFalse(tutorial.isShowing());
		assertTrue(new QuestopiaPref(map).getBoolean("isTutorial1HadShow"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(tutorial == shadowOf(map.getApplication()).getLatestPopupWindow());

		// Back asks before leaving; "no" stays
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog leave = shown(R.string.are_you_sure_leave_questopia);
		assertNotNull(leave);
		leave.findViewById(R.id.btnLeft).performClick();
		assertFalse(map.isFinishing());

		// cities as drawn in the globe's view: the front one at (540, 689), the next one to its
		// right at (920, 535); a tap on that one turns it to the front
		CircleView globe = (CircleView) map.findViewById(R.id.circleView);
		frames(map, 0);
		host.tap(globe, 920, 535);
		frames(map, 2500);
		assertNull(host.next(0));
		host.tap(globe, 540, 689);
		Activity city = host.next(2000);
		assertTrue(city instanceof MainActivity);
		assertEquals(1, city.getIntent().getIntExtra("areaId", -1));
	}

	@Test
	public void serverErrorOrNoAnswerShowsItsDialogAndLogsNoOneIn() throws Exception {
		Host host = new Host();
		host.launch();
		Activity login = host.next(10000);
		QuestopiaApplication app = (QuestopiaApplication) login.getApplication();
		int[] loggedIn = new int[1];
		// a Facebook token the server does not know
		GBExecutionPool.getExecutor().execute(loginTask(login, loggedIn));
		Dialog error = host.until(() -> shown(R.string.error_title), 10000);
		assertTrue(((TextView) error.findViewById(R.id.tvMessage)).getText().toString()
				.endsWith("[GB3100001]"));
		error.findViewById(R.id.btnOk).performClick();
		// no server answers at this address
		app.setUrlMessage("http://127.0.0.1:9/");
		GBExecutionPool.getExecutor().execute(loginTask(login, loggedIn));
		assertNotNull(host.until(() -> shown(R.string.check_your_connection), 10000));
		assertEquals(0, loggedIn[0]);
		assertNull(app.getCurrentUser());
		assertEquals("", new QuestopiaPref(login).getString("userId"));
	}

	@Test
	public void withoutNetworkTheLoginScreenStaysWithAToast() throws Exception {
		Host host = new Host();
		host.launch();
		Activity login = host.next(10000);
		Application app = login.getApplication();
		host.network(false);
		login.findViewById(R.id.btnFacebookLogin).performClick();
		assertEquals(app.getString(R.string.no_network_info), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		login.findViewById(R.id.tvLoginLater).performClick();
		assertEquals(app.getString(R.string.no_network_info), ShadowToast.getTextOfLatestToast());
		assertNull(host.next(1000));
		assertNull(shown());
	}

	private static LoginTask loginTask(Activity login, final int[] loggedIn) {
		return new LoginTask(login, "expired", "en_US", "1", "", "device", "", "Android",
				"Mara", 0, new AfterSendData() {

					@Override
					public void sendError(String errorCode) {
					}

					@Override
					public void afterSend(Award award) {
						loggedIn[0]++;
					}
				});
	}

	/** The dialog on screen, when its title or message is this text. */
	private static Dialog shown(int text) {
		Dialog dialog = shown();
		String wanted = RuntimeEnvironment.getApplication().getString(text);
		for (int id : new int[] { R.id.tvTitle, R.id.tvMessage }) {
			if (dialog != null && dialog.findViewById(id) != null
					&& ((TextView) dialog.findViewById(id)).getText().toString().equals(wanted)) {
				return dialog;
			}
		}
		return null;
	}

	private static Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Draws the screen in frames for ms milliseconds of device time, as the display does;
	 * Robolectric itself draws no frames, and the globe turns in its drawing.
	 */
	private static void frames(Activity screen, long ms) {
		View decor = screen.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888));
		for (long t = 0; t <= ms; t += 16) {
			decor.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Taps through the story to the screen after it. */
	private static Activity readStory(Host host, Activity story) {
		Activity next = null;
		while (next == null) {
			story.findViewById(R.id.storyView1).performClick();
			next = host.next(300);
		}
		return next;
	}
}
