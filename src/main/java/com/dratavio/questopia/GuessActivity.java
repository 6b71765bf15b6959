/*
 * Runs a four-question round in which the player guesses how a peer answered, sequenced by a
 * main-thread Handler whose numbered messages chain the steps. After the notification fades,
 * fadeAnimEnd loads the paper frames and leads to showQuestion; once all four PaperViews report
 * hadShow, message 5 plays the opening animation. OnSelectOption then scores the tap, and messages
 * 0 to 3 reveal the correct option, crumple the rest, wait and advance. Each answered question is
 * appended to a JSON record by makeUpGuessText, and after the fourth question the record, answer
 * stats and earned coins go to CollectRewardPageActivity. Worker threads sleep and post messages
 * or step animation frames, and they share the volatile flag that stops the frame loop.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.Option;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.DeleteItemTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.ChooseQuestionPotraitView;
import com.dratavio.widgets.GuessQuestionView;
import com.dratavio.widgets.NotificationView;
import com.dratavio.widgets.PaperView;
import com.dratavio.widgets.ProgressView;
import com.dratavio.widgets.QuestionOnClickView;
import com.dratavio.widgets.QuestopiaDialog;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GuessActivity extends BaseActivity implements QuestionOnClickView, NotificationView.FadeAnimEnd, PaperView.OptionShowComplete {

	private GuessQuestionView questionView;
	private ChooseQuestionPotraitView chooseQuestionPotraitView;
	private QuestopiaApplication application;
	private User user;
	private ProgressView progressView;
	private NotificationView notificationView;
	private QuestopiaPref questopiaPref;
	private PaperView[] optionPaperViews;
	/**
	 * Index of the option flagged 1 in correctAnswerIds, recomputed on each selection; message 0
	 * highlights it when the guess is wrong.
	 */
	private int correctOption;
	private int selectedOption;
	/**
	 * Keeps the frame loop in animationStart running; the loop clears it on its last frame and
	 * onDestroy clears it to stop a running loop, so it is read across threads.
	 */
	private volatile boolean flag;
	/**
	 * Eleven frames in each set, loaded in fadeAnimEnd and shared by all four PaperViews.
	 */
	private Bitmap paperOpeningBitmaps[];
	private Bitmap paperBallBitmaps[];
	/**
	 * Per-option flags of the current question: 1 marks a correct option, 0 a wrong one.
	 */
	private int correctAnswerIds[];
	private int cheatOptions[];
	/**
	 * The player's guess for the current question, one entry per option, set only at the tapped
	 * index.
	 */
	private int peerAnswerIds[];
	private boolean isAnswerCorrect;
	private Random random;
	/**
	 * Pool of wrong-option indices that useChect draws from without repeats.
	 */
	private ArrayList<Integer> randomWrongAnswers;
	/**
	 * Options to crumple in the next type-1 animation; useChect and message 1 both clear it before
	 * filling it.
	 */
	private ArrayList<Integer> ballAnimaIndexs;
	public static final int SPEND_COIN_WHEN_CHEAT = 18;
	/**
	 * Coins spent on cheats during this activity, reported from onDestroy.
	 */
	private int totalCoastCoins = 0;
	private JSONObject guessTextObject;
	/**
	 * Per-question records indexed by questionId, wrapped under the Question key of
	 * guessTextObject at the end.
	 */
	private JSONArray questionArray;
	private Typeface typeface;
	/**
	 * Index of the shown question: -1 before the first, so the increment in showQuestion walks it
	 * through 0 to 3.
	 */
	private int questionId;
	private boolean isThisQuestionUseCheat;
	private int areaId;
	private int totalCoins;
	/**
	 * Counts hadShow callbacks for the current question; reaching 4 starts the opening animation.
	 */
	private int optionShowNum;
	private Game game;
	/**
	 * One entry per answered question, 1 for correct and 0 for wrong, appended to any list passed
	 * in by the caller.
	 */
	private ArrayList<Integer> answerStats;
	private ArrayList<Question> questions;
	private ProgressDialog progressDialog;
	/**
	 * Set only when OnClick stopped the timer, so resumeCountTimer restarts it once per stop.
	 */
	private boolean isCountTimerPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guess_activity);
		
		application = (QuestopiaApplication) this.getApplication();
		user = application.getCurrentUser();
		questopiaPref = new QuestopiaPref(this);
		totalCoins = 0;

		// The caller must supply game in the extras; the questions and the peer user used below
		// all come from it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			areaId = extras.getInt("areaId", 0);
			game = (Game) extras.getSerializable("game");
			
			if (extras.containsKey("answerStats")){
				answerStats = (ArrayList<Integer>) extras.getSerializable("answerStats");
			}
			
			if (extras.containsKey("totalCoins")){
				totalCoins = extras.getInt("totalCoins", 0);
			}
			// Stats passed in from an earlier activity are extended rather than replaced;
			// otherwise the list starts empty.
			if (answerStats == null){
				answerStats = new ArrayList<Integer>();
			}
			
			questions = game.getQuestion();
		}

		typeface = Typeface.createFromAsset(getAssets(), "fonts/Constantia.ttf");

		notificationView = (NotificationView) findViewById(R.id.notificationView);
		notificationView.setTypeface(typeface);
		notificationView.setFadeAnimEnd(this);
		notificationView.setText(getString(R.string.guess_friends_question,game.getPeerUser().getDisplayname()));
		
		progressView = (ProgressView) findViewById(R.id.progressView);

		questionView = (GuessQuestionView) findViewById(R.id.questionView);
		questionView.setCoins(user.getCoin());
		questionView.setTypeface(typeface);
		questionView.setInWhichActivity(1, game.getPeerUser().getDisplayname());
		questionView.setQuestionOnClickView(this);
		// Cheating stays disabled until the opening animation of the current question finishes.
		questionView.setCanTapCheat(false);

		optionPaperViews = new PaperView[4];
		optionPaperViews[0] = (PaperView) findViewById(R.id.optionA);
		optionPaperViews[1] = (PaperView) findViewById(R.id.optionB);
		optionPaperViews[2] = (PaperView) findViewById(R.id.optionC);
		optionPaperViews[3] = (PaperView) findViewById(R.id.optionD);
		for (PaperView paperView : optionPaperViews) {
			paperView.setTypeface(typeface);
			paperView.setQuestionOnClickView(this);
			paperView.setOptionShowComplete(this);
		}
		
		chooseQuestionPotraitView = (ChooseQuestionPotraitView) findViewById(R.id.chooseQuestionPotraitView);
		chooseQuestionPotraitView.setType(1, game.getPeerUser().getThirdPartyId(), game.getPeerUser().getId());
			
		guessTextObject = new JSONObject();
		questionArray = new JSONArray();
		questionId = -1;
		random = new Random();
		randomWrongAnswers = new ArrayList<Integer>();
		cheatOptions = new int[2];
		ballAnimaIndexs = new ArrayList<Integer>();
		
		Util.downloadOptionPcitures(this, questions);
	}

	@Override
	public void fadeAnimEnd() {
		// Runs once the intro notification fades: it resolves the drawables named
		// question_opening_animation_0 to 10 and paper_ball_animation_0 to 10, gives both frame
		// sets to every paper, then posts message 4, which leads to the first question.
		Resources res = getResources();
		paperBallBitmaps = new Bitmap[11];
		paperOpeningBitmaps = new Bitmap[11];
		for (int i = 0; i < 11; i++) {
			String drawableString = "question_opening_animation_" + i;
			int id = res.getIdentifier(drawableString, "drawable", "com.dratavio.questopia");
			BitmapDrawable tempDrawable = (BitmapDrawable) res.getDrawable(id);
			paperOpeningBitmaps[i] = tempDrawable.getBitmap();

			drawableString = "paper_ball_animation_" + i;
			id = res.getIdentifier(drawableString, "drawable", "com.dratavio.questopia");
			tempDrawable = (BitmapDrawable) res.getDrawable(id);
			paperBallBitmaps[i] = tempDrawable.getBitmap();
		}

		for (PaperView paperView : optionPaperViews) {
			paperView.setPaperBitmaps(paperOpeningBitmaps, paperBallBitmaps);
		}

		handler.sendEmptyMessage(4);

	}

	@Override
	public void OnClick(int type) {
		if(type == 1) {
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(GuessActivity.this, BrickShopActivity.class);
			this.startActivity(intent);
		} else if(type == 2) {
			GameSoundPlay.playSound(this, 4);
			
			// The countdown pauses while the cheat choice is pending; it resumes once the choice
			// is settled.
			questionView.stopCountTimer();
			isCountTimerPaused = true;
			if (!questopiaPref.getBoolean("isFirstUseCheat")){
				
				new QuestopiaDialog(GuessActivity.this, new QuestopiaDialog.OnDialogInterface() {
					@Override
					public void clickButton1() {
						resumeCountTimer();
					}
					
					@Override
					public void clickButton2() {
						useChect();
					}

					@Override
					public void dialogDissmiss() {
						// Setting the preference when the dialog closes means the confirmation is
						// not shown again.
						questopiaPref.putBoolean("isFirstUseCheat", true);
						resumeCountTimer();
					}
				}).showMessageDialog(true, getString(R.string.cheat_title), true, getString(R.string.cheat_message,String.valueOf(SPEND_COIN_WHEN_CHEAT)), 
						false,	R.drawable.cheat, getString(R.string.cancel), getString(R.string.cheat));
			} else {
				useChect();
			}
		}
	}
	
	// Spends coins to crumple two random wrong options
	private void useChect(){
		// Example: 30 coins leave 12 and add 18 to totalCoastCoins; with 17 coins nothing is spent
		// and the shortage dialog appears.
		if (user.getCoin() >= SPEND_COIN_WHEN_CHEAT) {
			int coins = user.getCoin() - SPEND_COIN_WHEN_CHEAT;
			totalCoastCoins += SPEND_COIN_WHEN_CHEAT;
			user.setCoin(coins);
			questionView.setCoins(coins);
			questionView.setCanTapCheat(false);
			
			randomWrongAnswers.clear();
			int answerLength = correctAnswerIds.length;
			for (int i=0; i<answerLength; i++) {
				if (correctAnswerIds[i] == 0) {
					randomWrongAnswers.add(i);
				}
			}
			
			ballAnimaIndexs.clear();
			// Each pick is removed from the pool, so the two crumpled options differ; with answers
			// {0,1,0,0} the pool is {0,2,3} and two of those are taken.
			for (int i=0; i<2; i++) {
				int wrongAnswerIdx = random.nextInt(randomWrongAnswers.size());
				cheatOptions[i] = randomWrongAnswers.get(wrongAnswerIdx);
				ballAnimaIndexs.add(cheatOptions[i]);
				optionPaperViews[cheatOptions[i]].setSelectedOption(false);
				randomWrongAnswers.remove(wrongAnswerIdx);
			}
			isThisQuestionUseCheat = true;
			// Passing isTapCheat as true keeps this crumple from advancing to the next question.
			animationStart(1, ballAnimaIndexs, true);
			
			GameSoundPlay.playSound(this, 17);
		} else {
			Util.showNotEnoughCoinsDialog(GuessActivity.this);
		}
		// Runs on both paths, so the timer paused in OnClick restarts even when coins are short.
		resumeCountTimer();
	}
	
	private void resumeCountTimer() {
		if (isCountTimerPaused) {
			isCountTimerPaused = false;
			questionView.startCountDownTimer();
		}
	}
	
	/**
	 * Reports the accumulated cheat spend through a DeleteItemTask on the shared executor; offline
	 * it only shows a toast, and a NullPointerException while building the task restarts the app.
	 */
	private void cheatReminderToServer() {		
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			try {
				DeleteItemTask cheatReminderTask = new DeleteItemTask(this, user.getToken(), "en_US", 3, totalCoastCoins, false, null);
				GBExecutionPool.getExecutor().execute(cheatReminderTask);
			} catch (Exception e) {
				if (e instanceof NullPointerException) {
					Util.restartApplication(GuessActivity.this);
				}
			}
		}
	}

	@Override
	public void OnSelectOption(int selectedKey, int isSelected) {
		// questionId values 0 to 3 give 25, 50, 75 and 100.
		progressView.setTotalProgress(25*(questionId+1));

		questionView.setCanTapCheat(false);

		peerAnswerIds[selectedKey] = isSelected;
		selectedOption = selectedKey;
		for (PaperView paperView : optionPaperViews) {
			paperView.setSelectedOption(false);
		}
		
		int answerLength = correctAnswerIds.length;
		correctOption = 0;
		isAnswerCorrect = false;
		
		// Finds the first option flagged correct that the player also picked; if none matches,
		// correctOption ends as the last option flagged 1. Example: with answers {0,0,1,0},
		// tapping 2 is correct, while tapping 1 is wrong and leaves correctOption at 2.
		for (int i = 0; i < answerLength; i++) {
			if (correctAnswerIds[i] == 1) {
				correctOption = i;
				if (correctAnswerIds[i] == peerAnswerIds[i]) {
					isAnswerCorrect = true;
					break;
				}
			}
		}

		if (isAnswerCorrect) {
			GameSoundPlay.playSound(this, 7);
			answerStats.add(1);
			// Only a positive question score is added to totalCoins.
			int coin = questions.get(questionId).getScore();
			if (coin > 0){
				totalCoins = totalCoins + coin;
			}
		} else {
			answerStats.add(0);
			GameSoundPlay.playSound(this, 8);
		}
		
		optionPaperViews[selectedKey].setAnswerBackground(isAnswerCorrect, 1);
		
		// A wrong guess posts message 0 after 500 ms to reveal the correct option, then message 1
		// after another 500 ms; a correct guess posts only message 1, after 500 ms.
		GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!isAnswerCorrect) {
						Thread.sleep(500);
						handler.sendEmptyMessage(0);
					}
					Thread.sleep(500);
					handler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Back is consumed, so the round cannot be left mid-question.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cheat spending is reported once, when the activity ends.
		if (totalCoastCoins > 0){
			cheatReminderToServer();
		}

		// Stops any running frame loop before the views are torn down.
		flag = false;
		questionView.destroyView();
		progressView.destroyView();
	}

	// type 0: open all papers, type 1: crumple the given papers into balls
	private void animationStart(final int type, final ArrayList<Integer> ballAnimaIndexs, final boolean isTapCheat) {
		// Closes the loading dialog opened by showQuestion, since the opening animation starts
		// only after all options report shown.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		flag = true;
		// Frame loop: every 30 ms it advances the frame counters until the last frame, then clears
		// flag, which ends the thread; both types run 11 frames.
		GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				int range = 0;
				int q = 0;
				int n = 0;

				if (type == 0) {
					range = 11;
				} else if (type == 1) {
					range = 11;
				}

				while (flag) {
					if (type == 0) {
						if (q < range) {
							optionPaperViews[0].setPaperBitmapNum(0, q);
							optionPaperViews[3].setPaperBitmapNum(0, q);
							q++;
						}
						// The middle papers start once q reaches 5 (range / 2 with integer
						// division), so they overlap the second half of the outer papers' frames.
						if (q >= range / 2 && n < range) {
							optionPaperViews[1].setPaperBitmapNum(0, n);
							optionPaperViews[2].setPaperBitmapNum(0, n);
							n++;
							if (n >= range) {
								flag = false;

								// Input is enabled only after the last frame, so taps and cheats
								// cannot arrive mid-opening.
								questionView.setCanTapCheat(true);
								for (PaperView paperView : optionPaperViews) {
									paperView.setPaperCanTap(true);
								}
							}
						}
					} else if (type == 1) {
						for (Integer idx : ballAnimaIndexs) {
							optionPaperViews[idx].setShowOption(false);
							optionPaperViews[idx].setPaperCanTap(false);
							optionPaperViews[idx].setPaperBitmapNum(1, q);
						}

						q++;
						if (q >= range) {
							flag = false;
							// After a cheat the crumple ends here; otherwise message 2 schedules
							// the next question.
							if(!isTapCheat){
								handler.sendEmptyMessage(2);
							}
						}
					} 

					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}));
	}

	/**
	 * Sequences each question on the main thread: 0 reveals the correct option, 1 crumples
	 * leftovers, 2 waits 1 s, 3 shows the next question, 4 starts the first question and 5 opens
	 * the papers.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				optionPaperViews[correctOption].setAnswerBackground(true, 1);
				break;
			case 1:
				ballAnimaIndexs.clear();
				// With a cheat and a wrong guess, the selected option, the correct option and the
				// two cheated options cover all four, leaving nothing to crumple, so it goes
				// straight to message 2.
				if (!isThisQuestionUseCheat || isAnswerCorrect) {
					for (int i = 0; i < 4; i++) {
						if (i != selectedOption && i != correctOption) {
							// Example: with option 2 selected, 0 correct and no cheat, 1 and 3 are
							// crumpled; if a cheat removed 1 and 3 and the guess was right, the
							// list is empty, yet the 11-frame animation still runs before message
							// 2.
							if (!isThisQuestionUseCheat || (i != cheatOptions[0] && i != cheatOptions[1])) {
								ballAnimaIndexs.add(i);
							}
						}
					}

					animationStart(1, ballAnimaIndexs, false);
					GameSoundPlay.playSound(GuessActivity.this, 17);
				} else {
					handler.sendEmptyMessage(2);
				}
				break;
			case 2:
				GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(3);
					}
				}));
				break;
			case 3:
				showQuestion();
				break;
			case 4:
				handler.sendEmptyMessage(3);
				break;
			case 5:
				animationStart(0, null, false);
				GameSoundPlay.playSound(GuessActivity.this, 18);
				break;
			}
		};
	};

	private void showQuestion() {
		optionShowNum = 0;

		// Below 3 another question remains; the previous one is recorded first because
		// makeUpGuessText stores at the current questionId.
		if (questionId < 3) {
			isThisQuestionUseCheat = false;
			if (questionId >= 0){
				makeUpGuessText(questions.get(questionId), peerAnswerIds);
			}
			questionId++;
			Question question = questions.get(questionId);
			correctAnswerIds = question.getAnswerId();
			// A fresh array, so options that are not tapped stay 0 in the record.
			peerAnswerIds = new int[4];

			Option[] options = question.getOptions();
			for (int i = 0; i < 4; i++) {
				optionPaperViews[i].resetOption(options[i].getImgUrl(), options[i].getContent());
				optionPaperViews[i].setSelectedOption(true);
				optionPaperViews[i].setVisibility(View.VISIBLE);
			}
			
			questionView.setText(question.getContent());
			
			// optionShowNum was just reset to 0, so the loading dialog is shown for every question
			// and later dismissed by animationStart.
			if (optionShowNum < 4){
				progressDialog = ProgressDialog.show(this, null, null);
				progressDialog.setCancelable(true);
				ProgressBar progressBar = new ProgressBar(this);
				progressDialog.setContentView(progressBar);
			}
		} else {
			// After the fourth question (questionId 3), the last guess is recorded and the full
			// record is passed on.
			makeUpGuessText(questions.get(questionId), peerAnswerIds);
			
			try {
				guessTextObject.put("Question", questionArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Delays the hand-off by 500 ms on a plain thread; the bundle carries the accumulated
			// stats and coins forward.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(GuessActivity.this, CollectRewardPageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("areaId", areaId);
					bundle.putString("guessText", guessTextObject.toString());
					bundle.putSerializable("game", game);
					bundle.putSerializable("answerStats", answerStats);
					bundle.putInt("totalCoins", totalCoins);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			}).start();
			
		}
	};
	
	/**
	 * Serialises the question, its options, the correct flags and the player's flags into one JSON
	 * object at index questionId of questionArray, so it must run before questionId advances.
	 */
	private void makeUpGuessText(Question question, int[] peerAnswerIds){
		JSONObject questionObj = new JSONObject();
		try {
			questionObj.put("content", question.getContent());
			questionObj.put("imgUrl", question.getImgUrl());
			questionObj.put("score", question.getScore());
			questionObj.put("content", question.getContent());

			Option option[] = question.getOptions();
			int optionLength = option.length;

			JSONObject optionObj;
			JSONArray optionsArray = new JSONArray();
			for (int f = 0; f < optionLength; f++) {
				optionObj = new JSONObject();
				Option options = option[f];
				optionObj.put("id", options.getId());
				optionObj.put("content", options.getContent());
				optionObj.put("imgUrl", options.getImgUrl());
				optionsArray.put(f, optionObj);
			}
			questionObj.put("options", optionsArray);

			int[] answerIdsArray = question.getAnswerId();
			int answerLength = answerIdsArray.length;
			JSONArray answerArray = new JSONArray();
			for (int a = 0; a < answerLength; a++) {
				answerArray.put(a, answerIdsArray[a]);
			}
			questionObj.put("answerId", answerArray);

			answerLength = peerAnswerIds.length;
			answerArray = new JSONArray();
			for (int a = 0; a < answerLength; a++) {
				answerArray.put(a, peerAnswerIds[a]);
			}
			questionObj.put("peerAnswerIds", answerArray);

			questionArray.put(questionId, questionObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hadShow() {
		// Each PaperView calls this when its option has shown; the fourth call for a question
		// posts message 5, which starts the opening animation.
		optionShowNum ++;
		if (optionShowNum == 4){
			handler.sendEmptyMessage(5);
		}
	}
}
