/*
 * Wraps one private preferences store named "settings" and gives typed read and write helpers over
 * it, keyed by the string constants declared here. Each write opens an editor, sets one value and
 * commits it at once, so the value is saved before the call returns. Each read falls back to a
 * fixed default when the key is absent, except getInt, where the caller supplies the default.
 */
package com.dratavio.questopia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class QuestopiaPref {
	/**
	 * Opened in the constructor; the platform returns the same store for the same name, so
	 * separate instances of this class see each other's writes.
	 */
	private SharedPreferences pref;
	
	private static final String PREFS_NAME = "settings";
	public static final String IS_TUTORIAL1_HAD_SHOW = "isTutorial1HadShow";
	public static final String IS_TUTORIAL2_HAD_SHOW = "isTutorial2HadShow";
	public static final String IS_FIRST_PUCHASE_BASEHOUSE = "isFirstPuchasBasehouse";
	public static final String SHOW_CONTINUE_DAY_LOGIN_DAYS_DIALOG = "continueLoginDays";
	public static final String USER_ID = "userId";
	public static final String LAST_NOFITIFICATION_ID = "lastNofitificationId";
	
	public static final String FACEBOOK_FRIENDS = "facebookFriends";
	public static final String IS_HAD_SHOW_STORY = "isHadShowStory";
	public static final String IS_SHOW_CAN_BUY_CHINATOWN_DIALOG = "isShowCanBuyChinatown";
	public static final String LAST_DAY = "lastDay";
	public static final String IS_SOUND_OPEN = "isSoundOpen";
	public static final String IS_FIRST_REMINDER_PLACE_DECORATIONS = "isFirstReminderPlaceDecorations";
	public static final String IS_FIRST_PLACE_CAN_GROW_DECORATION = "isFirstPlaceCanPlantDecoration";
	public static final String IS_FIRST_TO_WAREHOUSE = "isFirstToWareHouse";
	public static final String IS_FIRST_PLACE_DECORATION = "isFirstPlaceDecorations";
	public static final String PORTRAIT_BASE64_STR = "portrait_baseb4_str";
	public static final String IS_FIRST_GET_VOICE = "isFirstGetVoice";
	public static final String IS_FIRST_GET_TREE_GIFT = "isFirstGetTreeGift";
	public static final String IS_FIRST_TAP_SPIN_AGAIN = "isFirstTapSpinAgain";
	public static final String IS_FIRST_TAP_GIVE_IT = "isFirstTapGiveIt";
	
	public static final String IS_FIRST_ANSWER_QUESTION = "isFirstAnswerQuestion";
	public static final String IS_FIRST_TAP_ALL_PLAY_JOIN = "isFirstTapAllPlayJoin";
	public static final String IS_FIRST_ANSWER_COMPLETE = "isFirstAnswerComplete";
	public static final String IS_FIRST_TAP_ALL_PLAY_MATCH = "isFirstTapAllPlayMatch";
	public static final String IS_FIRST_RECORD = "isFirstRecord";
	public static final String IS_FIRST_WATCH = "isFirstWatch";
	public static final String IS_FIRST_GUESS = "isFirstGuess";
	
	public static final String SCREEN_WIDTH = "screenWidth";
	public static final String SCREEN_HEIGHT = "screenHeight";
	public static final String IS_FIRST_USE_CHEAT = "isFirstUseCheat";
	public static final String IS_FIRST_USE_DUST = "isFirstUseDust";
	public static final String WIDTH_RATE = "widthRate";
	public static final String HEIGHT_RATE = "heightRate";
	
	public static final String IS_FIRST_GET_GAME_IN_WAREHOUSE = "isFirstGetGameInWareHouse";
	public static final String IS_FIRST_SHOW_USE_DECORATION_DIALOG = "isFirstShowUseDecorationDialog";
	

	public QuestopiaPref(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
		pref = context.getSharedPreferences(PREFS_NAME, 0);
	}
	
	public String getString(String key){
		// An absent key reads as an empty string, so callers cannot tell a stored empty value from
		// a missing one.
		return pref.getString(key, "");
	}
	
	public void putString(String key, String info){
		// commit() writes synchronously on the calling thread and returns whether it succeeded;
		// that result is dropped here, as in every put method.
		pref.edit().putString(key, info).commit();
	}
	
	public boolean getBoolean(String key){
		// Reading a key that was stored with another type throws ClassCastException instead of
		// returning the default.
		return pref.getBoolean(key, false);
	}
	
	/**
	 * For flags that should count as on until first written; the same unset key read through
	 * getBoolean gives false instead.
	 */
	public boolean getBooleanValueDefaultValueTrue(String key){
		return pref.getBoolean(key, true);
	}
	public void putBoolean(String key, boolean info){
		pref.edit().putBoolean(key, info).commit();
	}
	
	public void putFloat(String key, float info){
		pref.edit().putFloat(key, info).commit();
	}
	
	public float getFloat(String key){
		// A missing key reads as 1.0f rather than 0.
		return pref.getFloat(key, 1);
	}
	
	public void putInt(String key, int info){
		pref.edit().putInt(key, info).commit();
	}
	
	/**
	 * The caller's default is returned only when the key is absent; a stored 0 comes back as 0.
	 */
	public int getInt(String key, int defaultValue){
		return pref.getInt(key, defaultValue);
	}
}
