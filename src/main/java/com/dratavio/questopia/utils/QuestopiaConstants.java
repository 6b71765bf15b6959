/*
 * Holds the app-wide fixed values: integer codes for login, game, item, goods, message and
 * speed-game states, string keys, in-store product ids, font asset paths, image sizes and storage
 * directories. Every member is static, so callers read the fields directly and never need an
 * instance. The storage paths are built once, when the class is first loaded, from the external
 * storage directory the platform reports at that moment. Several integer groups reuse the same
 * small numbers, so a code only has meaning next to the group it was drawn from.
 */
package com.dratavio.questopia.utils;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

public class QuestopiaConstants {
	/**
	 * Login state codes start at 0, while the USER_ login-history codes below start at 1, so the
	 * value 1 means not logged in here but never logged in there.
	 */
	public static final int IN_LOGIN_STATUS = 0;
	public static final int NOT_LOGIN_STATUS = 1;
	
	public static final int USER_NEVER_LOGIN = 1;
	public static final int USER_HAD_LOGINED = 2;
	
	public static final String APP_UPGRADE_NAME = "questopia";
	public static final String FLURRY_AGENT_APPID = "YOUR_FLURRY_APP_ID";
	
	public static final String LOGIN_WITH_FACEBOOK_TYPE = "1";
	
	public static final String SUCCESS_ERROR_CODE = "GB3100000";
	public static final String PACKAGE_NAME = "com.dratavio.questopia";
	public static final String UPLOAD_NAME = "upload";
	public static final String AWARD = "award";
	public static final int NO_GAME_ID = -1;
	
	/**
	 * Item types share the values 1, 2 and 4 with the matching GOODS_TYPE codes, but coins are 3
	 * here and the coin package is 5 there, so one set cannot stand in for the other.
	 */
	public static final int ITEM_TYPE_TOWER = 1;
	public static final int ITEM_TYPE_DECORATION = 2;
	public static final int ITEM_TYPE_COIN = 3;
	public static final int ITEM_TYPE_CITY = 4;
	
	public static final int NO_PUSH_MESSAGE = -1;
	public static final String PUSH_MESSAGE_TYPE = "pushMessageType";
	
	public static final String AREA_ID = "areaId";
	public static final String BUILDING_ID = "buildingId";
	
	public static final int GAME_STATUS_WAITING = 0;
	public static final int GAME_STATUS_READY = 1;
	public static final int GAME_STATUS_GAME_OVER = 2;
	
	public static final int GOODS_TYPE_TOWER = 1;
	public static final int GOODS_TYPE_DECORATION = 2;
	public static final int GOODS_TYPE_COIN_PACKAGE = 5;
	/**
	 * The goods codes are not contiguous: 3 is unused and the coin package is 5, so a range check
	 * from 1 to the count of codes would miss it.
	 */
	public static final int GOODS_TYPE_CITY = 4;
	
	public static final String CURRENTCY_TYPE = "USD";
	
	public static final String SELECT_FRIEND_TYPE = "selectFriendType";
	public static final int MESSAGE_SEND_TYPE_OTHERS = 0;
	public static final int MESSAGE_SEND_TYPE_INVITE = 1;
	public static final int MESSAGE_SEND_TYPE_GIVE_GIFT = 2;
	
	public static final String IS_NEED_GET_ALL_DATA = "isNeedGetAllData";
	
	public static final int FILE_TYPE_AMR = 1;
	
	public static final String GOOGLE_PLAY = "google_play";
	public static final int BUY_ITEM_BY_COIN = 0;
	public static final int BUY_ITEM_BY_MONEY = 1;
	
	//facebook permission
	public static List<String> FACEBOOK_PERMISSIONS = Arrays.asList("publish_actions");
	public static final String IS_CREATE_GAME_SUCCESSFUL = "isCreateGameSuccessful";
	public static final String IS_GIVE_GIFT_SUCCESSFUL = "isGiveSuccessful";
	
	public static final String IS_FROM_AFTER_TURN = "isFromAfterTurn";
	public static final String REFRESH_VIEW = "refresh";
	
	//format of friend's prfile pic url, param is fb user id
	public static final String PROFILEPIC_URL_FORMAT = "https://graph.facebook.com/%s/picture";
	
	/**
	 * Each path is the external storage directory's File turned to text by string concatenation
	 * plus a fixed suffix, evaluated at class load. With a directory of /sdcard this gives
	 * /sdcard/Questopia/Picture, and the other three paths share the same /Questopia parent.
	 */
	public static final String PICTURE_PATH = Environment.getExternalStorageDirectory()+"/Questopia/Picture";
	public static final String AUDIO_PATH = Environment.getExternalStorageDirectory()+"/Questopia/Audio";
	public static final String PORTRAIT_PATH = Environment.getExternalStorageDirectory()+"/Questopia/Portrait";
	public static final String DOWNLOAD_SAVE_PATH = Environment.getExternalStorageDirectory()+"/Questopia/download";

	public static final String FIELD_NAME_AUDIO = "audio/mpeg";
	public static final String SELECTED_OBJECT = "selectedObject";
	
	/**
	 * Portrait images are square, 170 by 170.
	 */
	public static final int PORTAIT_WIDTH = 170;
	public static final int PORTAIT_HEIGHT = 170;
	
	public static final int REQUEST_CODE = 100;
	
