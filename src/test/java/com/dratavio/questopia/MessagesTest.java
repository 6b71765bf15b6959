/*
 * Tests the message box and push handling against the local game server, where each test logs two
 * users in over HTTP with post(). Server requests have one user send asks or presents to the
 * other. The user in teo is then brought into the app through Host, and the test checks that the
 * screens, the application's loaded data and the server's data agree. Row text and check marks are
 * read by reflection on each row's item view. users(), or a test setting host itself, must come
 * first, because it creates the Host and the teo and ines records that every other helper reads.
 */
package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.Message;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * J18 message box and J19 push messages, for Teo, with messages from Ines made on the stand-in
 * server before Teo logs in through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * One mapper for every server reply; post() parses each response body into a tree with it.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Tokens sent in the login requests of users(); the server's reply gives the user records kept
	 * in teo and ines.
	 */
	private static final String TEO = "CAAQsT2teo5Wm8PqN1sGfA6rLx0yTkD7cV";
	private static final String INES = "CAAQsT3ines9Hb2JtE6uZq4MwRk8yPaL1X";

	/**
	 * Created by users() or by the test itself; every tap, wait and screen change goes through it,
	 * so it must be set before any other helper runs.
	 */
	private Host host;
	/**
	 * The "user" node of each login reply; token(), ask() and push() read its token and id fields.
	 */
	private JsonNode teo, ines;

	@Test
	public void messageBoxAcceptsACheckedPresentAndTheMapShowsIt() throws Exception {
		// Keyed by message type, so 2 is the unlock ask, 4 the present, 1 the completed ask and 5
		// the unfinished one.
		Map<Integer, Long> ids = messagesForTeo();
		AreaMapActivity map = toAreaMap();
		MessageBoxActivity box = openBox(map);

		assertEquals("Ines Okafor needs your help to unlock Chinatown.", row(box, ids.get(2)).first);
		assertEquals("Ines Okafor sent you a present: Bamboo Trash Bin.", row(box, ids.get(4)).first);
		assertEquals("You have received Friendly Environment Recycling Box from Ines Okafor.",
				row(box, ids.get(1)).first);
		assertEquals("Ines Okafor helped you get Booty Bin.", row(box, ids.get(5)).first);

		// all are checked at first; uncheck all, then check the present alone
		host.tap(box.findViewById(R.id.messageTopView), 700, 90);
		// The tap at (700, 90) on the top view cleared every row, so each message in the app's
		// data must show unchecked.
		for (Message m : app().getMessages()) {
			assertFalse((Boolean) row(box, m.getId()).second);
		}
		tapRow(box, ids.get(4));
		assertTrue((Boolean) row(box, ids.get(4)).second);
		assertFalse((Boolean) row(box, ids.get(2)).second);

		// Counted before sending, so the wait below can require exactly one more bin.
		int bins = bins();
		// The send spot of the bottom view; with only the present checked, the box closes with
		// RESULT_OK and passes the checked presents in "needHandleMessage".
		host.tap(box.findViewById(R.id.messageBottomView), 700, 100);
		assertTrue(box.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
		List<Message> presents = (ArrayList<Message>) shadowOf(box).getResultIntent()
				.getSerializableExtra("needHandleMessage");
		assertEquals(1, presents.size());
		assertEquals((long) ids.get(4), presents.get(0).getId());

		// the present is confirmed and the data reloaded: it waits in Teo's warehouse
		assertNotNull(host.until(() -> bins() == bins + 1, 5000));
		assertFalse(messageIds(app().getMessages()).contains(ids.get(4)));
		assertTrue(messageIds(app().getMessages()).contains(ids.get(2)));
		// The server's own list, fetched apart from the app, shows the present was consumed there
		// too.
		List<Long> left = messageIds(post("get_all_data", token(teo)).path("messages"));
		assertFalse(left.contains(ids.get(4)));
		assertTrue(left.containsAll(List.of(ids.get(1), ids.get(2), ids.get(5))));

		// back on the map, the present is shown
		shadowOf(map).receiveResult(box.getIntent(), shadowOf(box).getResultCode(),
				shadowOf(box).getResultIntent());
		// receiveResult above hands the box's result to the map, which shows the received item in
		// this dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Bamboo Trash Bin", ((TextView) dialog.findViewById(R.id.tvItemName)).getText().toString());
		assertEquals("Congrats!", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
		dialog.findViewById(R.id.btnMid).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void askAndPresentAreConfirmedTheOthersDeleted() throws Exception {
		Map<Integer, Long> ids = messagesForTeo();
		int helps = helpsFromTeo();
		AreaMapActivity map = toAreaMap();
		MessageBoxActivity box = openBox(map);
		View top = box.findViewById(R.id.messageTopView);
		host.tap(top, 700, 90);
		// After the first tap every row is off, so the top view draws its all-off bitmap; the
		// second tap checks them all again.
		assertSame(ReflectionHelpers.<Object>getField(top, "checkAllOffBmp"), ReflectionHelpers.getField(top, "checkBmp"));
		host.tap(top, 700, 90);
		for (Message m : app().getMessages()) {
			assertTrue((Boolean) row(box, m.getId()).second);
		}
		// all but the present
		tapRow(box, ids.get(4));
		// Time of the app's last data load; comparing it later shows that no reload happened.
		long loaded = app().getTimestamp();
		host.tap(box.findViewById(R.id.messageBottomView), 700, 100);

		// no present accepted: the box closes without a result and without a reload
		assertTrue(box.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(box).getResultCode());
		// Only the unchecked present is left in the app's data; the others were sent.
		assertEquals(List.of(ids.get(4)), messageIds(app().getMessages()));
		// Teo's confirmed ask reaches ines as a type 1 message from teo, which helpsFromTeo()
		// counts.
		assertNotNull(host.until(() -> helpsFromTeo() > helps, 5000));
		assertEquals(List.of(ids.get(4)), messageIds(post("get_all_data", token(teo)).path("messages")));
		// Leaves time for any late reload before the timestamp is compared.
		host.run(500);
		assertEquals(loaded, app().getTimestamp());
	}

	@Test
	public void aWaitingTowerIsPlacedInACityWithRoom() throws Exception {
		users();
		// token() returns one object whose only closing brace comes last, so replacing it appends
		// fields inside it: {"token":"t"} becomes {"token":"t","areaId":1,...}.
		post("create_game", token(ines).replace("}", ",\"areaId\":1,\"index\":0,\"coin\":0,"
				+ "\"peerUser\":{\"thirdPartyId\":\"100004210000002\"},\"questions\":[]}"));
		MessageBoxActivity box = openBox(toAreaMap());
		// If several towers are in the warehouse, the last one in the list is kept.
		Tower waiting = null;
		for (Tower t : app().getTowers()) {
			waiting = t.getIsWarehouse() == 1 ? t : waiting;
		}
		// Child 0 of the list is its header. The tower view is the last view inside the header's
		// second-to-last child, since rows is the child count minus one.
		ViewGroup header = (ViewGroup) ((ViewGroup) box.findViewById(R.id.messageListView)).getChildAt(0);
		int rows = header.getChildCount() - 1;
		View towerView = ((ViewGroup) header.getChildAt(rows - 1)).getChildAt(
				((ViewGroup) header.getChildAt(rows - 1)).getChildCount() - 1);
		assertEquals("Ines Okafor", ReflectionHelpers.getField(towerView, "peerUserName"));
		towerView.performClick();

		// Chinatown is locked, Home Town has room
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ViewGroup) dialog.findViewById(R.id.ll1)).getChildAt(1).performClick();
		// A tap on the second city (locked) keeps the dialog up; only the city with room closes it
		// and opens that city.
		assertTrue(dialog.isShowing());
		((ViewGroup) dialog.findViewById(R.id.ll1)).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(box.isFinishing());
		Activity main = host.next(5000);
		assertTrue(main instanceof MainActivity);
		// Area 0 is the city that was chosen, and the waiting tower comes along as the selected
		// object.
		assertEquals(0, main.getIntent().getIntExtra("areaId", -1));
		assertEquals(waiting.getId(), ((Tower) main.getIntent().getSerializableExtra("selectedObject")).getId());
	}

	@Test
	public void aGuestHasNoMessages() throws Exception {
		host = new Host();
		// Reaches the map without logging in, so the app holds no user and no messages.
		MessageBoxActivity box = openBox(host.toAreaMap(false));
		assertEquals(View.VISIBLE, box.findViewById(R.id.tvNoMessage).getVisibility());
		assertEquals(View.GONE, box.findViewById(R.id.messageListView).getVisibility());
		// the check-all spot of an empty box does nothing
		host.tap(box.findViewById(R.id.messageTopView), 700, 90);
		assertFalse(box.isFinishing());
	}

	@Test
	public void aPushInFrontRefreshesTheData() throws Exception {
		users();
		AreaMapActivity map = toAreaMap();
		// A fresh message from ines to teo, made after the app has loaded its data.
		ask(ines, teo, 4, 3, 1);
		List<Long> ids = messageIds(post("get_all_data", token(teo)).path("messages"));
		// Type 9 while the map is in front is expected to make the app reload rather than notify.
		push(9, teo);
		assertNotNull(host.until(() -> broadcast("refresh"), 5000));
		// The reload runs after the broadcast; this gives it time to finish before the data is
		// compared.
		host.run(200);
		assertEquals(ids, messageIds(app().getMessages()));
		// The message button's counter must equal the number of reloaded messages.
		assertEquals(ids.size(), (int) (Integer) ReflectionHelpers.getField(map.findViewById(R.id.allPlayButton), "messageNum"));
		assertNull(notification());
	}

	@Test
	public void aPushBehindNotifiesAndOpensTheMessageBoxAfterLogin() throws Exception {
		users();
		AreaMapActivity map = toAreaMap();
		// With the app left, a push addressed to ines, who is not the app's user, must neither
		// notify nor broadcast.
		host.leave();
		push(9, ines);
		host.run(1000);
		assertNull(notification());
		assertFalse(broadcast("finishActivity"));

		// a tower (to the city), then an ask for help (to the message box): the notification opens the last
		push(4, teo);
		// Two pushes in a row; the single notification with id 10 carries the last one, so it
		// leads to the message box.
		push(7, teo);
		assertNotNull(host.until(() -> notification(), 5000));
		assertTrue(broadcast("finishActivity"));
		assertTrue(broadcast("finishMainActivity"));
		assertTrue(map.isFinishing());
		assertEquals("Ines needs your help", notification().extras.getString(Notification.EXTRA_TEXT));
		host.run(1000);
		// The saved intent inside the notification's PendingIntent shows where a tap on it leads.
		Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());

		// Login runs first, then the map, which forwards to the message box.
		host.start(opens);
		assertTrue(host.next(10000) instanceof AreaMapActivity);
		assertTrue(host.next(5000) instanceof MessageBoxActivity);
	}

	@Test
	public void pushTypesRouteTheAreaMap() throws Exception {
		users();
		AreaMapActivity map = toAreaMap();
		// The map started again with a push type; type 3 is expected to open area 0.
		host.start(new Intent(map, AreaMapActivity.class).putExtra("pushMessageType", 3));
		Activity city = host.next(5000);
		assertTrue(city instanceof MainActivity);
		assertEquals(0, city.getIntent().getIntExtra("areaId", -1));

		// a speed-game invite leads into the all-play round: its intro in whichever phase the
		// shared round is (answering, or matching once the friends have answered)
		host.start(new Intent(map, AreaMapActivity.class).putExtra("pushMessageType", 5));
		// Either intro dialog may be up, depending on the round's phase, so every shown dialog is
		// checked.
		boolean intro = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView title = (TextView) d.findViewById(R.id.tvTitle);
			intro |= d.isShowing() && title != null
					&& ("All Play".equals(title.getText().toString())
							|| "Time to match".equals(title.getText().toString()));
		}
		assertTrue(intro);
	}

	/** A push for the user, delivered to the app as Google's service does. */
	private void push(int type, JsonNode user) {
		// The JSON is built by concatenation, with the type as a string and the receiver taken
		// from the user's id.
		host.push("{\"type\":\"" + type + "\",\"recv_uid\":\"" + user.path("id").asText()
				+ "\",\"body\":\"Ines needs your help\"}");
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The app's notifications are checked under id 10; null means none is posted.
		return shadowOf(nm).getNotification(10);
	}

	private static boolean broadcast(String action) {
		// Every broadcast the application sent since the test began counts, not only the latest
		// one.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Ines's messages from Teo telling that his help counted. */
	private int helpsFromTeo() {
		int helps = 0;
		for (JsonNode m : post("get_all_data", token(ines)).path("messages")) {
			// Counts 1 only for a type 1 message whose sender id equals teo's.
			helps += m.path("fromUser").path("id").equals(teo.path("id")) && m.path("type").asInt() == 1 ? 1 : 0;
		}
		return helps;
	}

	private AreaMapActivity toAreaMap() throws Exception {
		// Chooses the Facebook user that the app logs in with; the tests compare the app's data
		// with teo's on the server, so this is teo's account.
		System.setProperty("facebook.user", "100004210000002");
		return host.toAreaMap(true);
	}

	/** Taps the message button of the area map; the message box comes to the front. */
	private MessageBoxActivity openBox(AreaMapActivity map) {
		// The message button's spot on the map's all-play button, in that view's coordinates.
		host.tap(map.findViewById(R.id.allPlayButton), 100, 700);
		return (MessageBoxActivity) host.next(5000);
	}

	/** The text and the check mark that the row of a message shows. */
	private Pair<String, Object> row(MessageBoxActivity box, long id) {
		// The row's item view keeps its text in "message" and its check state in "isCheck"; both
		// are read by reflection.
		View item = rowView(box, id).findViewById(R.id.messageItemView);
		return new Pair<String, Object>(ReflectionHelpers.getField(item, "message"),
				ReflectionHelpers.getField(item, "isCheck"));
	}

	private View rowView(MessageBoxActivity box, long id) {
		ListView list = (ListView) box.findViewById(R.id.messageListView);
		// A list position counts headers first: the message at index 2 with one header is at
		// position 3.
		int position = messageIds(app().getMessages()).indexOf(id) + list.getHeaderViewsCount();
		// Scrolls the row into view so it has a child view, and the run lets the list lay out
		// before it is read.
		list.setSelection(position);
		host.run(100);
		// Children are only the visible rows, so the index is taken from the first visible
		// position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void tapRow(MessageBoxActivity box, long id) {
		View row = rowView(box, id);
		// Taps at x 200 and at the row's vertical centre, in the list's coordinates, so that the
		// list's own click handling runs.
		host.tap(box.findViewById(R.id.messageListView), 200, row.getTop() + row.getHeight() / 2);
		// Gives the check change time to reach the row before the caller reads it.
		host.run(300);
	}

	/**
	 * Ines asks Teo to help unlock Chinatown (type 2) and gives him a Bamboo Trash Bin (4); Teo
	 * asks her for a Friendly Environment Recycling Box, which one helper gets him (1), and for a
	 * Booty Bin, which needs more helpers (5). The new message ids by type.
	 */
	private Map<Integer, Long> messagesForTeo() throws Exception {
		// users() also makes a fresh Host, so this must run before any screen is used.
		users();
		// Messages already on the server are left out, so the map holds only the ones made here.
		List<Long> before = messageIds(post("get_all_data", token(teo)).path("messages"));
		ask(ines, teo, 4, 2, 1);
		// Ines buys item 2/1 for 20 coins before sending it to teo with sendType 2.
		post("buy_item_by_coin", token(ines).replace("}", ",\"itemType\":2,\"itemId\":1,\"coin\":20}"));
		ask(ines, teo, 2, 1, 2);
		for (int item : new int[] { 2, 4 }) {
			ask(teo, ines, 2, item, 1);
			// Ines's newest message is taken to be teo's ask just sent, and she confirms it.
			JsonNode asks = post("get_all_data", token(ines)).path("messages");
			post("confirm_ask", token(ines).replace("}", ",\"messageId\":"
					+ asks.get(asks.size() - 1).path("id").asLong() + "}"));
		}
		// One id per type; a second new message of the same type would replace the first.
		Map<Integer, Long> ids = new HashMap<Integer, Long>();
		for (JsonNode m : post("get_all_data", token(teo)).path("messages")) {
			if (!before.contains(m.path("id").asLong())) {
				ids.put(m.path("type").asInt(), m.path("id").asLong());
			}
		}
		return ids;
	}

	/** The host, and Teo and Ines logged in on the server. */
	private void users() throws Exception {
		host = new Host();
		// Each login returns the user record, token included, that later requests use.
		teo = post("login", "{\"thirdPartyToken\":\"" + TEO + "\",\"thirdPartyType\":\"1\"}").path("user");
		ines = post("login", "{\"thirdPartyToken\":\"" + INES + "\",\"thirdPartyType\":\"1\"}").path("user");
	}

	private static void ask(JsonNode from, JsonNode to, int itemType, int itemId, int sendType) throws Exception {
		// The same brace splice as create_game; the other user's id goes into fromUser.
		post("send_ask_message", token(from).replace("}", ",\"askItemType\":" + itemType + ",\"askItemId\":"
				+ itemId + ",\"sendType\":" + sendType + ",\"fromUser\":{\"id\":\"" + to.path("id").asText() + "\"}}"));
	}

	private static String token(JsonNode user) {
		return "{\"token\":\"" + user.path("token").asText() + "\"}";
	}

	private static List<Long> messageIds(Iterable<?> messages) {
		List<Long> ids = new ArrayList<Long>();
		// A null list, as for a guest, gives no ids.
		for (Object m : messages == null ? Collections.emptyList() : messages) {
			// Accepts both the app's Message objects and the server's JSON nodes, so the two lists
			// can be compared directly.
			ids.add(m instanceof Message ? ((Message) m).getId() : ((JsonNode) m).path("id").asLong());
		}
		return ids;
	}

	/** Bamboo Trash Bins waiting in the warehouse of the app's data. */
	private static int bins() {
		int bins = 0;
		for (Decoration d : app().getDecorations()) {
			// Counts type 1 decorations that are in the warehouse.
			bins += d.getType() == 1 && d.getIsWarehouse() == 1 ? 1 : 0;
		}
		return bins;
	}

	private static QuestopiaApplication app() {
		return (QuestopiaApplication) RuntimeEnvironment.getApplication();
	}

	/** A request of another client of the stand-in server. */
	private static JsonNode post(String path, String body) {
		try {
			// A fixed local port, used alongside the app as a second client.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
			// With output enabled, HttpURLConnection sends the request as a POST.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// For an error status, getInputStream throws and the request fails here.
			return MAPPER.readTree(c.getInputStream());
		} catch (IOException e) {
			// Unchecked, so callers, including the lambdas given to host.until, need no throws
			// clause.
			throw new UncheckedIOException(e);
		}
	}
}
