package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.CityPageView;
import com.dratavio.widgets.PaperView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * J8-J10: the city pages, a new game from an empty building slot, answering a friend's game, and
 * the rules they rest on. Teo plays; Ines is his friend and peer. What the peer (or another device)
 * does meanwhile is posted to the stand-in server as the client would post it.
 */
@RunWith(RobolectricTestRunner.class)
public class CityGameTest {

	private static final String TEO = "100004210000002";
	private static final String INES = "100004210000003";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private int prizes;

	@Test
	public void browsingShowsEachCityWithItsTowersDecorationsAndLocks() throws Exception {
		Host host = new Host();
		String token = login(TEO);
		int slot = freeIndex(token, "towers");
		createGame(token, INES, slot);
		int itemId = post("buy_item_by_coin", "token", token, "itemId", 1,
				"itemType", 2, "coin", 20).path("itemId").asInt();
		int item = freeIndex(token, "decorations");
		post("update_item", "token", token, "itemId", itemId, "itemType", 2,
				"areaId", 1, "index", item, "growStatus", 1);
		MainActivity main = toCity(host, TEO);

		CityPageView home = page(main, 0);
		assertFalse(indexes(home, CityPageView.TYPE_CAN_UP_TOWER).contains(slot));
		assertFalse(indexes(home, CityPageView.TYPE_CAN_PLANT_ITEM).contains(item));
		// the tower's game waits for Ines
		tapSlot(host, main, slot);
		assertNotNull(dialog(R.string.dlg509_title));
		dialog(R.string.dlg509_title).dismiss();

		RectF free = home.getCanPlantRectFAndIndexByType(
				CityPageView.TYPE_CAN_UP_TOWER).get(0).rectF;
		int open = pixel(main, free);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		for (int i = 1; i < 6; i++) {
			swipe(host, pager);
			assertEquals(i, pager.getCurrentItem());
			// only Home Town is open: the others are covered by the half-dark lock
			assertEquals(-1, page(main, i).getFirstCanBuildTowerIndex());
			int locked = pixel(main, free);
			assertEquals(((open >> 8) & 0xff) / 2, (locked >> 8) & 0xff, 2);
		}
	}

	@Test
	public void newGameFromAnEmptySlotIsSentToTheChosenFriend() throws Exception {
		Host host = new Host();
		MainActivity main = toCity(host, TEO);
		int coins = allData(login(TEO)).path("user").path("coin").asInt();
		// the stand-in hands its pool out in turn: on to just past its first picture question
		while (picture(post("get_question", "count", 1))) {
		}
		while (!picture(post("get_question", "count", 1))) {
		}
		int slot = page(main, 0).getFirstCanBuildTowerIndex();
		tapSlot(host, main, slot);
		Activity howToPlay = host.next(5000);
		assertTrue(howToPlay instanceof HowToPlayActivity);
		host.tap(howToPlay.findViewById(R.id.howToPlayView), 500, 1700);
		Activity questions = host.next(5000);
		assertTrue(questions instanceof SelectQuestionsActivity);

		for (int q = 0; q < 4; q++) {
			spin(host, questions);
			if (q == 1) {
				// the first spin-again explains itself; its button spins for 2 coins
				tapSpin(host, questions);
				dialog(R.string.first_tap_spin_again_title).findViewById(R.id.btnMid)
						.performClick();
				assertNotNull(host.until(() -> ready(questions), 10000));
			}
			pick(host, questions, q);
		}
		assertEquals(1, prizes);

		Activity friends = host.next(10000);
		assertTrue(friends instanceof SelectFriendsActivity);
		playWith(host, friends, INES);
		Activity city = host.next(10000);
		assertTrue(city instanceof MainActivity);
		assertNotNull(host.until(() -> dialog(R.string.dlg510_title), 5000));

		// the server has the game with the four answers, and Teo's coins hold the prize (5) less
		// the spin again (2)
		JsonNode data = allData(login(TEO));
		assertEquals(coins + 3, data.path("user").path("coin").asInt());
		JsonNode game = null;
		for (JsonNode tower : data.path("towers")) {
			if (tower.path("areaId").asInt() == 1 && tower.path("index").asInt() == slot) {
				game = tower.path("game");
			}
		}
		assertEquals(INES, game.path("peerUser").path("thirdPartyId").asText());
		assertEquals(4, game.path("question").size());
		// the last is a picture question, its pictures fetched from the stand-in and stored
		JsonNode last = game.path("question").path(3);
		assertEquals(1, last.path("answerId").path(3).asInt());
		for (JsonNode option : last.path("options")) {
			assertTrue(new File(QuestopiaConstants.PICTURE_PATH, "."
					+ option.path("imgUrl").asText() + ".png").exists());
		}
	}

