package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratavio.questopia.model.Decoration;
import com.dratavio.widgets.CounterView;
import com.dratavio.widgets.TowerView;
import com.dratavio.widgets.TutorialView;
import com.dratavio.widgets.UsingDecorationPopView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** J13, J14, J15 and J25: decorations, waiting towers, locked cities and the grow clock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityItemsTest {
	private static final String RUBEN = "100004210000004";
	private static final String RUBEN_TOKEN = "CAAQsT4ruben3Ds7GxV0nLc5QhYw2TjF9M";
	private static final String MARA_TOKEN = "CAAQsT1mara0Lq7ZxR4wYd2KcU9nHvE3bJ";

	private Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	/**
	 * J13: from the city to the warehouse and back to the same city screen with "use it"; the
	 * decoration is dragged onto a slot and placed, counts down by the grow clock, is collected in
	 * the screen in front once its time has run out, moved to another slot and stored back in the
	 * warehouse.
	 */
	@Test
	public void decorationIsPlacedGrownCollectedMovedAndStored() throws Exception {
		String token = login(RUBEN_TOKEN);
		int id = post("buy_item_by_coin", new JSONObject().put("token", token)
				.put("itemId", 1).put("itemType", 2).put("coin", 20)).getInt("itemId");
		Activity city = toCity();
		dismissTutorial();
		View menu = city.findViewById(R.id.cityTopAndBottomView);
		host.tap(menu, 930, 110);
		host.run(1500);
		host.tap(menu, 950, 465);
		// the first visit's welcome to the warehouse
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMid).performClick();
		host.next(5000);
		tapAt(238, 330);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMid).performClick();
		chooseCity(0);
		Activity main = host.next(5000);
		assertSame(city, main);
		host.run(200);
		dismissTutorial();

		View item = main.findViewById(R.id.itemView);
		drag(item.getWidth() / 2, item.getHeight() / 2, 497, 1500);
		dismissTutorial();
		popView().getChildAt(2).performClick();
		assertNotNull(host.until(() -> decoration(token, id).optInt("areaId") == 1, 5000));
		assertEquals(4, decoration(token, id).getInt("index"));
		assertEquals(1, decoration(token, id).getInt("growStatutus"));

		tapAt(497, 1500);
		Dialog dust = ShadowDialog.getLatestDialog();
		Decoration counted = ((CounterView) dust.findViewById(R.id.counterView)).getDecoration();
		long rest = host.until(() -> counted.getRestTime() > 0 ? counted.getRestTime() : null, 3000);
		assertTrue(rest > 290000);
		assertNotNull(host.until(() -> counted.getRestTime() < rest, 3000));
		dust.dismiss();
		// the grow time runs out: the grow clock is told the server time of its end
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, GrowTimeCounterService.class).putExtra("serverTime",
				counted.getBeginGrowTime() + counted.getGrowTime()));
		assertNotNull(host.until(() -> counted.getGrowStatutus() == 2, 3000));

		host.run(100);
		tapAt(497, 1500);
		assertNotNull(host.until(() -> decoration(token, id).optInt("growStatutus") == 3, 5000));
		longPress(497, 1500);
		popView().getChildAt(1).performClick();
		host.run(200);
		drag(item.getWidth() / 2, item.getHeight() / 2, 606, 1500);
		dismissTutorial();
		popView().getChildAt(2).performClick();
		assertNotNull(host.until(() -> decoration(token, id).optInt("index") == 5, 5000));
		longPress(606, 1500);
		popView().getChildAt(0).performClick();
		assertNotNull(host.until(() -> decoration(token, id).optInt("isWarehouse") == 1, 5000));
		assertEquals(-1, decoration(token, id).getInt("areaId"));
	}

	/**
	 * Miracle dust makes a growing item grown for 50 coins; with fewer than 50 coins left it shows
	 * the not-enough-coins dialog, and nothing is spent.
	 */
	@Test
	public void miracleDustGrowsForFiftyCoinsOrAsksToBuyCoins() throws Exception {
		String token = login(RUBEN_TOKEN);
		int[] ids = new int[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = post("buy_item_by_coin", new JSONObject().put("token", token)
					.put("itemId", 1).put("itemType", 2).put("coin", 20)).getInt("itemId");
			post("update_item", new JSONObject().put("token", token).put("itemId", ids[i])
					.put("itemType", 2).put("areaId", 1).put("index", 4 + 5 * i).put("growStatus", 1));
		}
		coins(token, 80);
		toCity();

		tapAt(497, 1500);
		ShadowDialog.getLatestDialog().findViewById(R.id.ivDust).performClick();
		assertNotNull(host.until(() -> decoration(token, ids[0]).optInt("growStatutus") == 2, 8000));
		assertNotNull(host.until(() -> coin(token) == 30, 3000));

		tapAt(992, 1500);
		ShadowDialog.getLatestDialog().findViewById(R.id.ivDust).performClick();
		assertEquals("Not enough gold bricks", text(ShadowDialog.getLatestDialog(), R.id.tvTitle));
		host.run(4500);
		assertEquals(30, coin(token));
		assertEquals(1, decoration(token, ids[1]).getInt("growStatutus"));
		for (int id : ids) {
			post("update_item", new JSONObject().put("token", token).put("itemId", id)
					.put("itemType", 2).put("areaId", -1).put("index", -1));
		}
	}

	/** J14: a waiting tower from the message box is placed on an empty slot of the chosen city. */
	@Test
	public void waitingTowerIsPlacedInTheChosenCity() throws Exception {
		String token = login(RUBEN_TOKEN);
		clearTowers(token);
		int towerId = waitingTowers(1)[0];
		System.setProperty("facebook.user", RUBEN);
		host.toAreaMap(true);
		host.run(500);
		tapAt(100, 680);
		Activity box = host.next(5000);
		find(box.getWindow().getDecorView(), TowerView.class).performClick();
		chooseCity(0);
		host.next(5000);
		host.run(200);
		dismissTutorial();
		tapAt(141, 1345);
		assertNotNull(host.until(() -> tower(token, towerId).optInt("isWarehouse") == 0, 5000));
		assertEquals(1, tower(token, towerId).getInt("areaId"));
		assertEquals(0, tower(token, towerId).getInt("index"));
		clearTowers(token);
	}

	/** Home Town with five towers cannot be chosen for a waiting tower. */
	@Test
	public void fullCityIsNotOfferedForAWaitingTower() throws Exception {
		String token = login(RUBEN_TOKEN);
		clearTowers(token);
		for (int i = 0; i < 5; i++) {
			post("create_game", new JSONObject().put("token", token).put("areaId", 1)
					.put("index", i).put("coin", 0).put("questions", new JSONArray())
					.put("peerUser", new JSONObject().put("thirdPartyId", "100004210000001")));
		}
		waitingTowers(1);
		System.setProperty("facebook.user", RUBEN);
		host.toAreaMap(true);
		host.run(500);
		tapAt(100, 680);
		Activity box = host.next(5000);
		find(box.getWindow().getDecorView(), TowerView.class).performClick();
		Dialog choose = chooseCity(0);
		assertNull(host.next(1000));
		assertTrue(choose.isShowing());
		clearTowers(token);
	}

	/**
	 * J15: with two towers, Chinatown is bought with gold, Mustache Land cannot be paid with money
	 * (the billing stand-in answers unpaid) and is asked of friends, and Tropical Island shows its
	 * conditions.
	 */
	@Test
	public void lockedCitiesAreBoughtAskedForOrShowTheirConditions() throws Exception {
		String token = login(RUBEN_TOKEN);
		clearTowers(token);
		waitingTowers(2);
		coins(token, 100);
		System.setProperty("facebook.user", RUBEN);
		host.toAreaMap(true);
		host.run(100);
		tapAt(920, 870);
		host.run(3000);
		tapAt(540, 1020);
		host.next(5000);
		host.run(500);

		tapAt(540, 800);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMid).performClick();
		Dialog gold = ShadowDialog.getLatestDialog();
		assertEquals("Unlock this city for 60 gold bricks.", text(gold, R.id.tvItemDes));
		gold.findViewById(R.id.btnMid).performClick();
		assertNotNull(host.until(() -> area(token, 2) == 1, 5000));
		assertEquals(40, coin(token));

		drag(900, 800, 100, 800);
		host.run(1500);
		tapAt(540, 800);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMid).performClick();
		Dialog getIt = ShadowDialog.getLatestDialog();
		assertEquals("Get it for free by asking your friends!", text(getIt, R.id.tvItemDes));
		getIt.findViewById(R.id.btnBuyWithMoney).performClick();
		assertEquals("Billing service unavailable on device.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, area(token, 3));
		tapAt(540, 800);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMid).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAskFriends).performClick();
		String mara = login(MARA_TOKEN);
		JSONObject ask = host.until(() -> message(mara, 2, 4, 3), 5000);
		assertEquals(RUBEN, ask.getJSONObject("fromUser").getString("thirdPartyId"));
		post("delete_message", new JSONObject().put("token", mara)
				.put("messageId", ask.getLong("id")));

		drag(900, 800, 100, 800);
		host.run(1500);
		tapAt(540, 800);
		assertEquals("Tropical Island is locked. Build 3 towers to unlock it.",
				text(ShadowDialog.getLatestDialog(), R.id.tvItemDes));
		clearTowers(token);
	}

	/**
	 * J25: the service counts on from the server time it is started with and broadcasts it every
	 * second; with the app in the background (no task of it runs) it notifies a decoration about
	 * to be grown, and the notification opens LoginActivity; its stop extra stops it.
	 */
	@Test
	public void growClockTicksBroadcastsAndNotifiesAnItemReady() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Long> times = new ArrayList<Long>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				times.add(intent.getLongExtra("serverTime", 0));
			}
		}, new IntentFilter(GrowTimeCounterService.GET_SERVER_TIME));
		long serverTime = 1700000000000L;
		Decoration growing = new Decoration();
		growing.setName("Bamboo Trash Bin");
		growing.setGrowStatutus(1);
		growing.setGrowTime(300000);
		growing.setBeginGrowTime(serverTime - 300000 + 2500);
		ArrayList<Decoration> decorations = new ArrayList<Decoration>();
		decorations.add(growing);
		Intent start = new Intent(app, GrowTimeCounterService.class)
				.putExtra("serverTime", serverTime).putExtra("decorations", decorations);
		app.startService(start);

		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ready = host.until(() -> shadowOf(notifications).getNotification(10), 4000);
		host.until(() -> times.contains(serverTime + 2000), 2000);
		assertTrue(times.toString(), times.contains(serverTime + 1000));
		assertTrue(times.toString(), times.contains(serverTime + 2000));
		assertEquals("Bamboo Trash Bin has finished growing!",
				ready.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(ready.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(10, open.getIntExtra("pushMessageType", 0));

		app.startService(new Intent(app, GrowTimeCounterService.class)
				.putExtra(GrowTimeCounterService.STOP_SELF, true));
		host.run(200);
		int ticks = times.size();
		host.run(2000);
		assertEquals(ticks, times.size());
	}

	// --- the host's part: touches, services ---

	/** Ruben signs in and taps the centred city of the area map; the city screen. */
	private Activity toCity() {
		System.setProperty("facebook.user", RUBEN);
		host.toAreaMap(true);
		host.run(100);
		tapAt(540, 1020);
		Activity city = host.next(5000);
		host.run(200);
		return city;
	}

	/** Taps a city in the choose-a-location dialog now showing; the dialog. */
	private static Dialog chooseCity(int index) {
		Dialog choose = ShadowDialog.getLatestDialog();
		LinearLayout row = (LinearLayout) choose.findViewById(index < 3 ? R.id.ll1 : R.id.ll2);
		row.getChildAt(index % 3).performClick();
		return choose;
	}

	private void tapAt(float x, float y) {
		host.tap(host.current().getWindow().getDecorView(), x, y);
	}

	/** A finger put down at one point, moved to another and lifted. */
	private void drag(float x0, float y0, float x1, float y1) {
		View decor = host.current().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(decor, down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			touch(decor, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10);
			host.run(20);
		}
		touch(decor, down, MotionEvent.ACTION_UP, x1, y1);
		host.run(100);
	}

	/** A finger held for more than a second, moved a little and lifted. */
	private void longPress(float x, float y) {
		View decor = host.current().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(decor, down, MotionEvent.ACTION_DOWN, x, y);
		host.run(1200);
		touch(decor, down, MotionEvent.ACTION_MOVE, x + 1, y);
		touch(decor, down, MotionEvent.ACTION_UP, x + 1, y);
		host.run(100);
	}

	private static void touch(View view, long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tutorial popup goes away at the first touch. */
	private void dismissTutorial() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow();
		if (popup != null && popup.isShowing()
				&& popup.getContentView() instanceof TutorialView) {
			touch(popup.getContentView(), SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN, 10, 10);
			host.run(100);
		}
	}

	/** The decoration popup now on screen. */
	private UsingDecorationPopView popView() {
		WindowManager wm = (WindowManager) host.current()
				.getSystemService(Context.WINDOW_SERVICE);
		UsingDecorationPopView found = null;
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			View view = find(root, UsingDecorationPopView.class);
			if (view != null) {
				found = (UsingDecorationPopView) view;
			}
		}
		return found;
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// --- the server's state, as set up and read back by the tests ---

	private static String login(String accessToken) throws Exception {
		return post("login", new JSONObject().put("thirdPartyToken", accessToken)
				.put("thirdPartyType", "facebook")).getJSONObject("user").getString("token");
	}

	/** Sets the player's coins on the server: a coin package bought, then coins spent. */
	private static void coins(String token, int coins) throws Exception {
		int now = coin(token);
		if (now < coins) {
			post("buy_item_by_money", new JSONObject().put("token", token)
					.put("itemId", 1).put("itemType", 5));
			now += 1200;
		}
		post("delete_item", new JSONObject().put("token", token).put("itemType", 3)
				.put("quantity", now - coins));
	}

	private static JSONObject decoration(String token, int id) {
		return byId(token, "decorations", id);
	}

	private static JSONObject tower(String token, int id) {
		return byId(token, "towers", id);
	}

	private static JSONObject byId(String token, String list, int id) {
		try {
			JSONArray items = allData(token).getJSONArray(list);
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getInt("id") == id) {
					return items.getJSONObject(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int coin(String token) {
		try {
			return allData(token).getJSONObject("user").getInt("coin");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Towers that Mara's new games with Ruben leave waiting in Ruben's warehouse; their ids. */
	private static int[] waitingTowers(int count) throws Exception {
		String mara = login(MARA_TOKEN);
		for (int i = 0; i < count; i++) {
			post("create_game", new JSONObject().put("token", mara).put("areaId", 6)
					.put("index", i).put("coin", 0).put("questions", new JSONArray())
					.put("peerUser", new JSONObject().put("thirdPartyId", RUBEN)
							.put("displayname", "Ruben Castellan").put("thirdPartyType", "facebook")));
		}
		JSONArray towers = allData(login(RUBEN_TOKEN)).getJSONArray("towers");
		int[] ids = new int[count];
		for (int i = 0, n = 0; i < towers.length(); i++) {
			if (towers.getJSONObject(i).getInt("isWarehouse") == 1 && n < count) {
				ids[n++] = towers.getJSONObject(i).getInt("id");
			}
		}
		return ids;
	}

	/** Ends every game of the player's towers on both sides, so that he has no tower. */
	private static void clearTowers(String token) throws Exception {
		String mara = login(MARA_TOKEN);
		JSONArray towers = allData(token).getJSONArray("towers");
		for (int i = 0; i < towers.length(); i++) {
			JSONObject game = new JSONObject().put("gameId",
					towers.getJSONObject(i).getJSONObject("game").getInt("id"));
			post("delete_game", game.put("token", token));
			post("delete_game", game.put("token", mara));
		}
	}

	/** isOpen of the area as the server has it for the player. */
	private static int area(String token, int id) {
		try {
			JSONArray areas = allData(token).getJSONArray("areas");
			return areas.getJSONObject(id - 1).getInt("isOpen");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The player's message of that type about that item, or null. */
	private static JSONObject message(String token, int type, int itemType, int itemId) {
		try {
			JSONArray messages = allData(token).getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				if (message.getInt("type") == type && message.getInt("requestItemType") == itemType
						&& message.getInt("requestItemId") == itemId) {
					return message;
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static JSONObject allData(String token) throws Exception {
		return post("get_all_data", new JSONObject().put("token", token)
				.put("language", "en_US").put("lastTime", 0).put("timeZoneOffset", 0));
	}

	private static JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:18080/" + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(),
				StandardCharsets.UTF_8));
	}
}
