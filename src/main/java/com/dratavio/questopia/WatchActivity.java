/*
 * Plays back a friend's answers to the first four questions of a game, one question at a time,
 * then passes the results to the next screen. The questions come from the game's JSON guess text,
 * parsed in onCreate. Each question then moves through a chain of widget callbacks and Handler
 * messages: the notification fade ends, the four option papers report they are shown, a pool
 * thread plays the paper-opening frames, a 3-second timer runs, and the hand animation clicks the
 * friend's choice before the answer is coloured. The Handler runs these steps on the thread that
 * created it and drops every message once isActive is cleared. After the last question, a skip, or
 * bad answer data, the results are tallied and the next activity starts.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.GuessText;
import com.dratavio.questopia.model.Option;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.ChooseQuestionPotraitView;
import com.dratavio.widgets.GuessQuestionView;
import com.dratavio.widgets.HandClickAnimation;
import com.dratavio.widgets.NotificationView;
import com.dratavio.widgets.PaperView;
import com.dratavio.widgets.ProgressView;
import com.dratavio.widgets.QuestionOnClickView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the widget callback interfaces so the views can report clicks, hand-animation steps,
 * the end of the fade, and each option being shown.
 */
public class WatchActivity extends Activity implements QuestionOnClickView, HandClickAnimation.ClickAnimationEnd,NotificationView.FadeAnimEnd, PaperView.OptionShowComplete {
	private static final String TAG = "WatchActivity";
	
	/**
	 * Despite its name, this is only a Handler message code; receiving it starts the 3000 ms wait
	 * before the hand appears.
	 */
	private static final int SLEEP_TIME = 2;

