/*
 * Runs the reward screen shown after a game round. It reads the game, answer stats and reward
 * coins from the launching Intent and drives three animated views. It lets the player hear the
 * peer's guess voice, record a spoken reply and send it. The views call animationControl in steps:
 * 1 starts the reward animation, 2 gives the coin animation its start and end points, and 3 posts
 * to the handler, which reveals the voice or continue controls and a tutorial popup. The coin
 * animation reports running totals through addCoins. Sending runs SendGuessTask, deletes both
 * voice files and then leaves through toSelectQuestionActivity.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.DownLoadTask;
import com.dratavio.questopia.task.SendGuessTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.CollectRewardAnimation;
import com.dratavio.widgets.CollectRewardCoinAnimation;
import com.dratavio.widgets.CollectRewardView;
import com.dratavio.widgets.OnAnimationControl;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.RecorderWindow;
import com.dratavio.widgets.TutorialView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CollectRewardPageActivity extends BaseActivity implements
		OnViewClick, CollectRewardCoinAnimation.OnAddCoins, OnAnimationControl {

	private CollectRewardView collectRewardView;
	private CollectRewardAnimation collectRewardAnimation;
	private CollectRewardCoinAnimation coinAnimation;
	private QuestopiaApplication app;
	private User user;
	// 奖励的收集的总硬币数
	private int totalCoins;
	private int gameId;
	private String peerUserVoiceLocalPath;
	/**
	 * Full download URL for the peer voice; it is built only when no cached copy exists.
	 */
	private String peerUserGuessVoice;
	private boolean isHadVoiceToListen;
	/**
	 * Path of the player's own recording. Each new recording gets a fresh .amr path, and sending
	 * nulls it when the file is gone.
	 */
	private String audioFilePath;
	/**
	 * Gates peer-voice playback: false while the peer voice plays, true again on completion or
	 * when replaying the own recording stops it.
	 */
	private boolean isSoundCanPlay;
	private MediaPlayer mediaPlayer;
	private RecorderWindow recorderWindow;
	/**
	 * Highest cumulative coin count reported by addCoins so far; onStart subtracts it to rebuild
	 * the base balance.
	 */
	private int tempCoins;
	/**
	 * Balance before this reward is added; both addCoins and toSelectQuestionActivity add to it.
	 */
	private int currentCoins;
	private int areaId;
	private String guessText;
	private Game game;
	private PopupWindow tutorialWindow;
	private TutorialView tutorialView;
	private QuestopiaPref questopiaPref;
	/**
	 * Set once the type 3 tutorial is dismissed, so it is not shown again on this screen.
	 */
	private boolean mIsHadShowTutorial;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// When a peer voice exists, the record tutorial (type 3) waits until that voice
			// finishes playing in onCompletion; without a voice it appears right away.
			if (isHadVoiceToListen) {
				//有语音可以播放
				collectRewardView.setHadVoiceToListen(isHadVoiceToListen);
				showTutorialWindow(5);
			} else {
				//没有语音可供播放
				collectRewardView.setContinueButtonShow(true);
				if (!mIsHadShowTutorial) {
					showTutorialWindow(3);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_reward_page_activity);
		app = (QuestopiaApplication) getApplication();
		user = app.getCurrentUser();
		questopiaPref = new QuestopiaPref(this);
		mIsHadShowTutorial = false;
		// init expects extras with a serializable "game"; a missing bundle or game throws.
		init();
	}

	private void init() {
		collectRewardView = (CollectRewardView) findViewById(R.id.collectRewardView);
		collectRewardView.setOnAnimationControl(this);
		Bundle bundle = getIntent().getExtras();
		areaId = bundle.getInt("areaId", 0);
		guessText = bundle.getString("guessText");
		game = (Game) bundle.getSerializable("game");
		gameId = game.getId();
		@SuppressWarnings("unchecked")
		ArrayList<Integer> answerStats = (ArrayList<Integer>) bundle
				.getSerializable("answerStats");
		totalCoins = bundle.getInt("totalCoins", 0);
		collectRewardAnimation = (CollectRewardAnimation) findViewById(R.id.collectRewardAnimation);
		collectRewardAnimation.setOnAnimationControl(this);
		collectRewardAnimation.setAnswerStats(answerStats);
		collectRewardAnimation.setUserPortrait(game.getPeerUser());
		collectRewardView.setAnswerStats(answerStats);
		// Without a logged-in user, currentCoins stays 0 and the displayed balance starts at zero.
		if(user != null){
			currentCoins = user.getCoin();
		}
		collectRewardView.setCoins(currentCoins);
		collectRewardView.setOnViewClick(this);
		String guessVoiceServiceName = game.getGuessVoice();
		isHadVoiceToListen = false;
		// The peer voice is cached as a dot-prefixed file, e.g. server name "v1" maps to
		// DOWNLOAD_SAVE_PATH + "/.v1".
		if (guessVoiceServiceName != null
				&& !guessVoiceServiceName.equals("")) {
			peerUserVoiceLocalPath = QuestopiaConstants.DOWNLOAD_SAVE_PATH
					+ "/." + guessVoiceServiceName;
			File peerUserVoiceLocalFile = new File(peerUserVoiceLocalPath);
			if (!peerUserVoiceLocalFile.exists()) {
				String url = app.getUrlMessage();
				// Falls back to the server_url resource when the application holds no URL or only
				// blanks.
				if (url == null || url.trim().equals("")) {
					url = getString(R.string.server_url);
				}
				peerUserGuessVoice = url
						+ getString(R.string.url_download_guessvoice)
						+ guessVoiceServiceName;
				GBExecutionPool.getExecutor().execute(
						new DownLoadTask(CollectRewardPageActivity.this,
								1,
								peerUserGuessVoice, guessVoiceServiceName));
			}
			// Marked playable even while the download may still be running; playback later does
			// nothing if the file does not exist yet.
			isHadVoiceToListen = true;
			isSoundCanPlay = true;
		}
		coinAnimation = (CollectRewardCoinAnimation) findViewById(R.id.collectRewardCoinAnimation);
		// A positive reward plays sound 11. Otherwise sound 10 plays now and sound 9 one second
		// later, on the daemon Timer's own thread.
		if(totalCoins > 0){
			GameSoundPlay.playSound(this, 11);
		}else {
			GameSoundPlay.playSound(this, 10);
			Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					GameSoundPlay.playSound(CollectRewardPageActivity.this, 9);
					
				}
			};
			timer.schedule(task, 1000);
		}
		coinAnimation.setTotalCoins(totalCoins);
		coinAnimation.setOnAddCoins(this);
		coinAnimation.setOnAnimationControl(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// addCoins writes the running total into user, so the base is the user's balance minus
		// coins already counted; e.g. balance 130 after 30 counted gives 100. This also picks up
		// balance changes made in BrickShopActivity.
		if(user != null){
			currentCoins = user.getCoin() - tempCoins;
			collectRewardView.setCoins(user.getCoin());
		}
	}

	@Override
	public void onViewClick(int index) {
		// Send. A recording path whose file has vanished is nulled so the task is given no audio
		// file.
		if (index == 4) {// 发送的处理
			GameSoundPlay.playSound(this, 4);
			if (audioFilePath != null && !audioFilePath.equals("")) {
				File file = new File(audioFilePath);
				if (!file.exists()) {
					audioFilePath = null;
				}
			}
			if (!Utils.isConnect(this)) {
				Toast.makeText(this, getString(R.string.no_network_info),
						Toast.LENGTH_SHORT).show();
			} else {
				// A NullPointerException here, such as from a null user, restarts the application;
				// other exceptions are ignored.
				try {
					SendGuessTask sendGuessTask = new SendGuessTask(
							CollectRewardPageActivity.this, user.getToken(),
							"en_US", totalCoins, guessText, gameId,
							audioFilePath, "audio/mpeg",
							1,
							new AfterSendData() {

								@Override
								public void sendError(String code) {

								}

								@Override
								public void afterSend(Award award) {
									// After the server replies, the cached peer voice and the own
									// recording are both deleted.
									if (peerUserVoiceLocalPath != null) {
										File file = new File(
												peerUserVoiceLocalPath);
										if (file.exists()) {
											file.delete();
										}
									}
									if (audioFilePath != null
											&& !audioFilePath.equals("")) {
										File file = new File(audioFilePath);
										if (file.exists()) {
											file.delete();
										}
									}
									// The award dialog appears only for a non-null award with
									// coins or non-empty decorations; navigation then waits for
									// the dialog to be dismissed.
									if (award != null
											&& (award.getCoin() > 0 || (award
													.getDecorations() != null && !award
													.getDecorations()
													.isEmpty()))) {
										new QuestopiaDialog(
												CollectRewardPageActivity.this,
												new QuestopiaDialog.OnDialogInterface() {

													@Override
													public void clickButton1() {

													}

													@Override
													public void clickButton2() {

													}

													@Override
													public void dialogDissmiss() {
														toSelectQuestionActivity();
													}
												}).showAwardDialog(award);
									} else {
										toSelectQuestionActivity();
									}
								}
							});
					GBExecutionPool.getExecutor().execute(sendGuessTask);
				} catch (Exception e) {
					if (e instanceof NullPointerException) {
						Util.restartApplication(this);
					}
				}
			}
		} else if (index == 0) {
			// 播放朋友的语音
			if (isHadVoiceToListen && isSoundCanPlay) {
				GameSoundPlay.playSound(this, 4);
				File file = new File(peerUserVoiceLocalPath);
				if (peerUserVoiceLocalPath == null
						|| peerUserVoiceLocalPath.equals("") || !file.exists()) {
				} else {
					// Any player still running, such as a replay of the own recording, is stopped
					// first and its replay state marked complete.
					if (mediaPlayer != null) {
						collectRewardView.setPlayBackVoiceListenComplete(true);
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					mediaPlayer = new MediaPlayer();
					try {
						mediaPlayer.setDataSource(peerUserVoiceLocalPath);
						mediaPlayer.prepare();
						mediaPlayer.start();
						// Cleared only after start succeeds. If any step threw, isSoundCanPlay is
						// still true below, so the player is released and only the continue button
						// is shown.
						isSoundCanPlay = false;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (isSoundCanPlay) {
						mediaPlayer.release();
						mediaPlayer = null;
						collectRewardView.setContinueButtonShow(true);
						return;
					}
					collectRewardView.voiceStartListen();
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// Re-enabling isSoundCanPlay lets the peer voice be replayed,
									// and the first finish triggers the record tutorial.
									collectRewardView.setVoiceListenComplete();
									isSoundCanPlay = true;
									if (mediaPlayer != null) {
										mediaPlayer.release();
										mediaPlayer = null;
									}
									if (!mIsHadShowTutorial) {
										showTutorialWindow(3);
									}
								}
							});
					collectRewardView.setContinueButtonShow(true);
				}
			}
		} else if (index == 2) {
			// 当按住说话的时候
			GameSoundPlay.playSound(this, 4);
			// Press-to-record: the window records to a new file until finger-up (index 3) or until
			// the maximum time is reached.
			collectRewardView.setOnRecording(true);
			recorderWindow = new RecorderWindow(this);
			recorderWindow
					.setOnRecordControl(new RecorderWindow.OnRecordControl() {

						@Override
						public void recordTimeReachMax() {
							// Same finish steps as finger-up, plus a toast; dismissing the window
							// here makes the later finger-up skip its own finish.
							collectRewardView.setShowToast(false);
							collectRewardView.setOnRecording(false);
							if (recorderWindow != null) {
								recorderWindow.dismiss();
								File file = new File(audioFilePath);
								if (file.exists()) {
									collectRewardView
											.setPlayBackVoiceListenComplete(false);
									collectRewardView.setHadTalkingVoice(true);
								}else {
									collectRewardView.setHadTalkingVoice(false);
								}
							}
							Toast.makeText(
									CollectRewardPageActivity.this,
									getString(R.string.replaceing_the_previous_recording),
									Toast.LENGTH_SHORT).show();
						}
					});
			recorderWindow.showAtLocation(collectRewardView, Gravity.CENTER, 0,
					0);
			// Only one recording is kept: the previous file is deleted, and the replace toast is
			// flagged if the view held an earlier recording.
			if (audioFilePath != null && !audioFilePath.trim().equals("")) {
				File file = new File(audioFilePath);
				file.delete();
				audioFilePath = "";
				if(collectRewardView.isHadTalkingVoice()){
					collectRewardView.setShowToast(true);
				}
			}
			audioFilePath = Util.getStorePath() + "/" + Util.getUUID() + ".amr";
			recorderWindow.startRecode(audioFilePath);
		} else if (index == 3) {
			// 当手指抬起来的时候
			collectRewardView.setShowToast(false);
			collectRewardView.setOnRecording(false);
			// Acts only while the recorder is still showing, so after a max-time stop the lift
			// does nothing more.
			if (recorderWindow != null && recorderWindow.isShowing()) {
				recorderWindow.dismiss();
				File file = new File(audioFilePath);
				if (file.exists()) {
					collectRewardView.setPlayBackVoiceListenComplete(false);
					collectRewardView.setHadTalkingVoice(true);
				}else {
					collectRewardView.setHadTalkingVoice(false);
				}
			}
		} else if (index == 5) {
			// Coins spent in the shop are picked up by onStart on return.
			Intent intent = new Intent(this, BrickShopActivity.class);
			startActivity(intent);
		} else if (index == 6) {
			//回播刚才录制的语音
			if(collectRewardView.isHadTalkingVoice()){
				GameSoundPlay.playSound(this, 4);
				File file = new File(audioFilePath);
				if (audioFilePath == null
						|| audioFilePath.equals("") || !file.exists()) {
				} else {
					if (mediaPlayer != null) {
						collectRewardView.setVoiceListenComplete();
						isSoundCanPlay = true;
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					mediaPlayer = new MediaPlayer();
					try {
						mediaPlayer.setDataSource(audioFilePath);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					collectRewardView.playBackvoiceStartListen();
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									collectRewardView.setPlayBackVoiceListenComplete(true);
									if (mediaPlayer != null) {
										mediaPlayer.release();
										mediaPlayer = null;
									}
								}
							});
					collectRewardView.setContinueButtonShow(true);
				}
			}
		}

	}

	/**
	 * The final balance is currentCoins + totalCoins, however far the coin animation got, e.g. 100
	 * + 30 = 130. The reward is also added to coinEarned of the first tower whose game id matches.
	 */
	private void toSelectQuestionActivity() {
		user.setCoin(currentCoins + totalCoins);
		ArrayList<Tower> tempTowerList = app.getTowers();
		for (Tower tower : tempTowerList) {
			Game tempGame = tower.getGame();
			if (tempGame.getId() == gameId) {
				tempGame.setCoinEarned(tempGame.getCoinEarned() + totalCoins);
				break;
			}
		}
		Intent intent = new Intent(
				CollectRewardPageActivity.this,
				SelectQuestionsActivity.class);
		intent.putExtra("areaId", areaId);
		intent.putExtra("gameId", gameId);
		startActivity(intent);
		// Finishing removes this screen, so it cannot be returned to after the guess is sent.
		finish();
	}

	// 显示提示语的popupWindow
	// type 5 表示当前有朋友的语音可以收听
	// type 3 表示录制语音的提示
	@SuppressWarnings("deprecation")
	private void showTutorialWindow(final int type) {
		// Only one tutorial popup exists at a time; dismissing the old one fires its own dismiss
		// listener for its own type.
		if (tutorialWindow != null && tutorialWindow.isShowing()) {
			tutorialWindow.dismiss();
		}
		tutorialView = new TutorialView(this);
		tutorialView
				.setTutorialType(
						type,
						Typeface.createFromAsset(getAssets(),
								"fonts/Constantia.ttf"));
		if (type == 5) {
			// Type 5 text names the peer by display name.
			tutorialView.setTutorialText(getString(R.string.first_get_voice,
					game.getPeerUser().getDisplayname()));
		}
		tutorialWindow = new PopupWindow(tutorialView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		tutorialWindow.setBackgroundDrawable(new ColorDrawable());
		tutorialWindow.setFocusable(true);
		tutorialWindow.setOutsideTouchable(true);
		tutorialWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		tutorialWindow.update();
		tutorialView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// 触摸提示视图时关闭popupWindow
				tutorialWindow.dismiss();
				// Returns false, so the touch is not consumed after it dismisses the popup.
				return false;
			}
		});
		tutorialView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handle = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (tutorialWindow != null) {
						tutorialWindow.dismiss();
					}
					handle = true;
				}
				return handle;
			}
		});
		// Every dismissal, by touch, back key or onDestroy, stores the matching preference flag
		// for that type.
		tutorialWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				//修改共享参数中的状态
				if(type == 5){
					questopiaPref.putBoolean("isFirstGetVoice", true);
				}else if (type == 3) {
					questopiaPref.putBoolean("isFirstRecord", true);
					mIsHadShowTutorial = true;
				}
			}
		});
		// windowPopup显示的位置应该是相对于 父view的Gravity参数指定位置偏移 x, y 指定的距离
		tutorialWindow.showAtLocation(collectRewardView, Gravity.TOP | Gravity.LEFT,
				0, 0);
	}

	@Override
	public void addCoins(int coins) {
		// coins is the cumulative count from the coin animation. Sound 1 plays for each rise below
		// totalCoins and sound 2 when the count reaches it, e.g. base 100 and coins 10 shows 110.
		if (coins > tempCoins) {
			tempCoins = coins;
			if(coins < totalCoins){
				GameSoundPlay.playSound(this, 1);
			}else {
				GameSoundPlay.playSound(this, 2);
			}
		}
		int newCoins = currentCoins + coins;
		collectRewardView.setCoins(newCoins);
		if ((user != null)) {
			user.setCoin(newCoins);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle;
		switch (keyCode) {
		// Back is consumed, so the screen can only be left by sending the guess.
		case KeyEvent.KEYCODE_BACK:
			handle = true;
			break;
		default:
			handle = super.onKeyDown(keyCode, event);
			break;
		}
		return handle;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing the player and dismissing the popup keeps neither running past the activity.
		collectRewardAnimation.destroyView();
		collectRewardView.destroyView();
		coinAnimation.destroyView();
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(tutorialWindow != null && tutorialWindow.isShowing()){
			tutorialWindow.dismiss();
		}
	}

	@Override
	public void animationControl(int animationIndex) {
		if (animationIndex == 1) {
			collectRewardAnimation.startAnimation();
		} else if (animationIndex == 2) {
			// The coin animation needs both views laid out, so its points are set only when the
			// view signals step 2.
			coinAnimation.setAnimStartAndEndPoints(
					collectRewardAnimation.getCoinAnimStartPoint(),
					collectRewardView.getCoinAnimEndPoint());
		} else if (animationIndex == 3) {
			// The handler ignores the message code, so 0 only triggers it.
			handler.sendEmptyMessage(0);
		}
	}
}