	public static final String DEVICE_TYPE_ANDROID = "Android";
	
	public static final int NO_DRAWABLE = 0;
	
	public static final String WIDTH_PARAM = "width";
	public static final String HEIGHT_PARAM = "height";
	public static final String FONT_PATH = "fonts/Constantia.ttf";
	public static final String FONT_BOLD_PATH = "fonts/Constantia_Bold.ttf";
	public static final String FONT_BOLD_ITALIC_PATH = "fonts/Constantia_Bold_Italic.ttf";
	public static final String FONT_ITALIC_PATH = "fonts/Constantia_Italic.ttf";

	public static final int GAME_OPERATOR_SEND = 1;
	public static final int GAME_OPERATOR_GUESS = 2;
	
	/**
	 * This gift code, 7, sits apart from the MESSAGE_TYPE values 1 to 5 below, which include their
	 * own gift-receipt code of 4.
	 */
	public static final int RECEIVE_FRIEND_GIFT = 7;
	public static final String NEED_HANDLE_MESSAGE = "needHandleMessage";
	
	//message type
	public static final int MESSAGE_TYPE_TELL_FRIEND_GET = 1;
	public static final int MESSAGE_TYPE_FRIEND_REQUEST = 2;
	public static final int MESSAGE_TYPE_SEND_POSTCARD = 3;
	public static final int MESSAGE_TYPE_RECEIVE_FRIEND_GIFT = 4;
	public static final int MESSAGE_TYPE_GET_FRIEND_CONFIRM = 5;
	
	/**
	 * These notification codes overlap the MESSAGE_TYPE values at 3, 4 and 5, so a number read on
	 * its own does not say which group it belongs to; FRIEND_NEEDS_YOUR_HELP skips to 9.
	 */
	public static final int FRIEND_CREATE_GAME_WITH_YOU = 3;
	public static final int YOUR_TURN_TO_GUESS = 4;
	public static final int FRIEND_INVITE_YOU_JOIN_SPEED_GAME = 5;
	public static final int YOUR_FRIEND_BE_QUESTOPIA_PLAYER = 6;
	public static final int FRIEND_NEEDS_YOUR_HELP = 9;
	
	public static final String GAME_ID = "gameId";
	public static final String TOTAL_COINS = "totalCoins";
	
	public static final String BAMBOO_TRASH_BIN_PRODUCD_ID = "com.quirkscrewgames.questopia.bamboo_trash_bin";
	public static final String PLASTIC_TRASH_BIN_PRODUCD_ID = "com.quirkscrewgames.questopia.plastic_trash_bin";
	public static final String LUCKY_SILK_LANTERN_PRODUCD_ID = "com.quirkscrewgames.questopia.lucky_silk_lantern";
	public static final String MUSTACHE_LAND_PRODUCD_ID = "com.quirkscrewgames.questopia.mustache_land";
	public static final String PRIVATE_LAND_PRODUCD_ID = "com.quirkscrewgames.questopia.pirate_land";
	
	public static final String QUESROPIA_LANGUAGE = "en_US";
	
	public static final int DECORATION_GROW_COMPLETE = 10;
	
	public static final int NOTIFICATION_ID = 10;
	
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
	
	/**
	 * Google API project id registered to use GCM.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String SPEED_BUILD_GAME = "speedBuildGame";
	
	public static final long CONNECT_SERVER_MAX_TIME = 60000L;
	
	public static final int SPEED_GAME_WILL_EXPIRED_FIRST = 1;
	public static final int SPEED_GAME_WILL_EXPIRED_SECOND = 2;
	public static final String SERVER_TIME = "serverTime";
	
	/**
	 * Speed-game progress codes start at 1, whereas the per-user speed-game statuses below start
	 * at 0 for not joined and rise by one for each later step.
	 */
	public static final int SPEED_BUILD_GAME_STATUS_NOT_BEGIN = 1;
	public static final int SPEED_BUILD_GAME_STATUS_ANSWER_QUESTION = 2;
	public static final int SPEED_BUILD_GAME_STATUS_LINE = 3;
	
	//userStatus for speed game
	public static final int USER_STATUS_NOT_JOIN = 0;
	public static final int USER_STATUS_JOIN_BUT_NOT_SEND_ANSWER = 1;
	public static final int USER_STATUS_SEND_ANSWER_NOT_SEND_LINE = 2;
	public static final int USER_STATUS_SEND_LINE = 3;
	
	/**
	 * Width 1080 by height 1920 is a 9:16 frame, taller than it is wide.
	 */
	public static final int PICTURE_WIDTH_RESOLUTION = 1080;
	public static final int PICTURE_HEIGHT_RESOLUTION = 1920;
	
	public static final String GAME = "game";
	public static final String QUESTIONS = "questions";
	public static final String DECORATIONS = "decorations";
	public static final String GAME_ANSWER_STATS = "answerStats";
	public static final String GUESS_TEXT = "guessText";
	
	public static final int OPTION_NUM = 4;
	
	/**
	 * Held as one literal text value in object notation, paired with MIGRATION_PARAM as its
	 * parameter name.
	 */
	public static final String MIGRATION_VALUE = "{october_2012:true}";
	public static final String MIGRATION_PARAM = "migration_overrides";
	
	public static int BLINK_STATUS_NONE = 0;
	public static int BLINK_STATUS_GLOW = 1;
}