	private static final int SHOW_QUESTION = 0;
	private static final int PAPER_ANIMATION_START = 1;
	private static final int SHOW_HAND = 3;
	private static final int SHOW_ANSWER = 4;
	/**
	 * Counts the papers that have called hadShow for the current question; showQuestion resets it
	 * to 0 and the fourth call starts the opening animation.
	 */
	private int optionShowNum;
	private Timer timer;
	private NotificationView notificationView;
	private ProgressView progressView;
	private GuessQuestionView questionView;
	private ChooseQuestionPotraitView chooseQuestionPotraitView;
	private PaperView[] optionPaperViews;
	private HandClickAnimation handClickAnimation;
	/**
	 * Starts at -1 so that the first showQuestion pre-increments it to 0.
	 */
	private int questionId;
	private String guessText = "";
	/**
	 * Per-question flag arrays in which a 1 marks the friend's or the correct option;
	 * getAnswerStats overwrites them as it loops, leaving the last question's values.
	 */
	private int[] correctAnswerIds, peerAnswerIds;
	private int correctAnswerId;
	private int peerAnswerId;
	/**
	 * One entry per question: 1 if the friend matched the correct option, 0 otherwise.
	 */
	private ArrayList<Integer> answerStats;
	private ArrayList<Question> questions;
	private int areaId;
	private Game game;
	private User user;
	private Typeface typeface;
	private int totalCoins;
	private QuestopiaApplication application;
	private Bitmap[] paperOpeningBitmaps;
	/**
	 * Volatile because the frame loop on a pool thread polls it while onDestroy may clear it on
	 * the main thread.
	 */
	private volatile boolean isAnimating;
	private boolean isActive= true;
	private ProgressDialog progressDialog;
	private QuestopiaPref questopiaPref;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Drops queued and timer-posted messages once the screen is leaving, so no step runs
			// against finished views.
			if(isActive == false) {
				return;
			}
			switch(msg.what) {
			case SHOW_QUESTION:
				showQuestion();
				break;
			case PAPER_ANIMATION_START:
				animationStart(0, -1);
				GameSoundPlay.playSound(WatchActivity.this, 18);
				break;
			case SLEEP_TIME:
				// Cancelling the previous timer keeps at most one SHOW_HAND pending.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The task runs on the timer's own thread; sending a message moves
						// showHand back onto the handler's thread.
						sendEmptyMessage(SHOW_HAND);
					}
				}, 3000);
				break;
			case SHOW_HAND:
				showHand();
				break;
			case SHOW_ANSWER:
				// questionId 0 to 3 gives progress of 25, 50, 75 and 100.
				progressView.setTotalProgress((questionId+1)*25);
				// On a match only the correct paper is marked; otherwise the correct paper is
				// marked right and the friend's paper wrong.
				if (peerAnswerId == correctAnswerId) {
					GameSoundPlay.playSound(WatchActivity.this, 7);
					optionPaperViews[correctAnswerId].setAnswerBackground(true, 2);
				} else {
					GameSoundPlay.playSound(WatchActivity.this, 8);
					optionPaperViews[correctAnswerId].setAnswerBackground(true, 2);
					optionPaperViews[peerAnswerId].setAnswerBackground(false, 2);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_activity);
		application = (QuestopiaApplication) getApplication();
		user = application.getCurrentUser();
		questopiaPref = new QuestopiaPref(this);
		
		Resources res = getResources();
		answerStats = new ArrayList<Integer>();
		totalCoins = 0;
		
		// Eleven opening frames, looked up by the names question_opening_animation_0 to _10 in
		// this package; the same array is shared by all four papers.
		paperOpeningBitmaps = new Bitmap[11];
		String imageString;
		int resId;
		for ( int i = 0 ; i< 11 ; i++ ) {
			imageString = "question_opening_animation_" + i;
			resId = res.getIdentifier(imageString, "drawable", "com.dratavio.questopia");
			paperOpeningBitmaps[i] = ((BitmapDrawable) res.getDrawable(resId)).getBitmap();
		}
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Constantia.ttf");
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		areaId = bundle.getInt("areaId",0);
		// The game extra is required, because getGuessText on a null game throws.
		game = (Game) bundle.getSerializable("game");
		guessText = game.getGuessText();
		GBLogUtil.i(TAG, "guessText:"+guessText);
		notificationView = (NotificationView) findViewById(R.id.notificationView);
		notificationView.setTypeface(typeface);
		notificationView.setText(getString(R.string.watch_friend_thinks, game.getPeerUser().getDisplayname()));
		notificationView.setFadeAnimEnd(this);
        progressView = (ProgressView) findViewById(R.id.progressView);
		questionView = (GuessQuestionView) findViewById(R.id.questionView);
		questionView.setCoins(user.getCoin());
		questionView.setQuestionOnClickView(this);
		questionView.setTypeface(typeface);
		questionView.setInWhichActivity(0,null);
		
        optionPaperViews = new PaperView[4];
        optionPaperViews[0] = (PaperView) findViewById(R.id.optionA);
        optionPaperViews[1] = (PaperView) findViewById(R.id.optionB);
        optionPaperViews[2] = (PaperView) findViewById(R.id.optionC);
        optionPaperViews[3] = (PaperView) findViewById(R.id.optionD);
        for( PaperView paperView : optionPaperViews ) {
        	paperView.setTypeface(typeface);
        	paperView.setPaperBitmaps(paperOpeningBitmaps,null);
        	paperView.setQuestionOnClickView(this);
        	paperView.setOptionShowComplete(this);
        }
        chooseQuestionPotraitView = (ChooseQuestionPotraitView) findViewById(R.id.chooseQuestionPotraitView);
        chooseQuestionPotraitView.setType(2, null, null);
        
        handClickAnimation = (HandClickAnimation) findViewById(R.id.handClickAnimation);
        handClickAnimation.setClickAnimationEnd(this);

		ObjectMapper mapper = new ObjectMapper();
		// If parsing fails, questions stays null, so fadeAnimEnd never schedules a question.
		try {
			GuessText gt = mapper.readValue(guessText, GuessText.class);
			questions = gt.getQuestion();
			Util.downloadOptionPcitures(this,questions);
			questionId = -1;
	        
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void fadeAnimEnd() {
		// The end of the notification fade is what starts the first question.
		if (questions != null) {
			handler.sendEmptyMessageDelayed(SHOW_QUESTION, 1000);
		}
	}
	
	private void showQuestion() {
		optionShowNum = 0;
		// Once questionId is 3 the fourth question is done, so the next call tallies the results
		// and leaves instead.
		if (questionId < 3) {
			// Assumes at least four questions, each with at least four options.
			Question question = questions.get(++questionId);
			Option[] options = question.getOptions();
			
			for (PaperView paperView : optionPaperViews) {
				paperView.setSelectedOption(false);
			}
			
			for (int i = 0; i < 4; i++) {
				optionPaperViews[i].resetOption(options[i].getImgUrl(), options[i].getContent());
				optionPaperViews[i].setSelectedOption(true);
			}
			
			peerAnswerIds = question.getPeerAnswerIds();
	        correctAnswerIds = question.getAnswerId();
	        questionView.setText(question.getContent());
	        // optionShowNum was just set to 0, so the dialog always appears; animationStart
	        // dismisses it after all four papers call hadShow.
	        if (optionShowNum < 4) {
				progressDialog = ProgressDialog.show(WatchActivity.this, null, null);
				progressDialog.setCancelable(true);
				progressDialog.setContentView(new ProgressBar(WatchActivity.this));
			}
		} else {
			getAnswerStats();
			toGuessActivity();
		}
	}
	
	private synchronized void showHand() {
		try {
			// If several flags are 1, the last index wins. A null or short array throws, and the
			// catch ends playback and tallies every question.
			for (int i = 0; i < 4; i++) {
				if (peerAnswerIds[i] == 1) {
					peerAnswerId = i;
				}
				if (correctAnswerIds[i] == 1) {
					correctAnswerId = i;
				}
			}
			// The hand widget then calls click, which reveals the answer, and clickEnd, which
			// moves on to the next question.
			handClickAnimation.setEndPoint(optionPaperViews[peerAnswerId].getCenterPoint());
		} catch (Exception e) {
			isActive = false;
			getAnswerStats();
			toGuessActivity();
		}
	}
	
	private void getAnswerStats() {
		// Clearing first keeps a repeated call from counting anything twice.
		answerStats.clear();
		totalCoins = 0;
		if (questions == null) {
			return;
		}
		int j = 0, k = 0;
		
		for(Question question:questions) {
			peerAnswerIds = question.getPeerAnswerIds();
	        correctAnswerIds = question.getAnswerId();
	        j = 0;
			k = 0;
	        // Example: peer {0,0,1,0} and correct {0,0,1,0} give j = k = 2, so 1 is stored and the
	        // score is added. Arrays with no 1 leave both at 0 and count as a match.
	        for (int i = 0; i < peerAnswerIds.length; i++) {
				if (peerAnswerIds[i] == 1) {
					j = i;
				}
				if (correctAnswerIds[i] == 1) {
					k = i;
				}
			}
			if (j == k) {
				answerStats.add(Integer.valueOf(1));
				totalCoins += question.getScore();
			} else {
				answerStats.add(Integer.valueOf(0));
			}
		}
	}
	

	@Override
	public void OnClick(int type) {
		// Type 2 skips the rest of the playback; type 1 is ignored.
		switch(type) {
		case 1:
			break;
		case 2:
			isActive = false;
			getAnswerStats();
			toGuessActivity();
			break;
		}
	}
	
	private void toGuessActivity() {
		Intent intent = null;
	    Bundle bundle = new Bundle();
	    
		// While isFirstGuess is false, the tutorial with type 3 comes first; both targets receive
		// the same extras.
		if (questopiaPref.getBoolean("isFirstGuess") == false) {
			intent = new Intent(this, HowToPlayActivity.class);
			bundle.putInt("tutorialType", 3);
		} else {
			intent = new Intent(this, GuessActivity.class);
		}
		bundle.putSerializable("game", game);
		bundle.putSerializable("answerStats", answerStats);
		bundle.putInt("areaId", areaId);
		bundle.putInt("totalCoins", totalCoins);
		intent.putExtras(bundle);
		
		startActivity(intent);
		// Finishing removes this screen, so it cannot be returned to.
		finish();
	}

	@Override
	public void OnSelectOption(int which, int isSelected) {
	}

	@Override
	public synchronized void clickEnd() {
		handler.sendEmptyMessage(SHOW_QUESTION);
	}

	@Override
	public synchronized void click() {
		handler.sendEmptyMessage(SHOW_ANSWER);
	}
	
	/**
	 * Dismisses the loading dialog shown by showQuestion, then advances frames every 30 ms on a
	 * pool thread; only type 0 changes frames.
	 */
	private void animationStart(final int type,final int selectedWhich) {
        final int Time = 30;
        if (progressDialog != null) {
        	if ( progressDialog.isShowing()) {        
			progressDialog.dismiss();
        	}
        }
        isAnimating = true;
		GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				int bitmapSum = 0;
				if (type == 0) {
					bitmapSum = 11;
				} else if (type == 1) {
					bitmapSum = 11;
				}
				int num1 = 0;
				int num2 = 0;
				// Options A and D open first; B and C start once the first pair is half open
				while (isAnimating) {
					if (type == 0) {
						if (num1 < bitmapSum) {
							optionPaperViews[0].setPaperBitmapNum(0, num1);
							optionPaperViews[3].setPaperBitmapNum(0, num1);
							num1++;
						}
						// With bitmapSum 11, integer division gives 5, so B and C show frame 0 on
						// the same pass in which A and D show frame 4. A and D finish on pass 11
						// and B and C on pass 15, about 450 ms.
						if ( num1 >= bitmapSum / 2) {
							if (num2 < bitmapSum) {
								optionPaperViews[1].setPaperBitmapNum(0, num2);
								optionPaperViews[2].setPaperBitmapNum(0, num2);
								num2++;
							}
							if (num2 >= bitmapSum) {
								// Stopping before sending ensures that SLEEP_TIME is sent once.
								isAnimating = false;
								handler.sendEmptyMessage(SLEEP_TIME);
							}
						}
					}
					try {
						Thread.sleep(Time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed, so the user can leave only through the skip click or the end of
			// playback.
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the frame loop and the message handling before the views below are destroyed.
		isAnimating = false;
		isActive = false;
		if ( timer != null) {
			timer.cancel();
            timer = null;
		}
		questionView.destroyView();
		progressView.destroyView();
		handClickAnimation.destroyView();
		notificationView.destroyView();		
	}

	@Override
	public void hadShow() {
		// Each paper calls this once its option is shown; the count is reset by showQuestion.
		optionShowNum++;
		if (optionShowNum == 4) {
			handler.sendEmptyMessage(PAPER_ANIMATION_START);
		}
	}
}
