package com.dratavio.questopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavio.questopia.billing.IabHelper;
import com.dratavio.questopia.billing.IabResult;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * J16, the warehouse, and J17, the brick shop, both reached from the area map: items by lock state
 * and owned count, why an item is locked, buying with bricks or money, asking friends, using and
 * giving an item; the coin packages, bought through billing, which here answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class WareHouseAndBrickShopTest {

	private static final String RUBEN = "100004210000004";
	/**
	 * The server's login matches this value against the accessToken entries of
	 * facebook-users.json; an unknown value answers GB3100001 with no user.
	 */
	private static final String RUBEN_ACCESS_TOKEN = "CASQtR8tqghi6Kr9CdG3rEb8UkZu4AjY1O";
	/**
	 * The toast text that every money purchase in these tests is expected to show, except the one
	 * that uses PaidBilling.
	 */
	private static final String UNPAID = "Billing service unavailable on device.";
	/**
	 * These are DecorationInfo ids. The app matches them with getId(), and the server matches them
	 * with a decoration's "type".
	 */
	private static final int BAMBOO_TRASH_BIN = 1;
	private static final int RECYCLING_BOX = 2;
	private static final int LUCKY_RED_BIN = 3;
	private static final int PLASTIC_TRASH_BIN = 6;
	private static final int LUCKY_SILK_LANTERN = 7;

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Set before any test reaches the area map, so the sign-in there is Ruben's.
		System.setProperty("facebook.user", RUBEN);
	}

	/**
	 * Each ListView row holds four item views, and slots that are not VISIBLE are skipped. Seven
	 * visible items give 4 + 3, so there are two rows and one hidden slot in the second. An item
	 * counts as unlocked exactly when its needTower is at most the two towers built.
	 */
	@Test
	public void itemsAreShownFourToARowUnlockedByTheTowersOwned() throws Exception {
		// This runs before toWareHouse, so the app's data load already sees two towers.
		buildRubenTwoTowers();
		WareHouseActivity warehouse = toWareHouse(true);

		assertEquals(2, app().getTowers().size());
		ListView list = warehouse.findViewById(R.id.decorationsListView);
		int shown = 0;
		for (int row = 0; row < list.getChildCount(); row++) {
			ViewGroup items = (ViewGroup) list.getChildAt(row);
			assertEquals(4, items.getChildCount());
			for (int i = 0; i < 4; i++) {
				if (items.getChildAt(i).getVisibility() == View.VISIBLE) {
					DecorationInfo info = (DecorationInfo) items.getChildAt(i).getTag();
					// The item's name is the assertion message, so a failure names the item.
					assertEquals(info.getName(), info.getNeedTower() <= 2, info.isUnLocked());
					shown++;
				}
			}
		}
		assertEquals(7, shown);
		assertEquals(2, list.getChildCount());
	}

	@Test
	public void boughtWithBricksTheItemIsOwnedAndUsingItOpensTheCity() throws Exception {
		buildRubenTwoTowers();
		WareHouseActivity warehouse = toWareHouse(true);
		int coins = app().getCurrentUser().getCoin();
		// serverData reads with the app's own session, so this is the same player's coin count as
		// the server keeps it.
		int serverCoins = serverData().path("user").path("coin").asInt();

		item(warehouse, LUCKY_RED_BIN).performClick();
		tapInDialog(R.id.btnMid); // get it
		tapInDialog(R.id.btnMid); // buy, 40 bricks
		// The purchase completes after the click returns, so the test waits for the owned count
		// instead of checking at once.
		assertNotNull(host.until(() -> info(LUCKY_RED_BIN).getHadItemNum() == 1, 5000));
		assertEquals(coins - 40, app().getCurrentUser().getCoin());
		// The server's buy charges the decoration info's own coin price, so both sides drop by the
		// same 40.
		assertEquals(serverCoins - 40, serverData().path("user").path("coin").asInt());

		item(warehouse, LUCKY_RED_BIN).performClick();
		tapInDialog(R.id.btnMid); // use it
		ViewGroup firstCities = (ViewGroup) inDialog(R.id.ll1);
		firstCities.getChildAt(0).performClick(); // home town
		Activity city = host.next(5000);
		assertTrue(city instanceof MainActivity);
		// The city is opened with the chosen area id and the item to place as extras; the home
		// town is expected to be area 0.
		assertEquals(0, city.getIntent().getIntExtra("areaId", -1));
		Decoration placed = (Decoration) city.getIntent().getSerializableExtra("selectedObject");
		assertEquals(LUCKY_RED_BIN, placed.getType());
	}

	@Test
	public void withTooFewBricksTheNotEnoughCoinsDialogShowsAndNothingIsBought() throws Exception {
		WareHouseActivity warehouse = toWareHouse(true);
		int serverCoins = serverData().path("user").path("coin").asInt();
		// spent elsewhere meanwhile
		app().getCurrentUser().setCoin(19);

		item(warehouse, BAMBOO_TRASH_BIN).performClick();
		tapInDialog(R.id.btnMid); // get it
		tapInDialog(R.id.btnMid); // buy, 20 bricks
		// The app compares the price with its local count (19 < 20) before any request, so this
		// dialog shows even though the server still has enough bricks.
		assertEquals(app().getString(R.string.not_enough_gold_bricks), dialogText(R.id.tvTitle));
		// Gives any request sent by the click half a second to arrive before the counts are
		// compared.
		host.run(500);
		assertEquals(0, info(BAMBOO_TRASH_BIN).getHadItemNum());
		assertEquals(serverCoins, serverData().path("user").path("coin").asInt());
	}

	@Test
	public void buyingAnItemWithMoneyShowsTheUnpaidMessageAndBuysNothing() throws Exception {
		buildRubenTwoTowers();
		WareHouseActivity warehouse = toWareHouse(true);
		int coins = app().getCurrentUser().getCoin();

		item(warehouse, LUCKY_SILK_LANTERN).performClick();
		tapInDialog(R.id.btnMid); // get it
		assertEquals("$1.99", dialogText(R.id.btnBuyWithMoney));
		tapInDialog(R.id.btnBuyWithMoney);
		assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
		assertEquals(0, info(LUCKY_SILK_LANTERN).getHadItemNum());
		assertEquals(coins, app().getCurrentUser().getCoin());
	}

	@Test
	public void askingFriendsSendsTheRequestToTheServer() throws Exception {
		buildRubenTwoTowers();
		WareHouseActivity warehouse = toWareHouse(true);

		item(warehouse, LUCKY_SILK_LANTERN).performClick();
		tapInDialog(R.id.btnMid); // get it
		tapInDialog(R.id.btnAskFriends);
		// the request dialog answers on the main looper; only friends it reached are asked
		assertNotNull(host.until(() -> lastResponse("SendAskMessageTask") != null, 5000));
		// The server's send_ask_message drops friend ids it does not know and still answers only
		// the success code.
		assertEquals("response:{\"errorCode\":\"GB3100000\"}", lastResponse("SendAskMessageTask"));
	}

	@Test
	public void aGivenItemLeavesTheWarehouseForTheFriend() throws Exception {
		// Puts one plastic trash bin into Ruben's warehouse through a separate session before the
		// app loads. The server charges its own price and ignores the coin value sent.
		post("buy_item_by_coin", "{\"token\":\"" + rubenToken() + "\",\"itemId\":" + PLASTIC_TRASH_BIN
				+ ",\"itemType\":2,\"coin\":25}");
		WareHouseActivity warehouse = toWareHouse(true);
		int owned = info(PLASTIC_TRASH_BIN).getHadItemNum();
		int onServer = inServerWarehouse(PLASTIC_TRASH_BIN);
		// The app's owned count must equal the server's count of that type still in the warehouse.
		assertEquals(onServer, owned);

		item(warehouse, PLASTIC_TRASH_BIN).performClick();
		tapInDialog(R.id.btnRight); // give it
		tapInDialog(R.id.btnMid); // the first time, what giving is
		Activity friends = host.next(5000);
		assertTrue(friends instanceof SelectFriendsActivity);
		ListView list = friends.findViewById(R.id.friendListView);
		// The friend list fills only after the facebook_friends answer, so the test waits for a
		// first row.
		assertNotNull(host.until(() -> list.getChildCount() > 0, 5000));
		assertEquals("Mara Lindqvist", ((User) list.getAdapter().getItem(0)).getDisplayname());
		list.getChildAt(0).findViewById(R.id.btn).performClick();

		assertNotNull(host.until(() -> info(PLASTIC_TRASH_BIN).getHadItemNum() == owned - 1, 5000));
		// A gift removes one warehouse decoration of the type per friend named, so naming one
		// friend leaves one fewer.
		assertEquals(onServer - 1, inServerWarehouse(PLASTIC_TRASH_BIN));
		assertTrue(friends.isFinishing());
	}

	@Test
	public void aLockedItemTellsWhyAndAsksAGuestToLogIn() throws Exception {
		WareHouseActivity warehouse = toWareHouse(false);

		item(warehouse, RECYCLING_BOX).performClick();
		// A guest sees the lock reason, and the middle button then leads to the log-in dialog
		// instead of a purchase.
		assertEquals("Build 1 towers to unlock this item.", dialogText(R.id.tvItemDes));
		tapInDialog(R.id.btnMid);
		assertEquals(app().getString(R.string.dlg109_title), dialogText(R.id.tvTitle));
	}

	@Test
	public void theBrickShopShowsTheServersPackagesAndUnpaidBillingOnlyItsMessage() throws Exception {
		BrickShopActivity shop = toBrickShop(true);
		View view = shop.findViewById(R.id.brickShopView);
		JsonNode packages = serverData().path("coinPackages");
		// The labels sit in a private field and are read by reflection. Each of the first five
		// must contain the coin count of the server's package at the same index.
		String[] labels = (String[]) field(view, "buttonsStr");
		for (int i = 0; i < 5; i++) {
			assertTrue(labels[i], labels[i].contains(packages.path(i).path("coins").asText()));
		}
		int coins = app().getCurrentUser().getCoin();
		assertEquals(String.valueOf(coins), field(view, "coinsStr"));

		// The y value works out to 525 + 864 + 87 = 1476.
		host.tap(view, 400, 525 + 216 * 4 + 87); // 40 bricks
		assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
		assertEquals(coins, app().getCurrentUser().getCoin());
	}

	@Test
	public void theBrickShopAsksAGuestToLogIn() throws Exception {
		View view = toBrickShop(false).findViewById(R.id.brickShopView);
		// The y value is 525 + 87 = 612, the same x as the paid tap but without the 216 * 4
		// offset.
		host.tap(view, 400, 525 + 87);
		assertEquals(app().getString(R.string.dlg109_title), dialogText(R.id.tvTitle));
	}

	@Test
	@Config(shadows = PaidBilling.class)
	public void aPaidPackageAddsItsBricksHereAndOnTheServer() throws Exception {
		BrickShopActivity shop = toBrickShop(true);
		int coins = app().getCurrentUser().getCoin();
		int serverCoins = serverData().path("user").path("coin").asInt();

		host.tap(shop.findViewById(R.id.brickShopView), 400, 525 + 216 * 4 + 87); // 40 bricks
		ShadowActivity.IntentForResult store = shadowOf(shop).getNextStartedActivityForResult();
		assertEquals("com.quirkscrewgames.questopia.case", store.intent.getStringExtra("sku"));
		// This plays the store's answer. The purchase data names the product that was launched and
		// carries a token, and it is handed back to the activity as a RESULT_OK result.
		shadowOf(shop).receiveResult(store.intent, Activity.RESULT_OK, new Intent().putExtra(
				"INAPP_PURCHASE_DATA", "{\"productId\":\"com.quirkscrewgames.questopia.case\","
						+ "\"purchaseToken\":\"paid-in-test\"}"));
		assertEquals(coins + 40, app().getCurrentUser().getCoin());
		assertNotNull(host.until(() -> lastResponse("BuyItemTask") != null, 5000));
		// buy_item_by_money with itemType 5 adds the package's coins without charging any, so the
		// server total also rises by 40.
		assertEquals(serverCoins + 40, serverData().path("user").path("coin").asInt());
	}

	/** Billing that takes the money: setup succeeds and a purchase goes to the store app. */
	@Implements(IabHelper.class)
	public static class PaidBilling {

		@Implementation
		protected void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
			// Reporting setup as OK at once makes the app treat billing as available.
			listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}

		@Implementation
		protected void launchPurchaseFlow(Activity act, String sku, int requestCode,
				IabHelper.OnIabPurchaseFinishedListener listener) {
			// The purchase starts as an activity for result under the app's request code, so the
			// test can pick it up with getNextStartedActivityForResult and answer it.
			act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku),
					requestCode);
		}
	}

	/** The settings button opens the menu, whose first entry is the warehouse. */
	private WareHouseActivity toWareHouse(boolean facebook) {
		View menu = host.toAreaMap(facebook).findViewById(R.id.mapTopAndBottomView);
		host.tap(menu, 915, 1787);
		// Gives the menu time to open before its first entry is tapped.
		host.run(1000);
		host.tap(menu, 925, 1440);
		// the first visit shows the warehouse's welcome first
		tapInDialog(R.id.btnMid);
		return (WareHouseActivity) host.next(5000);
	}

	/** The bricks counter at the bottom left. */
	private BrickShopActivity toBrickShop(boolean facebook) {
		host.tap(host.toAreaMap(facebook).findViewById(R.id.mapTopAndBottomView), 170, 1790);
		return (BrickShopActivity) host.next(5000);
	}

	private View item(WareHouseActivity warehouse, int infoId) {
		// Only rows the ListView has created as children are searched, so an item outside the
		// laid-out rows is not found.
		ListView list = warehouse.findViewById(R.id.decorationsListView);
		for (int row = 0; row < list.getChildCount(); row++) {
			ViewGroup items = (ViewGroup) list.getChildAt(row);
			for (int i = 0; i < items.getChildCount(); i++) {
				Object tag = items.getChildAt(i).getTag();
				if (tag instanceof DecorationInfo && ((DecorationInfo) tag).getId() == infoId) {
					return items.getChildAt(i);
				}
			}
		}
		// Fails the test instead of returning null, so a missing item shows its id at once.
		throw new AssertionError("no item " + infoId);
	}

	private DecorationInfo info(int id) {
		// This is the app's own list, so counts read here are the client's view and not the
		// server's.
		for (DecorationInfo info : app().getDecorationInfo()) {
			if (info.getId() == id) {
				return info;
			}
		}
		throw new AssertionError("no item " + id);
	}

	/** The view of the dialog now showing, once the dialog that holds it shows. */
	private View inDialog(int id) {
		return host.until(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Returning null while no dialog shows keeps host.until polling, and a dismissed
			// dialog counts as none.
			return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		}, 5000);
	}

	private void tapInDialog(int id) {
		inDialog(id).performClick();
		// Lets the click's effects, such as the next dialog opening, run before the next step.
		host.run(300);
	}

	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Unlike inDialog this does not wait: the latest dialog must already be showing.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** What a task logged of the server's last answer. */
	private static String lastResponse(String task) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(task);
		// Searching from the newest entry back gives the latest answer when a task ran more than
		// once. null means no answer has been logged yet.
		for (int i = logs.size() - 1; i >= 0; i--) {
			if (logs.get(i).msg.startsWith("response:")) {
				return logs.get(i).msg;
			}
		}
		return null;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not at its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private QuestopiaApplication app() {
		// Going through the current activity makes this work on whichever screen the test has
		// reached.
		return (QuestopiaApplication) host.current().getApplication();
	}

	private JsonNode serverData() throws Exception {
		// Uses the app's own session token, so the server answers for the player the app shows.
		return post("get_all_data", "{\"token\":\"" + app().getCurrentUser().getToken() + "\",\"lastTime\":0}");
	}

	private int inServerWarehouse(int infoId) throws Exception {
		int count = 0;
		for (JsonNode decoration : serverData().path("decorations")) {
			// Only decorations still in the warehouse (isWarehouse 1) are counted; placed ones are
			// left out.
			if (decoration.path("type").asInt() == infoId && decoration.path("isWarehouse").asInt() == 1) {
				count++;
			}
		}
		return count;
	}

	/** Ruben's games with a player from elsewhere on the first two places of his home town. */
	private static void buildRubenTwoTowers() throws Exception {
		// A fresh session on each call. Each create_game gives Ruben a tower at areaId 1, while
		// the peer's tower waits in the peer's warehouse.
		String token = rubenToken();
		for (int index = 0; index < 2; index++) {
			// a place already taken answers GB3105108, so he never has more than these two
			post("create_game", "{\"token\":\"" + token + "\",\"areaId\":1,\"index\":" + index
					+ ",\"coin\":0,\"peerUser\":{\"thirdPartyId\":\"100004219999999\",\"displayname\":\"Vera\","
					+ "\"thirdPartyType\":\"1\"},\"questions\":[]}");
		}
	}

	/** A session of Ruben's own, as from another device. */
	private static String rubenToken() throws Exception {
		// Every login adds a new random session token without removing the others, so the app's
		// session stays valid.
		return post("login", "{\"thirdPartyToken\":\"" + RUBEN_ACCESS_TOKEN + "\",\"thirdPartyType\":\"1\"}")
				.path("user").path("token").asText();
	}

	private static JsonNode post(String path, String body) throws Exception {
		// The address is the same one the app reaches. Any path the server does not handle answers
		// 404, and getInputStream then throws.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path)
				.openConnection();
		// Turning on output makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		// Closing the stream finishes the request body before the reply is read.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new ObjectMapper().readTree(connection.getInputStream());
	}
}