	@Test
	public void answersToAFriendsGameGoToTheServer() throws Exception {
		Host host = new Host();
		int[] slotAndGame = gameForTeoToAnswer();
		int slot = slotAndGame[0], gameId = slotAndGame[1];
		String teo = login(TEO);
		answerAll(host, questionsAt(host, slot));
		MainActivity city = (MainActivity) host.next(10000);
		assertNotNull(city);
		host.run(500);

		JsonNode game = host.until(() -> {
			for (JsonNode each : allData(teo).path("towers")) {
				if (each.path("game").path("id").asInt() == gameId
						&& each.path("game").path("status").asInt() == 0) {
					return each.path("game");
				}
			}
			return null;
		}, 5000);
		assertNotNull(game);
		for (int q = 0; q < 4; q++) {
			assertEquals(1, game.path("question").path(q).path("answerId").path(q).asInt());
		}
		// the tower has had its turn: tapping it opens nothing
		tapSlot(host, city, slot);
		assertNull(host.next(1000));
	}

	/** Ines deletes the game while Teo answers: the server's refusal is shown, then the city. */
	@Test
	public void answersToADeletedGameShowTheRefusal() throws Exception {
		Host host = new Host();
		int[] slotAndGame = gameForTeoToAnswer();
		Activity questions = questionsAt(host, slotAndGame[0]);
		post("delete_game", "token", login(INES), "gameId", slotAndGame[1]);
		answerAll(host, questions);
		Dialog refusal = host.until(() -> dialog(R.string.error_title), 10000);
		assertNotNull(refusal);
		assertTrue(((TextView) refusal.findViewById(R.id.tvMessage)).getText().toString()
				.endsWith("[GB3105118]"));
		refusal.findViewById(R.id.btnOk).performClick();
		assertTrue(host.next(5000) instanceof MainActivity);
		// the city's reload ends here, not in the next test
		Dialog reload = ShadowDialog.getLatestDialog();
		assertEquals(Boolean.TRUE, host.until(() -> !reload.isShowing(), 10000));
	}

	/**
	 * A guest's spin button does nothing while no answer is picked (a player's turns into spin
	 * again), and a guest who has picked his questions is asked to log in before choosing a friend.
	 */
	@Test
	public void noNextQuestionWithoutAnAnswerAndAGuestLogsInFirst() throws Exception {
		Host host = new Host();
		MainActivity main = tapCentredCity(host, host.toAreaMap(false));
		tapSlot(host, main, page(main, 0).getFirstCanBuildTowerIndex());
		host.tap(host.next(5000).findViewById(R.id.howToPlayView), 500, 1700);
		Activity questions = host.next(5000);
		spin(host, questions);
		tapSpin(host, questions);
		host.run(1000);
		assertTrue(ready(questions));

		host.start(friendsFor(questions, 0));
		assertNotNull(host.until(() -> dialog(R.string.dlg109_title), 5000));
	}

