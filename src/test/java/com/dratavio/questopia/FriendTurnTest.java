package com.dratavio.questopia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.facebook.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.minetia.gblibrary.GBHttpServerConection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * J11 and J12: a friend's turn from a tower in Home Town. Mara makes the games through the
 * stand-in server as her client would; Ines plays them in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendTurnTest {

	private static final String SERVER = "http://127.0.0.1:18080/";
	private static final String INES = "100004210000003";
	private static final String INES_TOKEN = "CAAQsT3ines9Hb2JtE6uZq4MwRk8yPaL1X", MARA_TOKEN = "CAAQsT1mara0Lq7ZxR4wYd2KcU9nHvE3bJ";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Mara's answers (an option per question), Ines's answers, Mara's picks when she guessed Ines's. */
	private static final int[] MARA_ANSWERS = { 0, 1, 2, 3 }, INES_ANSWERS = { 1, 1, 1, 1 }, MARA_PICKS = { 1, 0, 1, 2 };
	private static final byte[] MARA_VOICE = "#!AMR\nWell guessed!".getBytes();
	/** Where on the screen the papers A-D are tapped, and a point of each below its text. */
	private static final int[] PAPER_X = { 282, 795, 282, 795 }, PAPER_Y = { 789, 789, 1420, 1420 };
	/** Colours of a paper: open, the right answer, a wrong one. */
	private static final int OPEN = 0xfff7ebcf, RIGHT = 0xffbde8ad, WRONG = 0xfff4b5ad;

	private Host host;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void startServer() throws IOException {
		// a new process starts with no Facebook session left by an earlier test
		Session.setActiveSession(null);
		host = new Host();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Ines leaves each test's game, so the next test's city holds only its own tower. */
	@After
	public void leaveGames() {
		String ines = login(INES_TOKEN);
		for (JsonNode tower : post("get_all_data", session(ines)).path("towers")) {
			post("delete_game", session(ines).put("gameId", tower.path("game").path("id").asInt()));
		}
	}

	@Test
	public void watchReplaysTheFriendsPicksThenGoesOnToGuess() throws Exception {
		JsonNode guessText = MAPPER.readTree(friendsGame(0, true).path("guessText").asText()).path("Question");
		Activity howTo = tapTower(toCity(), 0);
		assertEquals(2, howTo.getIntent().getIntExtra("tutorialType", 0));
		Activity watch = pastTutorial(howTo);
		assertTrue(watch instanceof WatchActivity);
		// the second question: Mara's pick shown wrong beside Ines's answer
		assertNotNull(host.until(() -> pixel(watch, MARA_PICKS[1]) == WRONG, 30000));
		assertEquals(RIGHT, pixel(watch, INES_ANSWERS[1]));
		// after the fourth question the replay goes on by itself, through the guess tutorial
		Activity next = host.next(40000);
		assertEquals(3, next.getIntent().getIntExtra("tutorialType", 0));
		Activity guess = pastTutorial(next);
		assertTrue(guess instanceof GuessActivity);
		// Mara guessed the first and third: those scores are Ines's to collect
		assertEquals(Arrays.asList(1, 0, 1, 0), guess.getIntent().getSerializableExtra("answerStats"));
		assertEquals(guessText.path(0).path("score").asInt() + guessText.path(2).path("score").asInt(),
				guess.getIntent().getIntExtra("totalCoins", 0));
	}

	@Test
	public void guessCollectTheRewardReplyByVoiceAndSend() throws Exception {
		JsonNode game = friendsGame(1, true);
		Activity watch = pastTutorial(tapTower(toCity(), 1));
		host.run(1000);
		touch(watch, 888, 1787);
		Activity guess = pastTutorial(host.next(5000));
		int watched = guess.getIntent().getIntExtra("totalCoins", 0);
		// right, wrong, right, wrong: a wrong pick shows the right paper
		int[] picks = { 0, 0, 2, 0 };
		for (int q = 0; q < 4; q++) {
			final int answer = MARA_ANSWERS[q];
			assertEquals(picks[q] == answer ? RIGHT : WRONG, pick(guess, picks[q]));
			assertNotNull(host.until(() -> pixel(guess, answer) == RIGHT, 3000));
		}
		User user = ((QuestopiaApplication) guess.getApplication()).getCurrentUser();
		int coins = user.getCoin();
		Activity reward = host.next(8000);
		assertTrue(reward instanceof CollectRewardPageActivity);
		int won = game.path("question").path(0).path("score").asInt() + game.path("question").path(2).path("score").asInt();
		assertEquals(watched + won, reward.getIntent().getIntExtra("totalCoins", 0));

		// Mara's voice comes down from the server and plays
		String voice = QuestopiaConstants.DOWNLOAD_SAVE_PATH + "/." + game.path("guessVoice").asText();
		assertNotNull(host.until(() -> {
			touch(reward, 890, 785);
			return playing(voice);
		}, 20000));
		assertArrayEquals(MARA_VOICE, Files.readAllBytes(Paths.get(voice)));
		// hold to record, release to stop, then play it back
		hold(reward, 169, 1800, 1200);
		String reply = new File(QuestopiaConstants.AUDIO_PATH).listFiles()[0].getPath();
		byte[] recorded = Files.readAllBytes(Paths.get(reply));
		touch(reward, 200, 760);
		assertTrue(playing(reply));

		// the brick shop, opened after the count and left again, adds nothing to it
		touch(reward, 890, 146);
		Activity shop = host.next(5000);
		assertTrue(shop instanceof BrickShopActivity);
		shop.finish();
		Instrumentation back = new Instrumentation();
		back.callActivityOnRestart(reward);
		back.callActivityOnStart(reward);
		back.callActivityOnResume(reward);

		touch(reward, 700, 1800);
		Activity select = host.next(10000);
		assertTrue(select instanceof SelectQuestionsActivity);
		assertEquals(game.path("id").asInt(), select.getIntent().getIntExtra("gameId", 0));
		assertEquals(coins + watched + won, user.getCoin());
		assertFalse(new File(voice).exists() || new File(reply).exists());
		// Mara now gets Ines's picks and voice
		JsonNode seen = game(login(MARA_TOKEN), game.path("id").asInt());
		assertEquals(reward.getIntent().getStringExtra("guessText"), seen.path("guessText").asText());
		try (InputStream in = new URL(SERVER + "download_guessvoice/" + seen.path("guessVoice").asText()).openStream()) {
			assertArrayEquals(recorded, in.readAllBytes());
		}
	}

	@Test
	public void cheatsCostCoinsThatReachTheServerAndAFailedSendGoesBackToTheCity() throws Exception {
		JsonNode game = friendsGame(2, false);
		Activity guess = pastTutorial(tapTower(toCity(), 2));
		User user = ((QuestopiaApplication) guess.getApplication()).getCurrentUser();
		int coins = user.getCoin();
		int kept = post("get_all_data", session(user.getToken())).path("user").path("coin").asInt();
		// with too few coins the cheat, once explained, offers the shop
		user.setCoin(10);
		Dialog explained = host.until(() -> {
			touch(guess, 888, 1787);
			return showing(guess.getString(R.string.cheat_title));
		}, 10000);
		explained.findViewById(R.id.btnRight).performClick();
		showing(guess.getString(R.string.not_enough_gold_bricks)).findViewById(R.id.btnClose).performClick();
		user.setCoin(coins);
		// two cheats, each crumples two wrong papers for 18 coins
		for (int q = 0; q < 4; q++) {
			final int answer = MARA_ANSWERS[q], cost = 18 * (q + 1);
			if (q < 2) {
				assertNotNull(host.until(() -> {
					touch(guess, 888, 1787);
					return user.getCoin() == coins - cost;
				}, 10000));
				assertNotNull(host.until(() -> pixels(guess, OPEN) == 2 && pixel(guess, answer) == OPEN, 3000));
			}
			assertEquals(RIGHT, pick(guess, answer));
		}
		Activity reward = host.next(8000);
		assertNotNull(host.until(() -> post("get_all_data", session(user.getToken())).path("user").path("coin")
				.asInt() == kept - 36, 5000));

		// Mara deletes the game before Ines sends her guess
		post("delete_game", session(login(MARA_TOKEN)).put("gameId", game.path("id").asInt()));
		Dialog error = host.until(() -> {
			touch(reward, 810, 1810);
			return showing("[GB3105118]");
		}, 20000);
		error.findViewById(R.id.btnOk).performClick();
		Activity city = host.next(5000);
		assertTrue(city instanceof MainActivity);
		for (Tower tower : ((QuestopiaApplication) city.getApplication()).getTowers()) {
			assertTrue(tower.getGame().getId() != game.path("id").asInt() || tower.getGame().getStatus() == 2);
		}
	}

	/** Signs Ines in through the app and opens Home Town, the city in front on the area map. */
	private Activity toCity() {
		System.setProperty("facebook.user", INES);
		AreaMapActivity map = host.toAreaMap(true);
		// the globe lays out its cities when it is drawn
		pixel(map, 0);
		host.tap(map.findViewById(R.id.circleView), 540, 690);
		return host.next(10000);
	}

	/** Taps the play button of the tower at a slot and gives the screen it opens. */
	private Activity tapTower(Activity city, int slot) {
		host.run(2000);
		touch(city, new int[] { 136, 343, 553, 742, 935 }[slot], 1206);
		return host.next(5000);
	}

	/** Reads a HowToPlayActivity and taps its button; gives the screen it leads to. */
	private Activity pastTutorial(Activity howTo) {
		assertTrue(howTo instanceof HowToPlayActivity);
		touch(howTo, 193, 1681);
		return host.next(5000);
	}

	/** Taps a paper until it takes the pick; gives the colour it turns. */
	private int pick(Activity guess, int option) {
		// the paper of the question before may still show its result
		host.until(() -> pixel(guess, option) != RIGHT && pixel(guess, option) != WRONG, 5000);
		return host.until(() -> {
			touch(guess, PAPER_X[option], PAPER_Y[option]);
			int colour = pixel(guess, option);
			return colour == RIGHT || colour == WRONG ? colour : null;
		}, 10000);
	}

	/** The colour of a paper on the screen, below its text (the screen is drawn for it). */
	private int pixel(Activity screen, int option) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-PAPER_X[option], -PAPER_Y[option] - 130);
		screen.getWindow().getDecorView().draw(canvas);
		return bitmap.getPixel(0, 0);
	}

	/** How many papers show a colour. */
	private int pixels(Activity screen, int colour) {
		int count = 0;
		for (int option = 0; option < 4; option++) {
			count += pixel(screen, option) == colour ? 1 : 0;
		}
		return count;
	}

	/** The dialog in front when its title or message holds the text. */
	private static Dialog showing(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.tvTitle, R.id.tvMessage }) {
			if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
					&& ((TextView) dialog.findViewById(id)).getText().toString().contains(text)) {
				return dialog;
			}
		}
		return null;
	}

	private boolean playing(String path) {
		for (ShadowMediaPlayer player : players) {
			if (DataSource.toDataSource(path).equals(player.getDataSource())
					&& player.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	/** A finger's tap at a point of the screen. */
	private void touch(Activity screen, float x, float y) {
		host.tap(screen.getWindow().getDecorView(), x, y);
	}

	/** A finger held at a point of the screen for a while. */
	private void hold(Activity screen, float x, float y, long ms) {
		View decor = screen.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		host.run(ms);
		decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.run(100);
	}

	/**
	 * Mara starts a game with Ines, whose tower for it Ines places in Home Town at the slot. With
	 * watch a round goes by first: Ines guesses and answers, Mara guesses her answers (picks and a
	 * voice) and answers anew. Gives the game as Ines gets it.
	 */
	private static JsonNode friendsGame(int slot, boolean watch) throws IOException {
		String mara = login(MARA_TOKEN);
		String ines = login(INES_TOKEN);
		ObjectNode create = MAPPER.createObjectNode().put("token", mara).put("language", "en_US").put("coin", 0);
		create.putObject("peerUser").put("thirdPartyId", INES).put("displayname", "Ines Okafor");
		create.set("questions", answered(questions(mara, -1), MARA_ANSWERS));
		// Mara's own tower goes to a free slot of hers, from her last city back
		for (int free = 29; !post("create_game", create.put("areaId", free / 5 + 1).put("index", free % 5))
				.path("errorCode").asText().equals("GB3100000"); free--) {
		}
		JsonNode tower = null;
		for (JsonNode each : post("get_all_data", session(ines)).path("towers")) {
			if (tower == null || each.path("game").path("id").asInt() > tower.path("game").path("id").asInt()) {
				tower = each;
			}
		}
		int gameId = tower.path("game").path("id").asInt();
		post("update_item", session(ines).put("itemId", tower.path("id").asInt()).put("itemType", 1).put("areaId", 1)
				.put("index", slot));
		if (watch) {
			sendGuess(ines, gameId, guessText(tower.path("game").path("question"), INES_ANSWERS), null);
			ArrayNode inesAnswers = answered(questions(ines, gameId), INES_ANSWERS);
			post("send_answer", session(ines).put("gameId", gameId).set("answers", inesAnswers));
			File voice = File.createTempFile("mara", ".amr");
			Files.write(voice.toPath(), MARA_VOICE);
			sendGuess(mara, gameId, guessText(inesAnswers, MARA_PICKS), voice);
			post("send_answer", session(mara).put("gameId", gameId).set("answers",
					answered(questions(mara, gameId), MARA_ANSWERS)));
		}
		return game(ines, gameId);
	}

	/** A game as the server gives it to a player. */
	private static JsonNode game(String token, int gameId) {
		for (JsonNode tower : post("get_all_data", session(token)).path("towers")) {
			if (tower.path("game").path("id").asInt() == gameId) {
				return tower.path("game");
			}
		}
		return null;
	}

	private static String login(String accessToken) {
		return post("login", MAPPER.createObjectNode().put("thirdPartyToken", accessToken).put("language", "en_US"))
				.path("user").path("token").asText();
	}

	private static ObjectNode session(String token) {
		return MAPPER.createObjectNode().put("token", token).put("language", "en_US");
	}

	private static ArrayNode questions(String token, int gameId) {
		return (ArrayNode) post("get_question", session(token).put("count", 4).put("gameId", gameId)).path("question");
	}

	/** The questions with one option marked as the answer of each. */
	private static ArrayNode answered(ArrayNode questions, int[] answers) {
		for (int q = 0; q < 4; q++) {
			ArrayNode answerId = ((ObjectNode) questions.get(q)).putArray("answerId");
			for (int i = 0; i < 4; i++) {
				answerId.add(i == answers[q] ? 1 : 0);
			}
		}
		return questions;
	}

	/** The guess record as GuessActivity writes it: the answered questions with the guesser's picks. */
	private static String guessText(JsonNode questions, int[] picks) {
		ObjectNode text = MAPPER.createObjectNode();
		ArrayNode list = text.putArray("Question");
		for (int q = 0; q < 4; q++) {
			ObjectNode question = (ObjectNode) questions.get(q).deepCopy();
			question.remove("id");
			ArrayNode peerAnswerIds = question.putArray("peerAnswerIds");
			for (int i = 0; i < 4; i++) {
				peerAnswerIds.add(i == picks[q] ? 1 : 0);
			}
			list.add(question);
		}
		return text.toString();
	}

	private static void sendGuess(String token, int gameId, String guessText, File voice) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("paraJson", session(token).put("coins", 0).put("guessText", guessText).put("gameId", gameId)
				.put("fileType", 1).toString());
		GBHttpServerConection.uploadFile(SERVER + "send_guess", voice == null ? null : voice.getPath(), "audio/mpeg",
				params, "upload");
	}

	private static JsonNode post(String path, JsonNode body) {
		SparseArray<String> reply = new GBHttpServerConection().connect(SERVER + path, body.toString(), "POST", "json");
		try {
			return MAPPER.readTree(reply.valueAt(0));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
