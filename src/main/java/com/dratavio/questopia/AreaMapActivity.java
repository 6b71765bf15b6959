/*
 * Shows the circular map of areas as the app's hub screen and sends the player from it into areas,
 * the shared timed game, messages, warehouse, shop and settings. onCreate loads one bitmap per
 * area and registers broadcast receivers for server time, refresh, finish and music control.
 * onStart and resetView both read the game, messages and towers from the application object and
 * set the button and winner views from them. setGameWaitingType decides what the idle tutorial
 * points at, and a 15-second countdown, restarted on resume and on every touch release, shows that
 * tutorial until a preference records that it was seen. Results from MessageBoxActivity come back
 * through onActivityResult and are shown as a chain of dialogs, one per message.
 */
package com.dratavio.questopia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.Message;
import com.dratavio.questopia.model.SpeedBuildGame;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.JoinSpeedBuildGameTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.AllPlayAndMessageButtonView;
import com.dratavio.widgets.AllPlayWinnerView;
import com.dratavio.widgets.AreaMapTopAndBottomView;
import com.dratavio.widgets.CircleView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.QuestopiaRateApp;
import com.dratavio.widgets.TutorialView;

import java.util.ArrayList;

public class AreaMapActivity extends BaseLoginActivity implements
		CircleView.OnMapStopAnimListener, OnViewClick {

	private CircleView circleView;

	public static final int HAD_TOWER_IN_WAREHOUSE = 1;

	public static final int HAD_GAME_WAITING_IN_CITY = 2;

	public static final int NO_GAMES_WAITING = 3;

	/**
	 * One of HAD_TOWER_IN_WAREHOUSE, HAD_GAME_WAITING_IN_CITY or NO_GAMES_WAITING, recomputed by
	 * setGameWaitingType on resume and on refresh, and read by showTutorialWindow to pick the
	 * tutorial text and positions.
	 */
	private int gameWaitingType;

	private AllPlayAndMessageButtonView allPlayButton;

	private AllPlayWinnerView allPlayWinnerView;

	private SpeedBuildGame speedBuildGame;

	private QuestopiaReceiver finishSelfReceiver;

	private ArrayList<Message> messages;

	/**
	 * Messages returned by MessageBoxActivity that still have to be shown; each dialog dismissal
	 * removes the head, so the list shrinks as the dialogs are closed.
	 */
	private ArrayList<Message> needHandleMessages;

	private ArrayList<DecorationInfo> decorationInfos;

	private Resources resources;

	private Typeface typeface;

	/**
	 * Indexed like the list from application.getAreas(), so bitmaps[i] is the image for the i-th
	 * area; resetView rebuilds it in full.
	 */
	private Bitmap[] bitmaps;

	/**
	 * Last time value received from the server-time broadcast; it is stored only while a game is
	 * loaded.
	 */
	private long serverTime;

	private Dialog dialog;

	private MediaPlayer mediaPlayer;

	/**
	 * Set only when registerGCM had to start a new registration, so onDestroy calls
	 * GCMRegistrar.onDestroy just in that case.
	 */
	private boolean isNeedDestroy;

	private CountDownTimer countDownTimer;

	private PopupWindow tutorialWindow;

	private TutorialView tutorialView;

	/**
	 * Smallest positive area id holding a waiting game, or -1 when setGameWaitingType found none.
	 */
	private int tutorialAreaId;

	private int[] tutorialPaperLocations;

	private int[] tutorialHandLocations;

	/**
	 * Milliseconds of idle time before the tutorial appears; the countdown is cancelled on every
	 * touch down and started again on touch up.
	 */
	private static final long DELAY_TIME = 15000;

	public static final String START_OR_STOP_MUSIC = "startOrStopMusic";

	public static final int START_MUSIC = 1;

	public static final int STOP_MUSIC = 2;

	/**
	 * One bitmap shared by every locked area, loaded the first time a locked area is met.
	 */
	private Bitmap lockedCityBmp;

	private BroadcastReceiver getServerTimeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a loaded game there is no counter to drive, so the broadcast is ignored.
			if (speedBuildGame == null) {
				return;
			}

			serverTime = intent.getLongExtra("serverTime", 0);
			// Updates stop as soon as a received time has passed the game's next step.
			if (serverTime > speedBuildGame.getNextStep()) {
				return;
			}
			// With a next step of 120000 and a server time of 100000, the button is given a
			// remaining 20000.
			allPlayButton.setCounterTime(speedBuildGame.getNextStep()
					- serverTime);
		}
	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resetView();
		}
	};

	private BroadcastReceiver startOrStopMusicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other value, including the default 0 when the extra is missing, changes nothing.
			int startOrStop = intent.getIntExtra(START_OR_STOP_MUSIC, 0);
			if (startOrStop == START_MUSIC) {
				startMusic();
			} else if (startOrStop == STOP_MUSIC) {
				stopMusic();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_map_activity);

		QuestopiaRateApp.app_launched(this, Util.getAppVersion(this), "com.dratavio.questopia",true);

		resources = getResources();
		decorationInfos = application.getDecorationInfo();
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia.ttf");

		allPlayButton = (AllPlayAndMessageButtonView) findViewById(R.id.allPlayButton);
		allPlayButton.setTypeface(typeface);
		allPlayButton.setOnViewClick(this);

		allPlayWinnerView = (AllPlayWinnerView) findViewById(R.id.allPlayWinnerView);

		mapTopAndBottomView = (AreaMapTopAndBottomView) findViewById(R.id.mapTopAndBottomView);
		mapTopAndBottomView.setOnViewClick(this);

		circleView = (CircleView) findViewById(R.id.circleView);
		circleView.setOnMapStopAnimListener(this);

		// If the application holds no areas, onCreate stops here: no bitmaps are set, no receivers
		// are registered, GCM is not set up and push extras are not handled.
		ArrayList<Area> areas = application.getAreas();

		if (areas == null || areas.isEmpty()) {
			return;
		}

		int cityNum = areas.size();
		bitmaps = new Bitmap[cityNum];
		for (int i = 0; i < cityNum; i++) {
			Area area = areas.get(i);
			if (area.getIsOpen() == 1) {
				// Open areas load a drawable named after their id, so an open area with id 3 uses
				// circle_city3; getIdentifier returns 0 when no such drawable exists.
				int drawableId = resources.getIdentifier("circle_city"
						+ area.getId(), "drawable", "com.dratavio.questopia");
				bitmaps[i] = ((BitmapDrawable) resources
						.getDrawable(drawableId)).getBitmap();
			} else {
				if (lockedCityBmp == null) {
					lockedCityBmp = ((BitmapDrawable) resources
							.getDrawable(R.drawable.locked_city))
							.getBitmap();
				}
				bitmaps[i] = lockedCityBmp;
			}
		}

		circleView.setBitmaps(bitmaps);

		registerReceiver(getServerTimeBroadcastReceiver, new IntentFilter(
				GrowTimeCounterService.GET_SERVER_TIME));

		// Any exception from GCM setup is dropped, so the map still opens.
		try {
			registerGCM();
		} catch (Exception e) {
		}

		initData();

		registerReceiver(refreshReceiver, new IntentFilter(
				"refresh"));

		// finishSelfReceiver is created only after the server-time and refresh receivers are
		// registered, and onDestroy treats its non-null value as the sign that all four receivers
		// must be unregistered.
		finishSelfReceiver = new QuestopiaReceiver();
		registerReceiver(finishSelfReceiver, new IntentFilter(
				"finishActivity"));

		registerReceiver(startOrStopMusicReceiver, new IntentFilter(
				START_OR_STOP_MUSIC));

	}

	/**
	 * Builds a full-screen popup holding a TutorialView and shows it over the map; any touch on it
	 * or the back key closes it.
	 */
	private void showTutorialWindow(final int tutorialType) {
		// Only one tutorial popup is kept; a showing one is closed first, which also runs its
		// dismiss listener.
		if (tutorialWindow != null && tutorialWindow.isShowing()) {
			tutorialWindow.dismiss();
		}

		tutorialView = new TutorialView(this);
		tutorialView.setTutorialType(tutorialType, typeface);

		// 11: area map tutorial
		if (tutorialType == 11) {
			tutorialPaperLocations = null;
			tutorialHandLocations = null;

			String tutorialStr;

			// A tower in the warehouse takes priority and uses one fixed paper and hand position.
			if (gameWaitingType == HAD_TOWER_IN_WAREHOUSE) {
				tutorialStr = getString(R.string.waiting_for_you_to_play);
				tutorialPaperLocations = new int[] { 50, 170 };
				tutorialHandLocations = new int[] { 48, 300 };
			} else if (gameWaitingType == HAD_GAME_WAITING_IN_CITY) {
				tutorialStr = getString(R.string.friends_have_answered_your_questions);

				// The glowing city set by setGameWaitingType decides the positions. With no
				// glowing city (-1) the method returns before a popup is created, so nothing is
				// shown and the countdown is not restarted. Locations 0 to 5 map to fixed pairs;
				// any other value leaves both arrays null.
				int currentLocation = circleView.getGlowCityLocarion();
				
				if (currentLocation == -1)
				{
					return;
				}
				
				switch (currentLocation) {
				case 0:
					tutorialPaperLocations = new int[] { 150, 230 };
					tutorialHandLocations = new int[] { 440, 360 };
					break;
				case 1:
					tutorialPaperLocations = new int[] { 150, 300 };
					tutorialHandLocations = new int[] { 740, 430 };
					break;
				case 2:
					tutorialPaperLocations = new int[] { 150, 320 };
					tutorialHandLocations = new int[] { 140, 450 };
					break;
				case 3:
					tutorialPaperLocations = new int[] { 150, 490 };
					tutorialHandLocations = new int[] { 740, 620 };
					break;
				case 4:
					tutorialPaperLocations = new int[] { 150, 470 };
					tutorialHandLocations = new int[] { 140, 620 };
					break;
				case 5:
					tutorialPaperLocations = new int[] { 150, 570 };
					tutorialHandLocations = new int[] { 460, 700 };
					break;
				}
			} else {
				// With no waiting game, the same positions as glow location 5 are used.
				tutorialStr = getString(R.string.pick_an_area_to_start_game);
				tutorialPaperLocations = new int[] { 150, 570 };
				tutorialHandLocations = new int[] { 460, 700 };
			}

			tutorialView.setTutorialTextAndLocations(tutorialStr,
					tutorialPaperLocations, tutorialHandLocations);
		}

		// The popup is focusable, so the back key reaches tutorialView's key listener.
		tutorialWindow = new PopupWindow(tutorialView,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);
		tutorialWindow.setBackgroundDrawable(new ColorDrawable());
		tutorialWindow.setFocusable(true);
		tutorialWindow.setOutsideTouchable(true);
		tutorialWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		tutorialWindow.update();

		tutorialView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch is not consumed after closing, since the listener returns false.
				tutorialWindow.dismiss();
				return false;
			}
		});

		tutorialView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rt = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (tutorialWindow != null) {
						tutorialWindow.dismiss();
					}
					rt = true;
					break;
				default:
					break;
				}
				return rt;
			}
		});

		// Each dismissal restarts the countdown. Only type 11 sets the flag, first, so that
		// startCountDownTimer schedules nothing more.
		tutorialWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (tutorialType == 11) {
					questopiaPref.putBoolean("isTutorial1HadShow", true);
				}
				startCountDownTimer();
			}
		});

		tutorialWindow.showAtLocation(mapTopAndBottomView, Gravity.LEFT
				| Gravity.TOP, 0, 0);
	}

	/**
	 * Acts on the push message type the activity was started with.
	 */
	private void initData() {
		int pushMessageType = getIntent().getIntExtra(
				"pushMessageType", QuestopiaConstants.NO_PUSH_MESSAGE);
		switch (pushMessageType) {
		// Types 1, 2 and 5 go straight to the timed game. Types 3, 4 and 10 open MainActivity for
		// area 0 and close the map. Types 7 and 9 open the message box with request code 100, so
		// its result returns to onActivityResult. Other values do nothing.
		case 1:
		case 2:
		case 5:
			// onStart has not yet read the game
			speedBuildGame = application.getSpeedBuildGame();
			toSpeedBuiidGame();
			break;

		case 3:
		case 4:
		case 10:
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("areaId", 0);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;

		case 7:
		case 9:
			intent = new Intent(this, MessageBoxActivity.class);
			startActivityForResult(intent, 100);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A loginType of 0 with no user or no token restarts the app instead of showing the map.
		if (loginType == 0
				&& (user == null || user.getToken() == null)) {
			Util.restartApplication(this);
			return;
		}

		mapTopAndBottomView.setCoins(user != null ? user.getCoin() : 0);

		mapTopAndBottomView.closeSettingButton();

		messages = application.getMessages();
		if (messages != null) {
			allPlayButton.setMessageNum(messages.size());
		}

		allPlayButton.resetAllPlayGameStatus();

		speedBuildGame = application.getSpeedBuildGame();

		// A game with status 1 shows the last top player's animation when that user has a
		// non-empty id. Any other status passes both statuses to the button, except that user
		// status 2 needs at least 3 answers. With 2 answers, the button keeps its reset state.
		// resetView repeats this logic.
		if (speedBuildGame != null) {
			int status = speedBuildGame.getStatus();

			if (status == 1) {
				User lastHighestUser = speedBuildGame.getLastHighestUser();
				if (lastHighestUser != null && lastHighestUser.getId() != null
						&& !lastHighestUser.getId().equals("")) {
					allPlayWinnerView.setLastHighestUser(lastHighestUser);
					allPlayWinnerView.setVisibility(View.VISIBLE);
					allPlayWinnerView.startAnimation();
				}
			} else {
				int userStatus = speedBuildGame.getUserStatus();

				if (userStatus == 2) {
					if (speedBuildGame.getAnswers().size() >= 3) {
						allPlayButton.setAllPlayStatus(status, userStatus);
					}
				} else {
					allPlayButton.setAllPlayStatus(status, userStatus);
				}
			}
		}

		// A stored value other than -1, the default when the key is absent, opens the daily combo
		// dialog with that day count.
		int continueLoginDays = questopiaPref.getInt(
				"continueLoginDays", -1);
		if (continueLoginDays != -1) {
			showDailyPlayComboDialog(continueLoginDays);
		}

		allPlayButton.setHadTowerInWareHouse(application.getTowers());
	}

	/**
	 * Starts a GCM registration only when the device has no registration id yet, and sets
	 * isNeedDestroy so onDestroy releases GCM's state. Any exception here ends the setup and is
	 * dropped by onCreate.
	 */
	private void registerGCM() {

		checkNotNull(getString(R.string.server_url), "SERVER_URL");
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		isNeedDestroy = false;
		if (regId.equals("")) {
			isNeedDestroy = true;
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
	}

	/**
	 * Throws NullPointerException with the error_config text naming the setting when reference is
	 * null; non-null values pass silently.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	/**
	 * Called when the circle map stops on an area; opens MainActivity for that area id and
	 * finishes this screen.
	 */
	@Override
	public void onMapStop(int areaId) {
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("areaId", areaId);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	@Override
	public void onViewClick(int type) {
		if (type == 0) {
			GameSoundPlay.playSound(this, 4);
			toSpeedBuiidGame();
		} else if (type == 1) {
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, MessageBoxActivity.class);
			startActivityForResult(intent, 100);
		} else if (type == 2) {
			GameSoundPlay.playSound(this, 4);
			// Until isFirstToWareHouse is set, the help is shown instead of the warehouse.
			if (!questopiaPref.getBoolean("isFirstToWareHouse")) {
				Util.showFirstToWareHouse(this, questopiaPref);
			} else {
				Intent intent = new Intent(this, WareHouseActivity.class);
				startActivity(intent);
			}

		} else if (type == 3) {
			GameSoundPlay.playSound(this, 4);
			mapTopAndBottomView.closeSettingButton();
			if (loginType == 0) {
				Util.publishFeedDialog(this);
			} else {
				loginToQuestopia(false);
			}

		} else if (type == 4) {
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, SettingPageActivity.class);
			startActivity(intent);
		} else if (type == 6) {
			GameSoundPlay.playSound(this, 4);
			mapTopAndBottomView.closeSettingButton();
			if (loginType == 0) {
				Util.publishFeedDialog(this);
			} else {
				loginToQuestopia(false);
			}

		} else if (type == 5) {
			Intent intent = new Intent(this, BrickShopActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Chooses the next step from the game status and the user status; with no game loaded nothing
	 * happens. Status 1 only shows a toast. Under status 2, user status 0 joins and user status 1
	 * answers. Under any other status, user status 2 opens the line screen once there are at least
	 * 3 answers, and user status 3 is told it has finished.
	 */
	private void toSpeedBuiidGame() {
		if (speedBuildGame != null) {
			int gameStatus = speedBuildGame.getStatus();

			if (gameStatus == 1) {
				Toast.makeText(this, getString(R.string.GB3105135), Toast.LENGTH_SHORT).show();
			} else if (gameStatus == 2) {
				int userStatus = speedBuildGame.getUserStatus();
				if (userStatus == 0) {
					// The first time, an explanatory dialog is shown instead, and its first button
					// performs the join itself.
					if (!questopiaPref
							.getBoolean("isFirstTapAllPlayJoin")) {
						showFirstTapAllPlayButton(
								"isFirstTapAllPlayJoin",
								getString(R.string.first_tap_all_play_join_title),
								getString(R.string.first_tap_all_play_join_body));
					} else {
						joinAllPlayGame();
					}
				} else if (userStatus == 1) {
					Intent intent = new Intent(this,
							AllPlayGameAnswerActivity.class);
					intent.putExtra("speedBuildGame", speedBuildGame);
					startActivity(intent);
				}
			} else {
				int userStatus = speedBuildGame.getUserStatus();
				if (userStatus == 2) {
					if (!questopiaPref
							.getBoolean("isFirstTapAllPlayMatch")) {
						showFirstTapAllPlayButton(
								"isFirstTapAllPlayMatch",
								getString(R.string.first_tap_all_play_match_title),
								getString(R.string.first_tap_all_play_match_body));
					} else {
						if (speedBuildGame.getAnswers().size() >= 3) {
							Intent intent = new Intent(this,
									AllPlayGameLineActivity.class);
							intent.putExtra("speedBuildGame",
									speedBuildGame);
							startActivity(intent);
						}
					}
				} else if (userStatus == 3) {
					Toast.makeText(this,
							getString(R.string.you_had_completed_the_game), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Runs JoinSpeedBuildGameTask on the shared executor with the user's token and a fixed locale,
	 * and reacts in the AfterSendData callbacks.
	 */
	private void joinAllPlayGame() {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
			return;
		}

		// A missing user makes user.getToken() throw NullPointerException here, which restarts the
		// app; other exceptions are dropped.
		try {
			GBExecutionPool.getExecutor().execute(
					new JoinSpeedBuildGameTask(this, user.getToken(), "en_US",
							new AfterSendData() {

								@Override
								public void afterSend(Award award) {
									// The coin count is read again after the task, so the top view
									// shows any coins granted.
									mapTopAndBottomView
											.setCoins(user.getCoin());

									// An award with coins or at least one decoration shows the
									// award dialog and stays on the map. Only an empty or missing
									// award marks the user as joined (status 1) and opens the
									// answer screen.
									if (award != null
											&& (award.getCoin() > 0 || (award
													.getDecorations() != null && !award
													.getDecorations().isEmpty()))) {
										new QuestopiaDialog(
												AreaMapActivity.this,
												new QuestopiaDialog.OnDialogInterface() {

													@Override
													public void dialogDissmiss() {

													}

													@Override
													public void clickButton1() {

													}

													@Override
													public void clickButton2() {

													}
												}).showAwardDialog(award);
									} else {
										// join all play game successfully
										speedBuildGame
												.setUserStatus(1);
										Intent intent = new Intent(
												AreaMapActivity.this,
												AllPlayGameAnswerActivity.class);
										intent.putExtra(
												"speedBuildGame",
												speedBuildGame);
										startActivity(intent);
									}
								}

								@Override
								public void sendError(String errorCode) {
									// This one error code is handled like a successful join: the
									// user is marked as joined and taken to the answer screen.
									// Other codes do nothing here.
									if (errorCode
											.equalsIgnoreCase("GB3105134")) {
										speedBuildGame
												.setUserStatus(1);
										Intent intent = new Intent(
												AreaMapActivity.this,
												AllPlayGameAnswerActivity.class);
										intent.putExtra(
												"speedBuildGame",
												speedBuildGame);
										startActivity(intent);
									}
								}
							}));
		} catch (Exception e) {
			if (e instanceof NullPointerException) {
				Util.restartApplication(this);
			}
		}
	}

	/**
	 * Shows a one-time explanation dialog, and dismissing it stores the given key as true, so
	 * toSpeedBuiidGame skips the dialog next time. The first button runs the step that was held
	 * back. Keys other than the two known ones are neither stored nor acted on.
	 */
	private void showFirstTapAllPlayButton(final String key, String title,
			String body) {
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {

			@Override
			public void dialogDissmiss() {
				if (key.equals("isFirstTapAllPlayJoin")) {
					questopiaPref.putBoolean(
							"isFirstTapAllPlayJoin", true);
				} else if (key
						.equals("isFirstTapAllPlayMatch")) {
					questopiaPref.putBoolean(
							"isFirstTapAllPlayMatch", true);
				}
			}

			@Override
			public void clickButton2() {

			}

			@Override
			public void clickButton1() {
				if (key.equals("isFirstTapAllPlayJoin")) {
					joinAllPlayGame();
				} else if (key
						.equals("isFirstTapAllPlayMatch")) {
					if (speedBuildGame.getAnswers().size() >= 3) {
						Intent intent = new Intent(AreaMapActivity.this,
								AllPlayGameLineActivity.class);
						intent.putExtra("speedBuildGame",
								speedBuildGame);
						startActivity(intent);
					}

				}

			}
		}).showMessageDialog(true, title, false, body, false, 0,
				getString(R.string.enter_button), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result, so a cancelled message box leaves no old queue. On RESULT_OK
		// the list must be non-empty, because its first element is shown at once.
		needHandleMessages = null;
		if (requestCode == 100
				&& resultCode == Activity.RESULT_OK) {
			needHandleMessages = (ArrayList<Message>) data
					.getSerializableExtra("needHandleMessage");
			showDialogByMessage(needHandleMessages.get(0));
		}
	}

	/**
	 * Shows one message in a single-button dialog; its dismiss listener then shows the next one,
	 * so a list of three messages produces three dialogs in order.
	 */
	private void showDialogByMessage(Message message) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		final int messageType = message.getType();

		dialog = new Dialog(this, R.style.dialog);

		View view = LayoutInflater.from(this).inflate(
				R.layout.show_message_dialog, null);
		dialog.setContentView(view);

		setViewTypface(dialog.findViewById(R.id.tvItemName),
				message.getRequestItemName());

		Button btnLeft = (Button) dialog.findViewById(R.id.btnLeft);
		Button btnMid = (Button) dialog.findViewById(R.id.btnMid);
		Button btnRight = (Button) dialog.findViewById(R.id.btnRight);
		dialog.findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);

		String buttonStr = getString(R.string.ok);

		// 4: request done
		if (messageType == 4) {
			// For a message of type 4, the requested item id is looked up in decorationInfos. Only
			// when a match is found does the dialog show the congrats title, the item image and
			// the prize text, with the button reading nice instead of ok.
			int itemType = message.getRequestItemId();
			DecorationInfo decorationInfo = null;

			for (DecorationInfo de : decorationInfos) {
				if (de.getId() == itemType) {
					decorationInfo = de;
					break;
				}
			}

			if (decorationInfo != null) {
				TextView tvItemName = (TextView) dialog
						.findViewById(R.id.tvTitle);
				tvItemName.setVisibility(View.VISIBLE);
				setViewTypface(tvItemName, getString(R.string.congrats));
				view.findViewById(R.id.reItem).setVisibility(View.VISIBLE);

				ImageView ivItem = (ImageView) dialog.findViewById(R.id.ivItem);
				Bitmap itemBmp = Util.getItemBitmapByItemName(this,
						decorationInfo.getName());
				ivItem.setImageBitmap(itemBmp);

				setViewTypface(dialog.findViewById(R.id.tvMessage),
						getString(R.string.decoration_as_prize));
				buttonStr = getString(R.string.nice);
			}
		}

		// Only the middle button is used; the left and right buttons are removed from the layout.
		btnMid.setVisibility(View.VISIBLE);
		btnLeft.setVisibility(View.GONE);
		btnRight.setVisibility(View.GONE);
		setViewTypface(btnMid, buttonStr);
		btnMid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GameSoundPlay.playSound(AreaMapActivity.this,
						4);
				dialog.dismiss();
			}

		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, whether from the button or otherwise, so each closed
				// dialog consumes its message before the next is shown.
				needHandleMessages.remove(0);
				if (!needHandleMessages.isEmpty()) {
					showDialogByMessage(needHandleMessages.get(0));
				}
			}
		});

		dialog.show();
	}

	/**
	 * Applies the shared font, brown colour and text; a Button qualifies as a TextView subclass,
	 * and any other view is left unchanged.
	 */
	private void setViewTypface(View v, String str) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTypeface(typeface);
			tv.setTextColor(resources.getColor(R.color.brown));
			tv.setText(str);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Music starts when isSoundOpen is true or unset. The waiting type is recomputed before
		// the countdown starts, so a tutorial shown later uses current towers.
		if (questopiaPref
				.getBooleanValueDefaultValueTrue("isSoundOpen")) {
			startMusic();
		}
		setGameWaitingType();
		startCountDownTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismissing the tutorial runs its dismiss listener, which may start the countdown again.
		// The timer is therefore stopped only after the dismiss, so no tutorial is scheduled while
		// paused.
		if (tutorialWindow != null && tutorialWindow.isShowing()) {
			tutorialWindow.dismiss();
		}

		stopCountTimer();
		stopMusic();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mapTopAndBottomView.destroyView();
		allPlayButton.destroyView();
		if (allPlayWinnerView != null) {
			allPlayWinnerView.destroyView();
		}

		// Guards against onCreate having returned early, when none of the receivers were
		// registered.
		if (finishSelfReceiver != null) {
			unregisterReceiver(getServerTimeBroadcastReceiver);
			unregisterReceiver(refreshReceiver);
			unregisterReceiver(finishSelfReceiver);
			unregisterReceiver(startOrStopMusicReceiver);
		}

		// GCM state is released only if this activity started a registration; errors are ignored.
		try {
			if (isNeedDestroy) {
				GCMRegistrar.onDestroy(this);
			}
		} catch (Exception e) {
		}

		stopCountTimer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back shows the leave dialog and is consumed, so it never finishes this screen directly;
		// other keys get the default handling.
		boolean rt = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Util.showLeaveQuestopiaDialog(this);
			rt = true;
			break;
		default:
			rt = super.onKeyDown(keyCode, event);
			break;
		}
		return rt;
	}

	/**
	 * Refreshes everything that depends on application data after a refresh broadcast or a full
	 * data reload: coins, area bitmaps, message count, game status and waiting type. user and
	 * application.getAreas() must be non-null here, since both are dereferenced unchecked.
	 */
	private void resetView() {
		mapTopAndBottomView.setCoins(user.getCoin());

		ArrayList<Area> areas = application.getAreas();
		int cityNum = areas.size();
		bitmaps = new Bitmap[cityNum];
		for (int i = 0; i < cityNum; i++) {
			Area area = areas.get(i);
			if (area.getIsOpen() == 1) {
				int drawableId = resources.getIdentifier("circle_city"
						+ area.getId(), "drawable", "com.dratavio.questopia");
				bitmaps[i] = ((BitmapDrawable) resources
						.getDrawable(drawableId)).getBitmap();
			} else {
				if (lockedCityBmp == null) {
					lockedCityBmp = ((BitmapDrawable) resources
							.getDrawable(R.drawable.locked_city))
							.getBitmap();
				}
				bitmaps[i] = lockedCityBmp;
			}
		}
		circleView.setBitmaps(bitmaps);

		messages = application.getMessages();
		if (messages != null) {
			allPlayButton.setMessageNum(messages.size());
		}

		allPlayButton.resetAllPlayGameStatus();

		speedBuildGame = application.getSpeedBuildGame();

		if (speedBuildGame != null) {
			int status = speedBuildGame.getStatus();

			if (status == 1) {
				User lastHighestUser = speedBuildGame.getLastHighestUser();
				if (lastHighestUser != null && lastHighestUser.getId() != null
						&& !lastHighestUser.getId().equals("")) {
					allPlayWinnerView.setLastHighestUser(lastHighestUser);
					allPlayWinnerView.setVisibility(View.VISIBLE);
					allPlayWinnerView.startAnimation();
				}
			} else {
				int userStatus = speedBuildGame.getUserStatus();

				if (userStatus == 2) {
					if (speedBuildGame.getAnswers().size() >= 3) {
						allPlayButton.setAllPlayStatus(status, userStatus);
					}
				} else {
					allPlayButton.setAllPlayStatus(status, userStatus);
				}
			}
		}

		allPlayButton.setHadTowerInWareHouse(application.getTowers());
		setGameWaitingType();
	}

	/**
	 * Cancels without clearing the field; cancelling a finished or already cancelled timer has no
	 * effect.
	 */
	private void stopCountTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * Once isTutorial1HadShow is set this does nothing. Otherwise any running timer is cancelled
	 * first, so only one 15-second countdown exists, and its finish shows tutorial 11. Ticks
	 * arrive every second but are unused.
	 */
	private void startCountDownTimer() {
		if (!questopiaPref.getBoolean("isTutorial1HadShow")) {
			stopCountTimer();
			countDownTimer = new CountDownTimer(DELAY_TIME, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					showTutorialWindow(11);
				}
			}.start();
		}
	}

	/**
	 * Called after all data is fetched again; refreshes the top and bottom bars, then the rest of
	 * the map.
	 */
	@Override
	protected void afterGetAllData() {
		mapTopAndBottomView.resetView();
		resetView();
	}

	@Override
	protected void initFacebookFriends() {

	}

	/**
	 * Starts from NO_GAMES_WAITING and -1 and skips deleted towers. The first non-deleted
	 * warehouse tower returns HAD_TOWER_IN_WAREHOUSE at once. Otherwise towers whose game has
	 * status 1 and operate 1 or 2 compete for the smallest area id. With such games in areas 4 and
	 * 2, the result is 2: the waiting type becomes HAD_GAME_WAITING_IN_CITY and city 2 glows.
	 */
	private void setGameWaitingType() {
		gameWaitingType = NO_GAMES_WAITING;
		tutorialAreaId = -1;
		ArrayList<Tower> towers = application.getTowers();
		if (towers == null || towers.isEmpty()) {
			return;
		}

		for (Tower tower : towers) {
			if (tower.getIsDelete() == 1) {
				continue;
			}

			if (tower.getIsWarehouse() == 1) {
				gameWaitingType = HAD_TOWER_IN_WAREHOUSE;
				return;
			} else {
				Game game = tower.getGame();
				int status = game.getStatus();
				if (status == 1) {
					int operator = game.getOperate();
					if (operator == 1
							|| operator == 2) {
						if (tutorialAreaId < 0) {
							tutorialAreaId = tower.getAreaId();
						} else {
							if (tutorialAreaId > tower.getAreaId()) {
								tutorialAreaId = tower.getAreaId();
							}
						}
					}
				}
			}
		}

		// Only a positive id counts, so a waiting game found only in area 0 leaves
		// NO_GAMES_WAITING and sets no glow.
		if (tutorialAreaId > 0) {
			gameWaitingType = HAD_GAME_WAITING_IN_CITY;
			circleView.setGlowCityNumber(tutorialAreaId);
		}

	}

	/**
	 * Releases any old player first, so repeated resumes or broadcasts do not leave two players
	 * running. The volume is 5% of the music stream index: an index of 10 gives 0.5 on both
	 * channels.
	 */
	private void startMusic() {
		stopMusic();
		mediaPlayer = MediaPlayer.create(this, R.raw.sfx116_questopia_main_loop_song);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float) audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volume = actualVolume * 0.05f;
		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.setLooping(true);
		// MediaPlayer.create() returns an already prepared player
		mediaPlayer.start();
	}

	/**
	 * Stops, releases and forgets the player, so a second call does nothing.
	 */
	private void stopMusic() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Every touch reaches this before any view handles it: a press pauses the idle countdown
		// and a release restarts it, so the tutorial appears only after 15 seconds without touch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			stopCountTimer();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			startCountDownTimer();
		}
		return super.dispatchTouchEvent(ev);
	}
}