	@Test
	public void tooFewCoinsToSpinAgain() throws Exception {
		Host host = new Host();
		// Ines has spent all but one coin, and today's awards are taken
		String token = login(INES);
		post("get_question", "token", token, "count", 1);
		int coins = allData(token).path("user").path("coin").asInt();
		post("delete_item", "token", token, "itemType", 3, "quantity", coins - 1);
		MainActivity main = toCity(host, INES);
		User user = ((QuestopiaApplication) main.getApplication()).getCurrentUser();
		assertEquals(1, user.getCoin());
		tapSlot(host, main, page(main, 0).getFirstCanBuildTowerIndex());
		host.tap(host.next(5000).findViewById(R.id.howToPlayView), 500, 1700);
		Activity questions = host.next(5000);
		spin(host, questions);
		tapSpin(host, questions);
		dialog(R.string.first_tap_spin_again_title).findViewById(R.id.btnMid)
				.performClick();
		assertNotNull(dialog(R.string.not_enough_gold_bricks));
		assertEquals(1, user.getCoin());
		assertTrue(ready(questions));
	}

	/** The slot was taken on another device before the friend was chosen. */
	@Test
	public void aFailedCreateShowsItsDialog() throws Exception {
		Host host = new Host();
		MainActivity main = toCity(host, TEO);
		int slot = page(main, 0).getFirstCanBuildTowerIndex();
		Activity friends = host.start(friendsFor(main, slot));
		createGame(login(TEO), INES, slot);
		playWith(host, friends, INES);
		assertTrue(host.next(10000) instanceof MainActivity);
		assertNotNull(host.until(() -> dialog(R.string.dlg_e107_body), 5000));
		assertNull(dialog(R.string.dlg510_title));
	}

	/**
	 * Ines starts a game with Teo; Teo places its tower and guesses, so he answers next. Gives the
	 * tower's slot in Home Town and the game's id.
	 */
	private static int[] gameForTeoToAnswer() throws IOException {
		String ines = login(INES);
		createGame(ines, TEO, freeIndex(ines, "towers"));
		String teo = login(TEO);
		JsonNode tower = null;
		for (JsonNode each : allData(teo).path("towers")) {
			if (each.path("isWarehouse").asInt() == 1 && (tower == null
					|| each.path("id").asInt() > tower.path("id").asInt())) {
				tower = each;
			}
		}
		int slot = freeIndex(teo, "towers");
		int gameId = tower.path("game").path("id").asInt();
		post("update_item", "token", teo, "itemId", tower.path("id").asInt(),
				"itemType", 1, "areaId", 1, "index", slot);
		sendGuess(teo, gameId);
		return new int[] { slot, gameId };
	}

	/** Teo taps the tower at the slot in Home Town; its questions come to the front. */
	private static Activity questionsAt(Host host, int slot) throws Exception {
		MainActivity main = toCity(host, TEO);
		tapSlot(host, main, slot);
		Activity questions = host.next(5000);
		assertTrue(questions instanceof SelectQuestionsActivity);
		return questions;
	}

	private void answerAll(Host host, Activity questions) {
		for (int q = 0; q < 4; q++) {
			spin(host, questions);
			pick(host, questions, q);
		}
	}

	/** What SelectQuestionsActivity hands on for a new game at Home Town's slot. */
	private static Intent friendsFor(Activity from, int slot) throws IOException {
		Bundle bundle = new Bundle();
		bundle.putInt("selectFriendType", 0);
		bundle.putSerializable("questions", (Serializable) Arrays.asList(MAPPER.treeToValue(
				answered(post("get_question", "count", 4).path("question")), Question[].class)));
		bundle.putInt("areaId", 0);
		bundle.putInt("buildingId", slot);
		return new Intent(from, SelectFriendsActivity.class).putExtras(bundle);
	}

	/** Signs in as the Facebook user and taps the centred city of the area map. */
	private static MainActivity toCity(Host host, String uid) throws Exception {
		System.setProperty("facebook.user", uid);
		return tapCentredCity(host, host.toAreaMap(true));
	}

