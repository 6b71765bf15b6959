/*
 * Stand-in for the game's server: a small HTTP server answering the app's requests the way
 * shared/spec/protocol.md (§1, §2, §5) describes them. The game's constants come from
 * game-data.json on the class path; Facebook access tokens are checked against
 * facebook-users.json (the users of the sign-in stand-in), as a real server asks Facebook.
 * Everything else is computed from what earlier requests stored in memory during the run.
 * Listens on 127.0.0.1, port from the system property "standin.port" (default 18080); the system
 * property "standin.notice" (0, 1 or 2, read at each request) makes app_update send a notice of
 * that type.
 */
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GameServer {
	private static final String SUCCESS = "GB3100000";
	/** Unknown Facebook token or session token. */
	private static final String NO_SESSION = "GB3100001";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Object LOCK = new Object();

	private static HttpServer server;
	private static JsonNode data;
	/** One counter for every id handed out (users, towers, games, decorations, messages, voices). */
	private static int lastId;
	private static final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private static final Map<String, Player> sessions = new HashMap<String, Player>();
	private static final Map<Integer, Match> matches = new LinkedHashMap<Integer, Match>();
	private static final Map<String, byte[]> voices = new HashMap<String, byte[]>();
	private static int questionCursor;
	private static String noticeType;
	private static int noticeId;

	// The all-play (speed build) game: one round at a time
	private static int speedId;
	private static int speedStatus;
	private static long speedNextStep;
	private static JsonNode speedQuestions;
	private static final Map<String, ArrayNode> speedAnswers = new LinkedHashMap<String, ArrayNode>();
	private static final Map<String, Integer> speedUserStatus = new HashMap<String, Integer>();
	private static final Map<String, Integer> speedLineCoins = new HashMap<String, Integer>();
	private static Player speedWinner;
	private static int speedWinnerScore;

	/** A user of the game, made at login or when another user names him as friend or peer. */
	private static class Player {
		String id;
		String displayname;
		String imgUrl;
		String thirdPartyId;
		String thirdPartyType;
		String deviceId;
		String pushToken;
		int coin;
		boolean hadLogin;
		int continueDays;
		long lastLoginDay = Long.MIN_VALUE;
		String prizeTurn;
		int gamesCreated;
		Set<Integer> openAreas = new HashSet<Integer>();
		/** Friends who confirmed an ask, by "itemType:itemId". */
		Map<String, List<Player>> tickets = new HashMap<String, List<Player>>();
		List<ObjectNode> decorations = new ArrayList<ObjectNode>();
		List<ObjectNode> messages = new ArrayList<ObjectNode>();
	}

	/** A game between two players; each of them has a tower for it. */
	private static class Match {
		int id;
		Player[] players;
		/** The tower of each player, null once that player deleted the game. */
		ObjectNode[] towers;
		int[] coinEarned;
		/** Index of the player who has to act, and what: 2 guess, then 1 answer. */
		int turn;
		int operate;
		int turns;
		/** The questions last sent, with the sender's answers. */
		JsonNode question;
		int guesser = -1;
		String guessText = "";
		String guessVoice = "";
		boolean deleted;
	}

	public static void main(String[] args) throws IOException {
		start();
	}

	/**
	 * Starts a run of the server with a fresh state: no users, games or messages yet, a new
	 * all-play round. When this class already serves, it goes on serving with that fresh state.
	 * When the port is taken by an earlier start in this JVM from another copy of this class (it can
	 * be loaded twice by different class loaders) that server goes on serving and this does nothing.
	 */
	public static void start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		synchronized (LOCK) {
			if (server == null) {
				try {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 18080)), 0);
				} catch (BindException e) {
					return;
				}
				server.createContext("/", GameServer::serve);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			data = resource("/game-data.json");
			players.clear();
			sessions.clear();
			matches.clear();
			voices.clear();
			questionCursor = 0;
			noticeType = null;
			noticeId = 0;
			speedId = 0;
			speedWinner = null;
			speedWinnerScore = 0;
			newSpeedRound(System.currentTimeMillis());
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.startsWith("download_picture/")) {
				send(exchange, "image/png", picture(path.substring("download_picture/".length())));
			} else if (path.startsWith("download_guessvoice/")) {
				byte[] voice;
				synchronized (LOCK) {
					voice = voices.get(path.substring("download_guessvoice/".length()));
				}
				send(exchange, "application/octet-stream", voice);
			} else {
				byte[] reply;
				synchronized (LOCK) {
					JsonNode answer = answer(path, exchange, body, System.currentTimeMillis());
					reply = answer == null ? null : MAPPER.writeValueAsBytes(answer);
				}
				send(exchange, "application/json; charset=UTF-8", reply);
			}
		} finally {
			exchange.close();
		}
	}

	/** HTTP 200 with the body, or 404 when there is none. */
	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static JsonNode answer(String path, HttpExchange exchange, byte[] body, long now) throws IOException {
		if (path.equals("get_server_url")) {
			ObjectNode reply = MAPPER.createObjectNode();
			reply.putObject("data").put("errorCode", "success")
					.put("urlMessage", "http://" + exchange.getRequestHeaders().getFirst("Host"));
			return reply;
		}
		if (path.equals("app_update")) {
			return notice(MAPPER.readTree(body).path("info"));
		}
		JsonNode req;
		byte[] voice = null;
		if (path.equals("send_guess")) {
			Map<String, byte[]> parts = multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			req = MAPPER.readTree(new String(parts.get("paraJson"), StandardCharsets.UTF_8));
			voice = parts.get("upload");
		} else {
			req = MAPPER.readTree(body);
		}
		Player p = sessions.get(text(req, "token"));
		// These are open to guests, and some are parsed off the UI thread: never an error code there
		switch (path) {
		case "login":
			return login(req);
		case "get_all_data":
			return allData(p, req, now);
		case "get_question":
			return questions(p, req);
		case "facebook_friends":
			return friends(req);
		case "set_device":
			if (p != null) {
				p.deviceId = text(req, "deviceId");
				p.pushToken = text(req, "pushToken");
			}
			return ok();
		case "logout":
			sessions.remove(text(req, "token"));
			return ok();
		case "delete_or_confirm_message":
			if (p != null) {
				for (JsonNode id : req.path("deleteMessages")) {
					handleMessage(p, id.asLong(), false);
				}
				for (JsonNode id : req.path("confirmMessages")) {
					handleMessage(p, id.asLong(), true);
				}
			}
			return ok();
		}
		if (p == null) {
			return error(NO_SESSION);
		}
		switch (path) {
		case "create_game":
			return createGame(p, req);
		case "send_answer":
			return sendAnswer(p, req);
		case "send_guess":
			return sendGuess(p, req, voice);
		case "delete_game":
			return deleteGame(p, req);
		case "join_speed_build_game_answer":
			return joinSpeedGame(p, now);
		case "send_build_game_answer":
			return sendSpeedAnswer(p, req, now);
		case "send_speed_build_game_line":
			return sendSpeedLine(p, req, now);
		case "update_item":
		case "use_item":
			return updateItem(p, req, now);
		case "delete_item":
			if (req.path("itemType").asInt() == 3) {
				p.coin -= req.path("quantity").asInt();
			}
			return ok();
		case "buy_item_by_coin":
			return buy(p, req, true);
		case "buy_item_by_money":
			return buy(p, req, false);
		case "send_ask_message":
			return ask(p, req);
		case "confirm_ask":
			handleMessage(p, req.path("messageId").asLong(), true);
			return ok();
		case "delete_message":
			handleMessage(p, req.path("messageId").asLong(), false);
			return ok();
		default:
			return null;
		}
	}

	/** Type 0/1/2 from the system property "standin.notice"; a new value is a new notice id. */
	private static JsonNode notice(JsonNode info) {
		ObjectNode reply = MAPPER.createObjectNode();
		ObjectNode body = reply.putObject("data");
		String type = System.getProperty("standin.notice");
		if (type == null || !type.matches("[012]")) {
			return reply;
		}
		if (!type.equals(noticeType)) {
			noticeType = type;
			noticeId++;
		}
		// A forced update is shown every time, the others until the client has seen this id
		if (type.equals("0") || info.path("lastNofitificationId").asInt() < noticeId) {
			String version = info.path("appVersion").asText();
			String[] texts = {
					"Version " + version + " can no longer be played. Please install the update.",
					"A new version is ready. You are playing version " + version + ".",
					"Notice " + noticeId + ": a new all-play round starts every "
							+ (data.path("speedBuild").path("answerMinutes").asInt() + data.path("speedBuild").path("lineMinutes").asInt()
									+ data.path("speedBuild").path("restMinutes").asInt()) + " minutes." };
			ObjectNode message = body.putArray("messages").addObject();
			message.put("type", Integer.parseInt(type));
			message.put("message", texts[Integer.parseInt(type)]);
			message.put("id", noticeId);
		}
		return reply;
	}

	private static JsonNode login(JsonNode req) throws IOException {
		JsonNode account = null;
		for (JsonNode entry : resource("/facebook-users.json")) {
			if (entry.path("accessToken").asText().equals(text(req, "thirdPartyToken"))) {
				account = entry;
			}
		}
		if (account == null) {
			return error(NO_SESSION);
		}
		String name = text(req, "displayName") != null ? text(req, "displayName") : account.path("name").asText();
		Player p = player(account.path("uid").asText(), name, text(req, "imgUrl"), text(req, "thirdPartyType"));
		p.deviceId = text(req, "deviceId");
		p.pushToken = text(req, "pushToken");
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, p);
		ObjectNode reply = ok();
		if (!p.hadLogin) {
			p.hadLogin = true;
			int coins = data.path("firstLoginAwardCoins").asInt();
			p.coin += coins;
			reply.set("award", award(coins));
		}
		reply.set("user", self(p, token));
		return reply;
	}

	private static JsonNode allData(Player p, JsonNode req, long now) {
		ObjectNode reply = ok();
		reply.set("coinPackages", data.path("coinPackages"));
		reply.set("areas", items(p, "areas", 4));
		reply.set("decorationInfo", items(p, "decorationInfo", 2));
		if (text(req, "token") == null) {
			return reply;
		}
		reply.put("timestamp", now);
		if (p == null) {
			// A session from before this run: no error code, this may be parsed off the UI thread
			reply.putObject("user").put("coin", 0);
			return reply;
		}
		long day = Math.floorDiv(now + req.path("timeZoneOffset").asLong() * 3600000L, 86400000L);
		if (p.lastLoginDay != day) {
			p.continueDays = p.lastLoginDay == day - 1 ? p.continueDays + 1 : 1;
			p.lastLoginDay = day;
			int days = Math.min(p.continueDays, 5);
			ObjectNode registrationAward = reply.putObject("registrationAward");
			registrationAward.put("continueDays", days);
			ArrayNode decorations = registrationAward.putArray("decorations");
			int coins = 0;
			if (days < 5) {
				coins = data.path("continueLoginCoins").path(days - 1).asInt();
				p.coin += coins;
			} else {
				decorations.add(newDecoration(p, data.path("continueLoginDecoration").asInt()));
			}
			registrationAward.put("coins", coins);
		}
		reply.set("user", self(p, text(req, "token")));
		for (ObjectNode decoration : p.decorations) {
			if (decoration.path("growStatutus").asInt() == 1
					&& decoration.path("beginGrowTime").asLong() + decoration.path("growTime").asLong() <= now) {
				decoration.put("growStatutus", 2);
			}
		}
		reply.putArray("decorations").addAll(p.decorations);
		reply.putArray("messages").addAll(p.messages);
		ArrayNode towers = reply.putArray("towers");
		for (Match m : matches.values()) {
			for (int i = 0; i < 2; i++) {
				if (m.players[i] == p && m.towers[i] != null) {
					ObjectNode tower = m.towers[i].deepCopy();
					tower.set("game", game(m, i));
					towers.add(tower);
				}
			}
		}
		reply.set("speedBuildGame", speedBuildGame(p, now));
		return reply;
	}

	/** Areas (itemType 4) or decoration infos (itemType 2) as this player sees them. */
	private static ArrayNode items(Player p, String kind, int itemType) {
		ArrayNode items = MAPPER.createArrayNode();
		for (JsonNode info : data.path(kind)) {
			ObjectNode item = info.deepCopy();
			int id = item.path("id").asInt();
			if (p != null) {
				if (itemType == 4) {
					item.put("isOpen", p.openAreas.contains(id) ? 1 : 0);
				}
				ArrayNode ticketUsers = item.putArray("ticketUsers");
				for (Player helper : p.tickets.getOrDefault(itemType + ":" + id, new ArrayList<Player>())) {
					ticketUsers.add(peer(helper));
				}
			}
			items.add(item);
		}
		return items;
	}

	/** The next "count" questions of the pool; one prize per turn of a logged-in player. */
	private static JsonNode questions(Player p, JsonNode req) {
		ObjectNode reply = ok();
		JsonNode pool = data.path("questions");
		ArrayNode list = reply.putArray("question");
		for (int i = req.path("count").asInt(); i > 0; i--) {
			ObjectNode question = pool.get(questionCursor++ % pool.size()).deepCopy();
			ArrayNode answerId = question.putArray("answerId");
			for (int j = question.path("options").size(); j > 0; j--) {
				answerId.add(0);
			}
			list.add(question);
		}
		if (p != null) {
			Match m = matches.get(req.path("gameId").asInt(-1));
			String turn = m != null ? m.id + ":" + m.turns : "new:" + p.gamesCreated;
			if (!turn.equals(p.prizeTurn)) {
				p.prizeTurn = turn;
				int coins = data.path("questionPrizeCoins").asInt();
				p.coin += coins;
				reply.set("award", award(coins));
			}
		}
		return reply;
	}

	private static JsonNode createGame(Player p, JsonNode req) {
		int areaId = req.path("areaId").asInt();
		int index = req.path("index").asInt();
		for (ObjectNode tower : towers(p)) {
			if (tower.path("areaId").asInt() == areaId && tower.path("index").asInt() == index) {
				return error("GB3105108");
			}
		}
		JsonNode peerUser = req.path("peerUser");
		Match m = new Match();
		m.id = ++lastId;
		m.players = new Player[] { p, player(text(peerUser, "thirdPartyId"), text(peerUser, "displayname"),
				text(peerUser, "imgUrl"), text(peerUser, "thirdPartyType")) };
		// The peer's tower waits in his warehouse until he places it
		m.towers = new ObjectNode[] { tower(areaId, index), tower(-1, -1) };
		m.coinEarned = new int[] { req.path("coin").asInt(), 0 };
		m.question = req.path("questions");
		m.turn = 1;
		m.operate = 2;
		matches.put(m.id, m);
		p.gamesCreated++;
		return ok();
	}

	private static JsonNode sendAnswer(Player p, JsonNode req) {
		Match m = matches.get(req.path("gameId").asInt());
		int i = seat(m, p);
		if (i < 0) {
			return error("GB3105113");
		}
		if (m.deleted) {
			return error("GB3105118");
		}
		if (m.turn != i || m.operate != 1) {
			return error("GB3105117");
		}
		m.question = req.path("answers");
		m.turn = 1 - i;
		m.operate = 2;
		m.turns++;
		return ok();
	}

	private static JsonNode sendGuess(Player p, JsonNode req, byte[] voice) {
		Match m = matches.get(req.path("gameId").asInt());
		int i = seat(m, p);
		if (i < 0) {
			return error("GB3105113");
		}
		if (m.deleted) {
			return error("GB3105118");
		}
		if (m.turn != i || m.operate != 2) {
			return error("GB3105115");
		}
		int coins = req.path("coins").asInt();
		p.coin += coins;
		m.coinEarned[i] += coins;
		m.guesser = i;
		m.guessText = text(req, "guessText") != null ? text(req, "guessText") : "";
		m.guessVoice = "";
		if (voice != null) {
			m.guessVoice = "voice" + (++lastId) + ".amr";
			voices.put(m.guessVoice, voice);
		}
		m.operate = 1;
		return ok();
	}

	private static JsonNode deleteGame(Player p, JsonNode req) {
		Match m = matches.get(req.path("gameId").asInt());
		int i = seat(m, p);
		if (i < 0) {
			return error("GB3105113");
		}
		m.deleted = true;
		m.towers[i] = null;
		if (m.towers[1 - i] == null) {
			matches.remove(m.id);
		}
		return ok();
	}

	/** The game as player i sees it. */
	private static JsonNode game(Match m, int i) {
		boolean myTurn = !m.deleted && m.turn == i;
		boolean peerGuessed = m.guesser == 1 - i;
		ObjectNode game = MAPPER.createObjectNode();
		game.put("id", m.id);
		game.put("status", m.deleted ? 2 : myTurn ? 1 : 0);
		game.put("operate", myTurn ? m.operate : 0);
		game.set("peerUser", peer(m.players[1 - i]));
		game.put("coinEarned", m.coinEarned[i]);
		game.set("question", m.question);
		game.put("guessText", peerGuessed ? m.guessText : "");
		game.put("guessVoice", peerGuessed ? m.guessVoice : "");
		game.put("isDelete", m.deleted ? 1 : 0);
		return game;
	}

	/** The player's index in the game, -1 when he has no (more) tower for it. */
	private static int seat(Match m, Player p) {
		for (int i = 0; m != null && i < 2; i++) {
			if (m.players[i] == p && m.towers[i] != null) {
				return i;
			}
		}
		return -1;
	}

	private static ObjectNode tower(int areaId, int index) {
		ObjectNode tower = MAPPER.createObjectNode();
		tower.put("id", ++lastId);
		tower.put("areaId", areaId);
		tower.put("index", index);
		tower.put("isDelete", 0);
		tower.put("isWarehouse", areaId == -1 ? 1 : 0);
		return tower;
	}

	private static List<ObjectNode> towers(Player p) {
		List<ObjectNode> towers = new ArrayList<ObjectNode>();
		for (Match m : matches.values()) {
			int i = seat(m, p);
			if (i >= 0) {
				towers.add(m.towers[i]);
			}
		}
		return towers;
	}

	/**
	 * Moves the round on by the server clock: answering (2) until its time is up or enough players
	 * answered, matching lines (3), then the last winner is shown (1) until the next round.
	 */
	private static void advanceSpeedGame(long now) {
		JsonNode rules = data.path("speedBuild");
		while (true) {
			if (speedStatus == 2 && (now >= speedNextStep || speedAnswers.size() >= rules.path("lineAfterAnswers").asInt())) {
				speedStatus = 3;
				speedNextStep = now + rules.path("lineMinutes").asLong() * 60000L;
			} else if (speedStatus == 3 && now >= speedNextStep) {
				String best = null;
				for (String id : speedLineCoins.keySet()) {
					if (best == null || speedLineCoins.get(id) > speedLineCoins.get(best)) {
						best = id;
					}
				}
				if (best != null) {
					speedWinner = players.get(best);
					speedWinnerScore = speedLineCoins.get(best);
				}
				speedStatus = 1;
				speedNextStep = now + rules.path("restMinutes").asLong() * 60000L;
			} else if (speedStatus == 1 && now >= speedNextStep) {
				newSpeedRound(now);
			} else {
				return;
			}
		}
	}

	private static void newSpeedRound(long now) {
		JsonNode rounds = data.path("speedBuild").path("rounds");
		speedId++;
		speedStatus = 2;
		speedNextStep = now + data.path("speedBuild").path("answerMinutes").asLong() * 60000L;
		speedQuestions = rounds.path((speedId - 1) % rounds.size());
		speedAnswers.clear();
		speedUserStatus.clear();
		speedLineCoins.clear();
	}

	private static JsonNode speedBuildGame(Player p, long now) {
		advanceSpeedGame(now);
		ObjectNode game = MAPPER.createObjectNode();
		game.put("id", speedId);
		game.put("status", speedStatus);
		game.put("nextStep", speedNextStep);
		game.put("lastHighestScore", speedWinnerScore);
		if (speedWinner != null) {
			game.set("lastHighestUser", peer(speedWinner));
		}
		game.set("questions", speedQuestions);
		game.put("userStatus", speedUserStatus.getOrDefault(p.id, 0));
		// The other players' answers, for matching them to friends
		ObjectNode answers = game.putObject("answers");
		for (Map.Entry<String, ArrayNode> entry : speedAnswers.entrySet()) {
			if (!entry.getKey().equals(p.id)) {
				answers.set(entry.getKey(), entry.getValue());
			}
		}
		return game;
	}

	private static JsonNode joinSpeedGame(Player p, long now) {
		advanceSpeedGame(now);
		if (speedStatus != 2) {
			return error("GB3105135");
		}
		if (speedUserStatus.getOrDefault(p.id, 0) > 0) {
			return error("GB3105134");
		}
		speedUserStatus.put(p.id, 1);
		return ok();
	}

	private static JsonNode sendSpeedAnswer(Player p, JsonNode req, long now) {
		advanceSpeedGame(now);
		if (req.path("gameId").asInt() != speedId || speedStatus != 2) {
			return error("GB3105135");
		}
		if (speedUserStatus.getOrDefault(p.id, 0) >= 2) {
			return error("GB3105136");
		}
		ArrayNode answers = MAPPER.createArrayNode();
		for (JsonNode sent : req.path("answers")) {
			ObjectNode answer = sent.deepCopy();
			for (JsonNode question : speedQuestions) {
				if (question.path("id").asInt() == sent.path("id").asInt()) {
					answer.put("score", question.path("score").asInt());
				}
			}
			answers.add(answer);
		}
		speedAnswers.put(p.id, answers);
		speedUserStatus.put(p.id, 2);
		p.coin += req.path("coins").asInt();
		advanceSpeedGame(now);
		return ok();
	}

	private static JsonNode sendSpeedLine(Player p, JsonNode req, long now) {
		advanceSpeedGame(now);
		int userStatus = speedUserStatus.getOrDefault(p.id, 0);
		if (userStatus == 3) {
			return error("GB3105138");
		}
		if (req.path("gameId").asInt() != speedId || speedStatus != 3 || userStatus != 2) {
			return error("GB3105137");
		}
		int coins = req.path("coins").asInt();
		p.coin += coins;
		speedLineCoins.put(p.id, coins);
		speedUserStatus.put(p.id, 3);
		return ok();
	}

	/** Places, moves or stores a tower (itemType 1) or a decoration (2); a decoration may change its grow status. */
	private static JsonNode updateItem(Player p, JsonNode req, long now) {
		int areaId = req.path("areaId").asInt();
		for (ObjectNode item : req.path("itemType").asInt() == 1 ? towers(p) : p.decorations) {
			if (item.path("id").asInt() == req.path("itemId").asInt()) {
				item.put("areaId", areaId);
				item.put("index", req.path("index").asInt());
				item.put("isWarehouse", areaId == -1 ? 1 : 0);
				int growStatus = req.path("growStatus").asInt();
				if (growStatus != 0) {
					if (growStatus == 1 && item.path("growStatutus").asInt() != 1) {
						item.put("beginGrowTime", now);
						item.put("growTime", info(2, item.path("type").asInt()).path("growTime").asLong());
					}
					item.put("growStatutus", growStatus);
				}
			}
		}
		return ok().put("timestamp", now);
	}

	/** Area (itemType 4), decoration (2) or coin package (5); by coin the server's price is paid. */
	private static JsonNode buy(Player p, JsonNode req, boolean byCoin) {
		int itemType = req.path("itemType").asInt();
		int itemId = req.path("itemId").asInt();
		JsonNode info = info(itemType, itemId);
		if (itemType == 4) {
			if (!p.openAreas.add(itemId)) {
				return error("GB3105124");
			}
		} else if (itemType == 2) {
			itemId = newDecoration(p, itemId).path("id").asInt();
		} else if (itemType == 5) {
			p.coin += info.path("coins").asInt();
		}
		if (byCoin) {
			p.coin -= info.path("coin").asInt();
		}
		return ok().put("itemId", itemId);
	}

	/** sendType 1 asks the friends for the item; any other sendType gives them one from the warehouse. */
	private static JsonNode ask(Player p, JsonNode req) {
		int itemType = req.path("askItemType").asInt();
		int itemId = req.path("askItemId").asInt();
		List<Player> friends = new ArrayList<Player>();
		if (req.has("fromUser")) {
			friends.add(players.get(text(req.path("fromUser"), "id")));
		}
		for (JsonNode friend : req.path("fromUsers")) {
			friends.add(players.get(text(friend, "id")));
		}
		friends.removeIf(friend -> friend == null);
		boolean gift = req.path("sendType").asInt() != 1;
		if (gift && itemType == 2) {
			List<ObjectNode> given = new ArrayList<ObjectNode>();
			for (ObjectNode decoration : p.decorations) {
				if (decoration.path("type").asInt() == itemId && decoration.path("isWarehouse").asInt() == 1
						&& given.size() < friends.size()) {
					given.add(decoration);
				}
			}
			if (given.size() < friends.size()) {
				return error("GB3105139");
			}
			p.decorations.removeAll(given);
		}
		for (Player friend : friends) {
			message(friend, gift ? 4 : 2, p, itemType, itemId);
		}
		return ok();
	}

	/**
	 * Removes the message; confirming a gift (4) gives its item, confirming an ask (2) counts this
	 * player as a helper of the asker, who gets the item once enough friends helped.
	 */
	private static void handleMessage(Player p, long messageId, boolean confirm) {
		for (ObjectNode message : p.messages) {
			if (message.path("id").asLong() == messageId) {
				p.messages.remove(message);
				int type = message.path("type").asInt();
				int itemType = message.path("requestItemType").asInt();
				int itemId = message.path("requestItemId").asInt();
				if (confirm && type == 4) {
					grant(p, itemType, itemId);
				} else if (confirm && type == 2) {
					Player asker = players.get(message.path("fromUser").path("id").asText());
					List<Player> helpers = asker.tickets.computeIfAbsent(itemType + ":" + itemId, key -> new ArrayList<Player>());
					if (!helpers.contains(p)) {
						helpers.add(p);
					}
					if (helpers.size() >= info(itemType, itemId).path("needRequest").asInt()) {
						asker.tickets.remove(itemType + ":" + itemId);
						grant(asker, itemType, itemId);
						message(asker, 1, p, itemType, itemId);
					} else {
						message(asker, 5, p, itemType, itemId);
					}
				}
				return;
			}
		}
	}

	private static void grant(Player p, int itemType, int itemId) {
		if (itemType == 4) {
			p.openAreas.add(itemId);
		} else if (itemType == 2) {
			newDecoration(p, itemId);
		}
	}

	private static void message(Player to, int type, Player from, int itemType, int itemId) {
		ObjectNode message = MAPPER.createObjectNode();
		message.put("id", (long) ++lastId);
		message.put("type", type);
		message.set("fromUser", peer(from));
		message.put("requestItemType", itemType);
		message.put("requestItemId", itemId);
		message.put("requestItemName", info(itemType, itemId).path("name").asText());
		to.messages.add(message);
	}

	/** A new decoration of the given DecorationInfo id in the player's warehouse. */
	private static ObjectNode newDecoration(Player p, int type) {
		ObjectNode decoration = MAPPER.createObjectNode();
		decoration.put("id", ++lastId);
		decoration.put("name", info(2, type).path("name").asText());
		decoration.put("type", type);
		decoration.put("growTime", info(2, type).path("growTime").asLong());
		decoration.put("index", -1);
		decoration.put("areaId", -1);
		decoration.put("beginGrowTime", 0L);
		decoration.put("growStatutus", 0);
		decoration.put("isWarehouse", 1);
		p.decorations.add(decoration);
		return decoration;
	}

	/** The data of an area (itemType 4), decoration info (2) or coin package (5). */
	private static JsonNode info(int itemType, int id) {
		for (JsonNode info : data.path(itemType == 4 ? "areas" : itemType == 2 ? "decorationInfo" : "coinPackages")) {
			if (info.path("id").asInt() == id) {
				return info;
			}
		}
		return MAPPER.missingNode();
	}

	/** The posted Facebook friends as server users, made on first sight so their ids stay the same. */
	private static JsonNode friends(JsonNode req) {
		ObjectNode reply = ok();
		ArrayNode friends = reply.putArray("friends");
		for (JsonNode friend : req.path("friends")) {
			if (friend.hasNonNull("thirdPartyId")) {
				friends.add(peer(player(text(friend, "thirdPartyId"), text(friend, "displayname"),
						text(friend, "imgUrl"), text(friend, "thirdPartyType"))));
			}
		}
		return reply;
	}

	/** Finds the user of this Facebook id or makes him, and takes the newer name and picture. */
	private static Player player(String thirdPartyId, String displayname, String imgUrl, String thirdPartyType) {
		Player p = null;
		for (Player known : players.values()) {
			if (Objects.equals(known.thirdPartyId, thirdPartyId)) {
				p = known;
			}
		}
		if (p == null) {
			p = new Player();
			p.id = String.valueOf(++lastId);
			p.thirdPartyId = thirdPartyId;
			p.coin = data.path("startCoins").asInt();
			for (JsonNode area : data.path("areas")) {
				if (area.path("isOpen").asInt() == 1) {
					p.openAreas.add(area.path("id").asInt());
				}
			}
			players.put(p.id, p);
		}
		if (displayname != null) {
			p.displayname = displayname;
		}
		if (imgUrl != null) {
			p.imgUrl = imgUrl;
		}
		if (thirdPartyType != null) {
			p.thirdPartyType = thirdPartyType;
		}
		return p;
	}

	private static ObjectNode self(Player p, String token) {
		ObjectNode user = peer(p);
		user.put("token", token);
		user.put("coin", p.coin);
		user.put("thirdPartyType", p.thirdPartyType);
		return user;
	}

	private static ObjectNode peer(Player p) {
		ObjectNode user = MAPPER.createObjectNode();
		user.put("id", p.id);
		user.put("displayname", p.displayname);
		user.put("imgUrl", p.imgUrl);
		user.put("thirdPartyId", p.thirdPartyId);
		return user;
	}

	private static ObjectNode award(int coin) {
		ObjectNode award = MAPPER.createObjectNode();
		award.put("coin", coin);
		award.put("playAgain", 0);
		award.putArray("decorations");
		return award;
	}

	private static ObjectNode ok() {
		return MAPPER.createObjectNode().put("errorCode", SUCCESS);
	}

	private static ObjectNode error(String errorCode) {
		return MAPPER.createObjectNode().put("errorCode", errorCode);
	}

	private static String text(JsonNode node, String key) {
		JsonNode value = node.path(key);
		return value.isNull() || value.isMissingNode() ? null : value.asText();
	}

	private static JsonNode resource(String name) throws IOException {
		try (InputStream in = GameServer.class.getResourceAsStream(name)) {
			return in == null ? MAPPER.createArrayNode() : MAPPER.readTree(in);
		}
	}

	/** The parts of a multipart/form-data body by their name (protocol.md §1.3). */
	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()))
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int content = indexOf(body, headEnd, start) + headEnd.length;
			Matcher name = PART_NAME.matcher(new String(body, start, content - start, StandardCharsets.ISO_8859_1));
			if (name.find()) {
				// The part ends with the CRLF in front of the next delimiter
				parts.put(name.group(1), Arrays.copyOfRange(body, content, next - 2));
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/** A PNG in one colour taken from the name, so every picture name gets its own picture. */
	private static byte[] picture(String name) throws IOException {
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[128 * 128];
		Arrays.fill(pixels, name.hashCode() & 0xffffff);
		image.setRGB(0, 0, 128, 128, pixels, 0, 128);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
