/*
 * Plays the all-play round end to end under Robolectric: Host runs the screens and taps views,
 * while static helpers post JSON to the local test server for the MARA account and the three
 * FRIENDS accounts. joinAnswerAndInvite answers every question on the answer screen, then reads
 * the sent answers back through a friend's session. The two matching tests first have all four
 * accounts answer through answerAs, then link answers to portraits on the line screen. The tests
 * share server state, so NAME_ASCENDING ordering runs the join test before the matching ones.
 * Private fields of views and activities are read by reflection through field.
 */
package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavio.questopia.model.SpeedBuildGame;
import com.dratavio.questopia.model.SpeedQuestion;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.AllPlayGameLineView;
import com.dratavio.widgets.GameLineLeftView;
import com.dratavio.widgets.GameLineRightView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J20 and J21: the all-play round of the stand-in server, played by Mara; her three friends answer
 * by direct requests. The round only moves on (answering, then matching once four players
 * answered), so J20 runs first; J21 also runs alone, sending Mara's answers itself.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AllPlayTest {
	/**
	 * Facebook uids that session looks up in facebook-users.json; the last digit of each friend's
	 * uid starts the answers answerAs sends for that friend.
	 */
	private static final String MARA = "100004210000001";
	/**
	 * Three friends, so each line view is expected to show three answers and 2 * 3 = 6 children.
	 */
	private static final String[] FRIENDS = { "100004210000002", "100004210000003", "100004210000004" };
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Test
	public void joinAnswerAndInvite() throws Exception {
		Host host = new Host();
		AreaMapActivity map = toAllPlay(host);
		// The title of the dialog opened by tapping the all-play button shows which stage the
		// round is in: join here, match in the other tests.
		Dialog intro = ShadowDialog.getLatestDialog();
		assertEquals(map.getString(R.string.first_tap_all_play_join_title),
				((TextView) intro.findViewById(R.id.tvTitle)).getText().toString());
		intro.findViewById(R.id.btnMid).performClick();
		Activity answer = host.next(10000);
		assertTrue(answer instanceof AllPlayGameAnswerActivity);

		View buttons = answer.findViewById(R.id.allPlayView);
		EditText edit = (EditText) ((ViewGroup) answer.findViewById(R.id.editBoxView)).getChildAt(0);
		View progress = answer.findViewById(R.id.progressView);
		// The questions come from the intent extra, so the checks follow whatever set the server
		// handed out.
		List<SpeedQuestion> questions = ((SpeedBuildGame) answer.getIntent()
				.getSerializableExtra("speedBuildGame")).getQuestions();
		int size = questions.size();
		// an empty answer is refused and the progress stays
		edit.setText("  ");
		host.tap(buttons, 850, 1750);
		assertEquals(answer.getString(R.string.answer_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		// The bar starts at one question's share, and the blank answer leaves it there; with 4
		// questions that is 100 / 4 = 25 (integer division).
		assertEquals(100 / size, (int) field(progress, "totalProgress"));

		for (int i = 0; i < size; i++) {
			edit.setText("Mara on " + questions.get(i).getId());
			host.tap(buttons, 850, 1750);
			// After answer i the bar shows question i + 2; with 4 questions, i = 0 gives 2 * 100 /
			// 4 = 50. The last answer is not checked, because it opens the invite dialog instead.
			if (i < size - 1) {
				assertEquals((i + 2) * 100 / size, (int) field(progress, "totalProgress"));
			}
		}
		// the last answer opens the invite; the request dialog sends the answers
		Dialog invite = ShadowDialog.getLatestDialog();
		assertEquals(answer.getString(R.string.invite_friends_title),
				((TextView) invite.findViewById(R.id.tvTitle)).getText().toString());
		invite.findViewById(R.id.btnMid).performClick();
		assertEquals(Boolean.TRUE, host.until(() -> answer.isFinishing(), 10000));
		QuestopiaApplication application = (QuestopiaApplication) answer.getApplication();
		// The application's copy of the round carries userStatus 2 once the answers are sent.
		assertEquals(2, application.getSpeedBuildGame().getUserStatus());

		// The answers come back through a friend's session, keyed by the sender's user id, and
		// must match what was typed, in question order.
		JsonNode sent = data(session(FRIENDS[0])).path("speedBuildGame").path("answers").path(application.getCurrentUser().getId());
		assertEquals(size, sent.size());
		for (int i = 0; i < size; i++) {
			assertEquals("Mara on " + questions.get(i).getId(), sent.path(i).path("answer").asText());
		}
	}

	@Test
	public void matchAnswersToFriends() throws Exception {
		Host host = new Host();
		answerAs(MARA);
		for (String friend : FRIENDS) {
			answerAs(friend);
		}
		// Server coins are read through a separate session before the screen opens, as the
		// baseline for the final server-side check.
		String token = session(MARA);
		int serverCoins = data(token).path("user").path("coin").asInt();
		AreaMapActivity map = toAllPlay(host);
		Dialog intro = ShadowDialog.getLatestDialog();
		assertEquals(map.getString(R.string.first_tap_all_play_match_title),
				((TextView) intro.findViewById(R.id.tvTitle)).getText().toString());
		intro.findViewById(R.id.btnMid).performClick();
		Activity line = host.next(10000);
		assertTrue(line instanceof AllPlayGameLineActivity);
		QuestopiaApplication application = (QuestopiaApplication) line.getApplication();
		// Local baseline, read once the line screen is open; every collection must raise it by
		// exactly the matched score.
		int startCoins = application.getCurrentUser().getCoin();
		View bottom = line.findViewById(R.id.allPlayGameLineBottomView);

		int won = 0;
		int size = application.getSpeedBuildGame().getQuestions().size();
		// Example: scores 3 and then 5 give expected totals of startCoins + 3 and then startCoins
		// + 8.
		for (int q = 0; q < size; q++) {
			won += match(host, line, q);
			// Switching the network off before the last collection makes the round's final submit
			// wait, which the checks after the loop rely on.
			if (q == size - 1) {
				// the last coins are collected offline
				host.network(false);
			}
			int expected = startCoins + won;
			host.tap(bottom, 850, 80);
			assertEquals(Boolean.TRUE, host.until(() -> (int) field(line, "currentCoins") == expected, 10000));
			// Letting 200 ms more run and checking again shows the count stopped at the target
			// rather than passing through it.
			host.run(200);
			assertEquals(expected, (int) field(line, "currentCoins"));
		}

		// the round waits for the network and ends once it is back
		assertEquals(Boolean.TRUE, host.until(() -> line.getString(R.string.no_network_info).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Three seconds offline must not close the screen; only restoring the network lets it
		// finish.
		host.run(3000);
		assertFalse(line.isFinishing());
		host.network(true);
		assertEquals(Boolean.TRUE, host.until(() -> line.isFinishing(), 10000));
		// Both the local and the server coin totals rose by exactly the sum of the right lines'
		// scores.
		assertEquals(startCoins + won, application.getCurrentUser().getCoin());
		JsonNode data = data(token);
		assertEquals(3, data.path("speedBuildGame").path("userStatus").asInt());
		assertEquals(serverCoins + won, data.path("user").path("coin").asInt());

		// back on the area map the round is over for her
		map = (AreaMapActivity) host.start(new Intent(line, AreaMapActivity.class));
		// A second tap on the all-play button shows the completed toast instead of the intro
		// dialog.
		host.tap(map.findViewById(R.id.allPlayButton), 320, 420);
		assertEquals(map.getString(R.string.you_had_completed_the_game), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void matchRefusedByTheServerClosesTheScreen() throws Exception {
		Host host = new Host();
		answerAs(MARA);
		for (String friend : FRIENDS) {
			answerAs(friend);
		}
		toAllPlay(host);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnMid).performClick();
		Activity line = host.next(10000);
		QuestopiaApplication application = (QuestopiaApplication) line.getApplication();
		// her session ends elsewhere while she matches
		post("logout", MAPPER.createObjectNode().put("token", application.getCurrentUser().getToken()));
		int size = application.getSpeedBuildGame().getQuestions().size();
		for (int q = 0; q < size; q++) {
			match(host, line, q);
			host.tap(line.findViewById(R.id.allPlayGameLineBottomView), 850, 80);
		}

		// Polls for a showing dialog that has an OK button; the lambda yields null until one
		// appears, for up to 20 seconds.
		Dialog refusal = host.until(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog.findViewById(R.id.btnOk) != null && dialog.isShowing() ? dialog : null;
		}, 20000);
		// The message ends with the server's error code in brackets.
		assertTrue(((TextView) refusal.findViewById(R.id.tvMessage)).getText().toString().endsWith("[GB3100001]"));
		refusal.findViewById(R.id.btnOk).performClick();
		assertEquals(Boolean.TRUE, host.until(() -> line.isFinishing(), 10000));
		// not played: the area map offers the round again
		assertEquals(2, application.getSpeedBuildGame().getUserStatus());
	}

	/** Links question q's lines, one right, and checks them; the right line's score. */
	private static int match(Host host, Activity line, int q) {
		QuestopiaApplication application = (QuestopiaApplication) line.getApplication();
		View bottom = line.findViewById(R.id.allPlayGameLineBottomView);
		// Even questions are on allPlayGameLineView1 and odd ones on allPlayGameLineView2.
		AllPlayGameLineView view = (AllPlayGameLineView) line.findViewById(q % 2 == 0
				? R.id.allPlayGameLineView1 : R.id.allPlayGameLineView2);
		// Waits until the bottom button accepts taps and the first row has a click listener,
		// meaning the rows are built.
		assertEquals(Boolean.TRUE, host.until(() -> (boolean) field(bottom, "isCanTapButton")
				&& view.getChildAt(0) != null && view.getChildAt(0).hasOnClickListeners(), 10000));
		List<SpeedQuestion> answers = field(view, "questions");
		List<User> users = field(view, "users");
		// one answer and one portrait per friend who played
		assertEquals(FRIENDS.length, answers.size());
		// Children alternate per row: the answer line at row * 2 and the portrait at row * 2 + 1.
		assertEquals(2 * FRIENDS.length, view.getChildCount());
		for (int row = 0; row < users.size(); row++) {
			assertTrue(view.getChildAt(row * 2 + 1) instanceof GameLineRightView);
			// The author's thirdPartyId ties the answer to that friend: uid ending in 3 must have
			// written "3 says <question id>".
			String uid = thirdPartyId(users, answers.get(row).getWhoseAnswer());
			assertEquals(uid.charAt(uid.length() - 1) + " says "
				+ application.getSpeedBuildGame().getQuestions().get(q).getId(), answers.get(row).getAnswer());
		}

		// one right line, on a row whose friend sits on another row where the shuffle allows,
		// and the two other lines swapped
		int right = 0;
		// Picks the first of rows 0 and 1 whose author's portrait sits on another row, otherwise
		// row 2. Example: authors [0, 2, 1] give right = 1, since row 0 matches its own portrait.
		while (right < 2 && author(users, answers, right) == right) {
			right++;
		}
		// With right = 1, a = 2 and b = 0. Linking a to b's author and b to a's author makes both
		// lines wrong, because the two authors differ.
		int a = (right + 1) % 3;
		int b = (right + 2) % 3;
		link(view, right, author(users, answers, right));
		link(view, a, author(users, answers, b));
		link(view, b, author(users, answers, a));
		host.tap(bottom, 850, 80);
		assertEquals(Boolean.TRUE, host.until(() -> (boolean) field(bottom, "isCanCollectCoin"), 10000));
		// After the check only the chosen row reports a correct line.
		for (int row = 0; row < 3; row++) {
			assertEquals(row == right, ((GameLineLeftView) view.getChildAt(row * 2)).isLineCorrect());
		}
		// the right line's score, no more
		return answers.get(right).getScore();
	}

	/** Mara's way from the launch to a tap on the all-play button once the round is loaded. */
	private static AreaMapActivity toAllPlay(Host host) {
		// The facebook.user property picks the account the launch signs in as.
		System.setProperty("facebook.user", MARA);
		AreaMapActivity map = host.toAreaMap(true);
		QuestopiaApplication application = (QuestopiaApplication) map.getApplication();
		// The round must be loaded into the application before the tap; the extra 200 ms lets the
		// map settle.
		host.until(() -> application.getSpeedBuildGame() != null, 10000);
		host.run(200);
		host.tap(map.findViewById(R.id.allPlayButton), 320, 420);
		return map;
	}

	private static void link(AllPlayGameLineView view, int row, int avatar) {
		// A link is made by clicking the answer line first and then the portrait.
		view.getChildAt(row * 2).performClick();
		view.getChildAt(avatar * 2 + 1).performClick();
	}

	/** The avatar row of the friend who gave the answer on this row. */
	private static int author(List<User> users, List<SpeedQuestion> answers, int row) {
		// Returns -1 when no portrait belongs to the row's author.
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getId().equals(answers.get(row).getWhoseAnswer())) {
				return i;
			}
		}
		return -1;
	}

	private static String thirdPartyId(List<User> users, String id) {
		for (User user : users) {
			if (user.getId().equals(id)) {
				return user.getThirdPartyId();
			}
		}
		// Null when no listed user has the id.
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the object's exact class, not its superclasses. The
			// unchecked cast means a wrong type fails only where the caller uses the value.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** While the round takes answers and he has sent none, the user joins and answers "<last uid digit> says <question id>". */
	private static void answerAs(String uid) throws Exception {
		String token = session(uid);
		JsonNode game = data(token).path("speedBuildGame");
		// Returns without posting unless the game status is 2 and the user's status is below 2, so
		// calling it again for an account already at status 2 posts nothing.
		if (game.path("status").asInt() != 2 || game.path("userStatus").asInt() >= 2) {
			return;
		}
		// Joins first, then sends every question's answer in one request with 0 coins, echoing
		// each question's id and content.
		post("join_speed_build_game_answer", MAPPER.createObjectNode().put("token", token));
		ObjectNode request = MAPPER.createObjectNode().put("token", token).put("gameId", game.path("id").asInt())
				.put("coins", 0);
		ArrayNode answers = request.putArray("answers");
		for (JsonNode question : game.path("questions")) {
			answers.addObject().put("id", question.path("id").asInt()).put("content", question.path("content").asText())
					.put("answer", uid.charAt(uid.length() - 1) + " says " + question.path("id").asInt());
		}
		post("send_build_game_answer", request);
	}

	/** A server session of the Facebook stand-in's user. */
	private static String session(String uid) throws Exception {
		// Logs in anew with the account's access token and third-party type "1" and returns the
		// new session token, or null when the uid is not in the file.
		try (InputStream in = AllPlayTest.class.getResourceAsStream("/facebook-users.json")) {
			for (JsonNode user : MAPPER.readTree(in)) {
				if (user.path("uid").asText().equals(uid)) {
					return post("login", MAPPER.createObjectNode().put("thirdPartyToken", user.path("accessToken").asText())
							.put("thirdPartyType", "1")).path("user").path("token").asText();
				}
			}
		}
		return null;
	}

	private static JsonNode data(String token) throws Exception {
		// Sends no lastTime, only the token.
		return post("get_all_data", MAPPER.createObjectNode().put("token", token));
	}

	private static JsonNode post(String path, JsonNode body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(MAPPER.writeValueAsBytes(body));
		}
		// getInputStream throws an IOException when the server answers with an error status, so a
		// failed request fails the test there.
		try (InputStream in = connection.getInputStream()) {
			return MAPPER.readTree(in);
		}
	}
}
