package com.dratavio.questopia.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dratavio.questopia.R;

/**
 * Short game sounds played from a SoundPool. A sound is picked by its index in SOUND_RAW_IDS.
 * Both methods are synchronized because sounds are played from worker threads too.
 */
public class GameSoundPlay {

	private static final int MAX_STREAMS = 10;

	/**
	 * Index -> raw sound. Index 20 is never played and has no sound (0). The two loops,
	 * sfx100 and sfx116, are played with MediaPlayer and are not in this table.
	 */
	private static final int[] SOUND_RAW_IDS = {
		R.raw.sfx101_sparkle_sound, // 0
		R.raw.sfx102_earn_bricks_sound, // 1
		R.raw.sfx103_earn_final_brick_sound, // 2
		R.raw.sfx104_slot_machine_sound, // 3
		R.raw.sfx105_normal_button_sound, // 4
		R.raw.sfx106_special_button_sound, // 5
		R.raw.sfx107_send_a_game_or_gift, // 6
		R.raw.sfx108_correct_answer, // 7
		R.raw.sfx109_incorrect_answer, // 8
		R.raw.sfx110_all_answers_wrong, // 9
		R.raw.sfx111_enter_rewards_page_negative, // 10
		R.raw.sfx112_enter_rewards_page_positive, // 11
		R.raw.sfx114_swipe_city_page_left_or_right, // 12
		R.raw.sfx115_building_grows, // 13
		R.raw.sfx117_miracle_dust, // 14
		R.raw.sfx118_wipe_globes_map_page, // 15
		R.raw.sfx119_shelf_moving_warehouse_page, // 16
		R.raw.sfx123_crumpling_paper_sound, // 17
		R.raw.sfx124_opening_paper_sound, // 18
		R.raw.sfx120_story1, // 19
		0, // 20
		R.raw.sfx121_story3, // 21
		R.raw.sfx122_story4, // 22
		R.raw.sfx125_enter_home, // 23
		R.raw.sfx126_enter_chinatown, // 24
		R.raw.sfx127_enter_mustache_land, // 25
		R.raw.sfx128_enter_tropical_paradise, // 26
		R.raw.sfx129_enter_antartica, // 27
		R.raw.sfx130_enter_pirates_land, // 28
		R.raw.sfx120_story2 // 29
	};

	private static SoundPool soundPool;
	/**
	 * SoundPool sample ids by index. 0 means no sample; SoundPool plays nothing for it.
	 */
	private static int[] soundIds;

	/**
	 * Loads every sound once. Later calls do nothing. The samples decode in the background, and
	 * play() skips a sample that is not ready yet.
	 */
	public static synchronized void initSoundPool(Context context) {
		if (soundPool != null) {
			return;
		}
		Context appContext = context.getApplicationContext();
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[SOUND_RAW_IDS.length];
		for (int i = 0; i < SOUND_RAW_IDS.length; i++) {
			if (SOUND_RAW_IDS[i] != 0) {
				soundIds[i] = soundPool.load(appContext, SOUND_RAW_IDS[i], 1);
			}
		}
	}

	/**
	 * Plays the sound at index once, unless sound is turned off in the settings ("isSoundOpen",
	 * on by default). The pool is loaded here if the splash has not loaded it.
	 */
	public static synchronized void playSound(Context context, int index) {
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		if (!questopiaPref.getBooleanValueDefaultValueTrue(QuestopiaPref.IS_SOUND_OPEN)) {
			return;
		}
		initSoundPool(context);
		soundPool.play(soundIds[index], 1.0f, 1.0f, 1, 0, 1.0f);
	}
}