	/** The globe knows where it drew its cities only once it is drawn, as on a screen. */
	private static MainActivity tapCentredCity(Host host, AreaMapActivity map) {
		View circle = map.findViewById(R.id.circleView);
		int[] at = new int[2];
		circle.getLocationOnScreen(at);
		Activity main = null;
		for (int i = 0; i < 3 && main == null; i++) {
			look(map);
			host.tap(circle, 540 - at[0], 1022 - at[1]);
			main = host.next(2000);
		}
		host.run(500);
		return (MainActivity) main;
	}

	private static CityPageView page(Activity main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
				return (CityPageView) pager.getChildAt(i);
			}
		}
		return null;
	}

	private static Set<Integer> indexes(CityPageView page, int type) {
		Set<Integer> indexes = new HashSet<Integer>();
		for (CityPageView.RectFAndIndex free : page.getCanPlantRectFAndIndexByType(type)) {
			indexes.add(free.index);
		}
		return indexes;
	}

	/**
	 * Taps building slot i of the current city, empty or built: its place is taken from
	 * Chinatown's page (next to Home Town, locked, so all its slots are empty).
	 */
	private static void tapSlot(Host host, Activity main, int i) {
		RectF place = page(main, 1).getCanPlantRectFAndIndexByType(
				CityPageView.TYPE_CAN_UP_TOWER).get(i).rectF;
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager);
		host.tap(page(main, pager.getCurrentItem()), place.centerX(), place.centerY());
	}

	/** The screen as a person sees it. */
	private static Bitmap look(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour at the centre of the place on the current city page. */
	private static int pixel(Activity main, RectF place) {
		int[] at = new int[2];
		main.findViewById(R.id.vPager).getLocationOnScreen(at);
		return look(main).getPixel((int) place.centerX() + at[0], (int) place.centerY() + at[1]);
	}

	private static void swipe(Host host, View view) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10,
					MotionEvent.ACTION_MOVE, 900 - i * 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100, y, 0));
		host.run(1000);
	}

	private static void tapSpin(Host host, Activity questions) {
		host.tap(questions.findViewById(R.id.questionView), 959, 342);
	}

	/** Spins (again while the last answer fades out) until the four papers can be picked. */
	private void spin(Host host, Activity questions) {
		long[] next = { 0 };
		assertNotNull(host.until(() -> {
			if (ready(questions)) {
				return true;
			}
			if (System.currentTimeMillis() > next[0]) {
				tapSpin(host, questions);
				next[0] = System.currentTimeMillis() + 200;
			}
			return false;
		}, 15000));
	}

	/** Whether paper A takes a finger; a prize dialog on the way is closed (it spins on). */
	private boolean ready(Activity questions) {
		Dialog prize = dialog(R.string.congrats);
		if (prize != null) {
			prizes++;
			prize.findViewById(R.id.btnMid).performClick();
		}
		PaperView paper = (PaperView) questions.findViewById(R.id.optionA);
		long t = SystemClock.uptimeMillis();
		return paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				paper.getCenterPoint().x, paper.getCenterPoint().y, 0));
	}

	/** Picks option q of the question on show. */
	private static void pick(Host host, Activity questions, int q) {
		int[] ids = { R.id.optionA, R.id.optionB, R.id.optionC, R.id.optionD };
		PaperView paper = (PaperView) questions.findViewById(ids[q]);
		host.tap(paper, paper.getCenterPoint().x, paper.getCenterPoint().y);
	}

	private static void playWith(Host host, Activity friends, String uid) {
		ListView list = (ListView) friends.findViewById(R.id.friendListView);
		assertNotNull(host.until(() -> list.getChildCount() > 0, 5000));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((User) list.getItemAtPosition(i)).getThirdPartyId().equals(uid)) {
				list.getChildAt(i).findViewById(R.id.btn).performClick();
			}
		}
	}

	/** The showing dialog whose title or message is the string. */
	private static Dialog dialog(int text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			for (int id : new int[] { R.id.tvTitle, R.id.tvMessage }) {
				TextView view = (TextView) dialog.findViewById(id);
				if (dialog.isShowing() && view != null && view.getText().toString()
						.equals(dialog.getContext().getString(text))) {
					return dialog;
				}
			}
		}
		return null;
	}

	// The stand-in server, as other clients reach it

	private static JsonNode post(String path, Object... pairs) throws IOException {
		ObjectNode body = MAPPER.createObjectNode().put("language", "en_US");
		for (int i = 0; i < pairs.length; i += 2) {
			body.set((String) pairs[i], MAPPER.valueToTree(pairs[i + 1]));
		}
		return send(path, "application/json", MAPPER.writeValueAsBytes(body));
	}

	private static JsonNode send(String path, String type, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:18080/" + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		connection.getOutputStream().write(body);
		return MAPPER.readTree(connection.getInputStream());
	}

	/** The sign-in stand-in's account of the Facebook user. */
	private static JsonNode account(String uid) throws IOException {
		for (JsonNode account : MAPPER.readTree(
				CityGameTest.class.getResourceAsStream("/facebook-users.json"))) {
			if (account.path("uid").asText().equals(uid)) {
				return account;
			}
		}
		return null;
	}

	/** A new session of the Facebook user, with his access token. */
	private static String login(String uid) throws IOException {
		return post("login", "thirdPartyToken", account(uid).path("accessToken").asText(),
				"thirdPartyType", "1", "displayName", account(uid).path("name").asText())
				.path("user").path("token").asText();
	}

	private static JsonNode allData(String token) {
		try {
			return post("get_all_data", "token", token, "lastTime", 0,
					"timeZoneOffset", Util.getTimeZoneOffset());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first index in Home Town that none of the user's towers or decorations holds. */
	private static int freeIndex(String token, String kind) {
		Set<Integer> taken = new HashSet<Integer>();
		for (JsonNode each : allData(token).path(kind)) {
			if (each.path("areaId").asInt() == 1) {
				taken.add(each.path("index").asInt());
			}
		}
		int index = 0;
		while (taken.contains(index)) {
			index++;
		}
		return index;
	}

	/** A game at Home Town's slot with four questions, each answered with its first option. */
	private static void createGame(String token, String peer, int slot) throws IOException {
		JsonNode questions = answered(post("get_question", "token", token, "count", 4)
				.path("question"));
		ObjectNode peerUser = MAPPER.createObjectNode().put("thirdPartyId", peer)
				.put("thirdPartyType", "1").put("displayname", account(peer).path("name").asText());
		post("create_game", "token", token, "areaId", 1, "index", slot, "coin", 0,
				"peerUser", peerUser, "questions", questions);
	}

	private static boolean picture(JsonNode reply) {
		return reply.path("question").path(0).path("options").path(0).hasNonNull("imgUrl");
	}

	/** The questions, each answered with its first option. */
	private static JsonNode answered(JsonNode questions) {
		for (JsonNode question : questions) {
			((ObjectNode) question).putArray("answerId").add(1).add(0).add(0).add(0);
		}
		return questions;
	}

	/** A guess without a voice, sent as SendGuessTask sends it. */
	private static void sendGuess(String token, int gameId) throws IOException {
		String json = MAPPER.createObjectNode().put("token", token).put("language", "en_US")
				.put("coins", 0).put("guessText", "").put("gameId", gameId).toString();
		String body = "--b\r\nContent-Disposition: form-data; name=\"paraJson\"\r\n\r\n"
				+ json + "\r\n--b--\r\n";
		send("send_guess", "multipart/form-data; boundary=b",
				body.getBytes(StandardCharsets.UTF_8));
	}
}
