/*
 * Runs one player turn of picking and answering four questions. A background task fetches a batch
 * of questions, a slot machine spin picks each one, four option papers open in a frame animation,
 * and the player taps one option; after the fourth answer the turn is sent to the server, or
 * passed to friend selection when there is no game yet. Control moves between UI callbacks
 * (OnClick, OnSelectOption, afterSelectedQuestion, hadShow), a worker thread that steps paper
 * frames every 30 ms, and a Handler that carries that thread's results back to the UI thread as
 * message codes. questionId counts the answer slot and advances in OnClick, while
 * selectedQuestionId indexes questionList, advances in startSlotQuestions and resets to -1 on
 * every fetch.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.Option;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.DeleteItemTask;
import com.dratavio.questopia.task.GetQuestionTask;
import com.dratavio.questopia.task.SendAnswerTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.ChooseQuestionPotraitView;
import com.dratavio.widgets.NotificationView;
import com.dratavio.widgets.PaperView;
import com.dratavio.widgets.ProgressView;
import com.dratavio.widgets.QuestionOnClickView;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.SelectQuestionView;
import com.dratavio.widgets.SlotMachineCoverView;
import com.dratavio.widgets.SlotMachineView;
import com.dratavio.widgets.TutorialView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Acts as the click target for the question view and papers, the slot machine callback target, and
 * the listener told each time one paper finishes showing.
 */
@SuppressLint("HandlerLeak")
public class SelectQuestionsActivity extends BaseActivity implements QuestionOnClickView, SlotMachineView.SlotQuestion, PaperView.OptionShowComplete{
	/** 
	 * The activity to select questions.
	 */
	private static final int SET_QUESTION_VIEW = 3;
	private static final int PLAY_FADE_ANIMATION = 0;
	/**
	 * Questions per turn and also the number of option papers, so each question's options array
	 * needs at least four entries.
	 */
	private static final int ANSWER_QUESTION_NUM = 4;
	private static final int SHOW_PRIZE_DIALOG = 1;
	private static final int SHOW_PROGRESS_DIALOG = 4;
	private static final int GET_QUESTIONS_AGAIN = 2;
	/**
	 * Coins taken locally per spin-again; the sum goes into totalCostCoins and is reported in
	 * onDestroy.
	 */
	private static final int SPEED_COIN_WHEN_SPIN_AGAIN = 2;
	/**
	 * Batch size per fetch; a new batch is requested once the last index of questionList has been
	 * spun.
	 */
	private static final int GET_QUESTIONS_COUNT = 20;
	private User user;
	private int loginType;//0:已登录，1：未登录
	private QuestopiaApplication app;
	private Animation fadeOutAnim;
	/**
	 * True while an animation loop runs; written by the UI thread and by the worker thread, hence
	 * volatile.
	 */
	private volatile boolean flag;
	private SelectQuestionView questionView;
	private PaperView[] optionPaperViews;
	private ChooseQuestionPotraitView chooseQuestionPotraitView;
	private Question[] questions;
	private Bitmap[] paperOpeningBitmaps;
	private Bitmap[] paperBallBitmaps;
	/**
	 * Answer slot 0 to 3 in questions; -1 after the first fetch until the first spin.
	 */
	private int questionId;
	/**
	 * Selection state per option of the current question, length 4; OnSelectOption writes the
	 * chosen index and the answer animation zeroes the others.
	 */
	private int[] answerIds;
	private ArrayList<Question> questionList;
	/**
	 * Index in questionList of the last spun question; pre-incremented before each read.
	 */
	private int selectedQuestionId;
	private long gameId;
	private int areaId;
	private int buildingId;
	private SlotMachineCoverView slotMachineCoverView;
	private ProgressDialog progressDialog;
	private SlotMachineView slotMachine;
	private NotificationView notificationView;
	/**第几次spinAgain时中奖*/
	private int showPrizeNum = -1;
	private Award award;
	private Typeface typeface;
	private TutorialView tutorialView;
	private PopupWindow tutorialWindow;
	/**
	 * Coins charged by spin-again during this screen, reported once on destroy.
	 */
	private int totalCostCoins = 0;
	private ProgressView progressView;
	private QuestopiaPref questopiaPref;
	/**
	 * Picture questions taken out of every fetched batch; kept for the fourth question.
	 */
	private ArrayList<Question> pictureQuestions;
	/**
	 * Number of papers that have reported shown for the current spin; compared with
	 * ANSWER_QUESTION_NUM to gate the open animation.
	 */
	private int optionShowNum;
	/**
	 * Set when the slot stops on a non-prize spin; the open animation needs it together with all
	 * four papers shown.
	 */
	private boolean isSlotEnd;
	
	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            a {@link Bundle} object.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_questions_activity);
		app = (QuestopiaApplication) getApplication();
		user = app.getCurrentUser();
		// Holds the four chosen questions by questionId; this array is what gets submitted.
		questions = new Question[ANSWER_QUESTION_NUM];
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Constantia.ttf");
		questopiaPref = new QuestopiaPref(this);
		initData();
		progressView = (ProgressView) findViewById(R.id.progressView);
		questionView = (SelectQuestionView) findViewById(R.id.questionView);
		notificationView = (NotificationView) findViewById(R.id.notificationView);
		slotMachineCoverView = (SlotMachineCoverView) findViewById(R.id.slotmachineCoverView);
		notificationView.setTypeface(typeface);
		notificationView.setText(getString(R.string.answer_these_questions));
		
		//set listeners and views.
		questionView.setQuestionOnClickView(this);
		// The order A to D matches option indexes 0 to 3 used in startSlotQuestions and
		// animationStart.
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
		chooseQuestionPotraitView.setType(0, null, null);
		
		slotMachine = (SlotMachineView) findViewById(R.id.slotmachine);
		slotMachine.setSlotQuestion(this);
		slotMachine.setTypeface(typeface, getString(R.string.tap_to_spin));
		
		//get the bitmap for animation
		Resources resources = getResources();
		// Eleven frames per animation, matching frameSize in animationStart; drawables are looked
		// up by name, so a missing suffix gives id 0 and getDrawable throws.
		paperOpeningBitmaps = new Bitmap[11];
		paperBallBitmaps = new Bitmap[11];
		for(int i=0; i<11; i++) {
			String drawableStr = "question_opening_animation_" + i;
			int drawableId = resources.getIdentifier(drawableStr, "drawable", "com.dratavio.questopia");
			BitmapDrawable bd = (BitmapDrawable) resources.getDrawable(drawableId);
			paperOpeningBitmaps[i] = bd.getBitmap();
			
			String ballDrawableStr = "paper_ball_animation_" + i;
			int ballDrawableId = resources.getIdentifier(ballDrawableStr, "drawable", "com.dratavio.questopia");
			BitmapDrawable paperballBitmapd = (BitmapDrawable) resources.getDrawable(ballDrawableId);
			paperBallBitmaps[i] = paperballBitmapd.getBitmap();
		}
		
		for (PaperView paperView : optionPaperViews) {
			paperView.setPaperBitmaps(paperOpeningBitmaps, paperBallBitmaps);
		}
		optionShowNum = 0;
		flag = false;
		pictureQuestions = new ArrayList<Question>();
		// First fetch; its callback sets questionId to -1 and enables the first spin.
		getQuestionFromServer(true);
	}
	
	private void initData() {
		Intent intent = getIntent();
		// Read as an int extra and widened to long; NO_GAME_ID means a new game, which also needs
		// buildingId for friend selection.
		gameId = intent.getIntExtra("gameId", QuestopiaConstants.NO_GAME_ID);
		areaId = intent.getIntExtra("areaId", 0);
		if(gameId == QuestopiaConstants.NO_GAME_ID) {
			buildingId = intent.getIntExtra("buildingId", 0);
		}
	}

	/**
	 * First answer question, show tutorial!
	 * @param type
	 */
	private void showTutorialWindow(final int type) {
		// Dismisses any earlier tutorial so only one popup is shown at a time.
		if(tutorialWindow != null) {
			if(tutorialWindow.isShowing()){
				tutorialWindow.dismiss();
			}
		}
		tutorialView = new TutorialView(this);
		tutorialView.setTutorialType(type, typeface);
		tutorialWindow = new PopupWindow(tutorialView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// PopupWindow needs a background drawable for outside touches and the back key to close
		// it.
		tutorialWindow.setBackgroundDrawable(new ColorDrawable());
        tutorialWindow.setFocusable(true);
        tutorialWindow.setOutsideTouchable(true);
        tutorialWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        tutorialWindow.update();
        tutorialView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Any touch closes the tutorial; returning false leaves the touch unconsumed.
				tutorialWindow.dismiss();
				return false;
			}
		});
        tutorialView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					if(tutorialWindow != null) {
						tutorialWindow.dismiss();
					}
					flag = true;
				}
				return flag;
			}
		});
        tutorialWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The seen-flag is written only when the popup is dismissed; type 1 is the
				// tutorial shown after the first answer fade.
				if(type == 1) {
					questopiaPref.putBoolean("isFirstAnswerQuestion", true);
				} else if(type == 2) {
					questopiaPref.putBoolean("isFirstAnswerComplete", true);
				}
			}
		});
        // Full screen, anchored at the top-left of questionView.
        tutorialWindow.showAtLocation(questionView, Gravity.TOP | Gravity.LEFT, 0, 0);
	}
	
	/**
	 * 提交答案到服务器
	 * Submit questions & answers
	 */
	public void submitQuestions() {
		// A new game hands the questions to friend selection instead of sending answers.
		if(gameId == QuestopiaConstants.NO_GAME_ID) {
			//go to select friends activity
			Intent intent  = new Intent(this, SelectFriendsActivity.class);
			//send questions to SelectFriendsActivity
			Bundle bundle = new Bundle();
			bundle.putInt("selectFriendType", 0);
			// Arrays.asList gives a serializable list backed by questions, in questionId order.
			bundle.putSerializable("questions", (Serializable)Arrays.asList(questions));
			bundle.putInt("areaId", areaId);
			bundle.putInt("buildingId", buildingId);
			intent.putExtras(bundle);
			startActivity(intent);
			// Finishing keeps the turn from being reopened with back.
			finish();
		} else {
			if(!Utils.isConnect(this)) {
				Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
				// Offline, submitting is turned off and the view is set back to allow spinning.
				questionView.setCanSubmit(false);
				questionView.setSpinCanTap(true);
				return;
			}
			// Spinning is blocked while the answers are being sent.
			questionView.setSpinCanTap(false);
			//send the data to server, then go to city activity.
			try {
				SendAnswerTask sendAnswerTask = new SendAnswerTask(this, user.getToken(), "en_US", gameId, Arrays.asList(questions), 
						new AfterSendData() {
							@Override
							public void afterSend(Award award) {
								// SendAnswerTask calls this on the UI thread.
								toCityPage();
							}
							@Override
							public void sendError(String errorCode) {
								// On a send error the main screen is opened with the flag to
								// reload all data.
								Intent intent = new Intent(SelectQuestionsActivity.this, MainActivity.class);
								intent.putExtra("areaId", areaId);
								intent.putExtra("isNeedGetAllData", MainActivity.NEED_GET_ALL_DATA);
								startActivity(intent);
								finish();
							}
				});
				GBExecutionPool.getExecutor().execute(sendAnswerTask);
			} catch (Exception e) {
				// Only a NullPointerException, such as a null user at getToken, restarts the app;
				// other exceptions leave the screen as it is.
				if(e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}
	
	private void toCityPage() {
		ArrayList<Tower> towers = app.getTowers();
		// Sets operate to 0 on the first cached game whose id equals gameId; later matches are not
		// touched.
		for(Tower tower : towers) {
			Game game = tower.getGame();
			if(game.getId() == gameId) {
				game.setOperate(0);
				break;
			}
		}
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("areaId", areaId);
		bundle.putBoolean("isFromAfterTurn", true);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	private void getQuestionFromServer(final boolean isFirstGetQuestion) {
		if(!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			// The token stays null when no user is signed in.
			String token = null;
			if(user != null) {
				token = user.getToken();
			}
			GetQuestionTask getQuestionTask = new GetQuestionTask(this, token, "en_US", GET_QUESTIONS_COUNT, gameId, new GetQuestionTask.AfterGetQuestion() {
				@Override
				public void afterGetQuestion(ArrayList<Question> questionList, Award award) {
					// The whole list is replaced; resetting selectedQuestionId to -1 makes the
					// next pre-increment read index 0 of the new batch.
					SelectQuestionsActivity.this.questionList = questionList;
					if(isFirstGetQuestion) {
						questionId = -1;
						questionView.setSpinCanTap(true);
						questionView.setSpinCanTapAgain(false);
					}
					selectedQuestionId = -1;
					splitQuestions();
					slotMachine.setQuestions(questionList);
					//choose a number between 0 -3 choose which question will had award
					if(isFirstGetQuestion && award != null && (award.getCoin() > 0 || award.getDecorations() != null)) {
						SelectQuestionsActivity.this.award = award;
						Random random = new Random();
						showPrizeNum = random.nextInt(ANSWER_QUESTION_NUM);
					}
				}
			});
			GBExecutionPool.getExecutor().execute(getQuestionTask);
		} catch (Exception e) {
			if(e instanceof NullPointerException) {
				Util.restartApplication(this);
			}
		}
	}

	private void splitQuestions() {
		ArrayList<Question> picQuestions = new ArrayList<Question>();
		for(Question question : questionList) {
			// A question counts as picture-based when its first option has a non-blank image URL;
			// options[0] must exist.
			String imgUrl = question.getOptions()[0].getImgUrl();
			if(imgUrl != null && imgUrl.trim().length() > 0) {
				picQuestions.add(question);
			}
		}
		//随机选题使得图片式答题的问题都在最后一题
		questionList.removeAll(picQuestions);
		// addAll keeps picture questions from earlier batches, so the pool grows across fetches
		// until startSlotQuestions drains it.
		pictureQuestions.addAll(picQuestions);
		//下载图片选项的图所有图片
		Util.downloadOptionPcitures(this, pictureQuestions);
	}

	/**
	 * Override function called when the activity open, and has some initialization action.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// An empty stored userId means signed out (1); SET_QUESTION_VIEW then never enables
		// spin-again.
		if(questopiaPref.getString("userId").equals("")) {
			loginType = 1;
		} else {
			loginType = 0;
		}
		questionView.setLoginType(loginType);
		// The user and coin count are read again each time the screen becomes visible, for example
		// after returning from the shop.
		user = app.getCurrentUser();
		questionView.setCoins(user != null ? user.getCoin() : 0);
	}

	/**
	 * Responds to events when the user has clicked the button to proceed forward..
	 * 0:点击submit按钮，1：点击“底部CenterView”点击spinAgain按钮
	 * @param type.
	 */
	@Override
	public void OnClick(int type) {
		if(type == 0 ){
			// Clicks are ignored while the last question of the batch is current, until the new
			// batch resets selectedQuestionId.
			if(selectedQuestionId != questionList.size() - 1){
				GameSoundPlay.playSound(this, 4); 
				boolean isSelectedAnswer = false;
				// answerIds is null before the first spin, so the first click skips the check;
				// after that at least one entry must be 1.
				if(answerIds != null){
					for(int answerId : answerIds){
						if(answerId == 1) {
							isSelectedAnswer = true;
							break;
						}
					}
					if(!isSelectedAnswer) {
						Toast.makeText(this, getString(R.string.did_not_select_answer), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Trace: at questionId -1 the click spins slot 0; at 0 to 2 it stores the answers
				// and spins the next slot; at 3 it submits.
				if(questionId < ANSWER_QUESTION_NUM - 1){
					if( questionId >= 0) {
						questions[questionId].setAnswerId(answerIds);
					}
					//submit and continue
					questionId++;
					startSlotQuestions();
				} else {
					submitQuestions();
				}
			}
		}else if(type == 1) {
			if(selectedQuestionId != questionList.size() - 1){
				GameSoundPlay.playSound(this, 4); 
				// The explaining dialog appears until its flag is stored; after that spin-again
				// runs directly.
				if(!questopiaPref.getBoolean("isFirstTapSpinAgain")) {
					showFirstTapSpinAgainDialog();
				} else {
					spinAgain();
				}
			}
		} else if(type == 2) {
			GameSoundPlay.playSound(this, 4); 
			//go to shop activity
			Intent intent = new Intent(this, BrickShopActivity.class);
			startActivity(intent);
		}
		
	}
	
	private void spinAgain() {
		if(user != null){
			// Spin-again needs at least 2 coins, taken from the local user right away.
			if(user.getCoin() < SPEED_COIN_WHEN_SPIN_AGAIN) {
				Util.showNotEnoughCoinsDialog(this);
				return;
			}
			int coin = user.getCoin() - SPEED_COIN_WHEN_SPIN_AGAIN;
			totalCostCoins += SPEED_COIN_WHEN_SPIN_AGAIN;
			user.setCoin(coin);
			questionView.setCoins(coin);
			for (PaperView paperView : optionPaperViews) {
				paperView.resetOption("", "");
			}
		}
		// Runs with no user too, without any charge. questionId does not advance, so the new
		// question overwrites questions[questionId].
		startSlotQuestions();
	}
	
	private void showFirstTapSpinAgainDialog() {
		// Button 1 spins again and button 2 does nothing; the preference is set in dialogDissmiss
		// so this dialog stops appearing.
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {
			@Override
			public void clickButton2() {
				//nothing to do!
			}
			@Override
			public void clickButton1() {
				spinAgain();
			}
			@Override
			public void dialogDissmiss() {
				questopiaPref.putBoolean("isFirstTapSpinAgain", true);
			}
		}).showMessageDialog(true, getString(R.string.first_tap_spin_again_title), true, getString(R.string.first_tap_spin_again_body), 
				false, R.drawable.get_question, getString(R.string.first_tap_spin_again_button2), null);
	}

	private void spinReminderToServer() {
		if(Utils.isConnect(this)){
			try {
				// Sends one request with 3 and the total coins spent; offline the request is not
				// sent.
				DeleteItemTask deleteItemTask = new DeleteItemTask(this, user.getToken(), "en_US", 3, 
						totalCostCoins, false, null);
				GBExecutionPool.getExecutor().execute(deleteItemTask);
			} catch (Exception e) {
				if(e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	/**
	 * Responds to events when the user has selected the answer of a question.
	 * 
	 * @param which
	 * 			Index of the selected option.
	 * @param isSelected
	 * 			Selection state of the option.
	 */
	@Override
	public void OnSelectOption(int which, int isSelected) {
		// Progress is 25 per question, counting the current one: questionId 2 gives 75.
		progressView.setTotalProgress((questionId + 1) * 25);
		answerIds[which] = isSelected;
		// Both spin buttons are locked while the answer animation runs.
		questionView.setSpinCanTap(false);
		questionView.setSpinCanTapAgain(false);
		for(int i=0; i<ANSWER_QUESTION_NUM; i++){
			// Reverses the setSelectedOption(true) that startSlotQuestions set on all four papers.
			optionPaperViews[i].setSelectedOption(false);
		}
		GameSoundPlay.playSound(this, 17); 
		animationStart(TYPE_ONE_PAPER_SHOW_ANSWER, which);
	}

	/**
	 * Callback of SlotQuestion's method.
	 * @see com.dratavio.widgets.SlotMachineView.SlotQuestion#afterSelectedQuestion(com.dratavio.questopia.model.Question).
	 * @param selectedQuestion
	 * 			A Question object.
	 * @see Question
	 */
	@Override
	public void afterSelectedQuestion(Question selectedQuestion){
		slotMachineCoverView.setLightsIsOpen(false);
		// The prize branch needs a user, an award and this spin's index equal to showPrizeNum.
		if(user == null || selectedQuestionId != showPrizeNum || award == null) {
			isSlotEnd = true;
			// The open animation needs both the slot stop and all four papers shown; whichever of
			// this method and hadShow comes second starts it.
			if(optionShowNum == ANSWER_QUESTION_NUM) {
				if(!flag) {
					animationStart(TYPE_FOUR_PAPER_SHOW, -1);
					GameSoundPlay.playSound(this, 18); 
				}
			} else {
				// Papers are still loading, so a progress dialog covers the wait; animationStart
				// dismisses it.
				handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
			}
		} else {
			// Cleared so the prize fires once; on dismissal the prize dialog spins the next
			// question, so the prize question itself is never answered.
			showPrizeNum = -1;
			handler.sendEmptyMessage(SHOW_PRIZE_DIALOG);
		}
	}

	private void showPrizeDialog() {
		//get Prize to display in a dialog
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {
			@Override
			public void clickButton2() {
				// nothing to do!
			}
			@Override
			public void clickButton1() {
				// nothing to do!
			}
			@Override
			public void dialogDissmiss() {
				// Same last-question guard as OnClick.
				if(selectedQuestionId != questionList.size() - 1){
					// Award coins are added to the local user only.
					if(award.getCoin() > 0) {
						int coin = user.getCoin() + award.getCoin();
						user.setCoin(coin);
						questionView.setCoins(coin);
					}
					for (PaperView paperView : optionPaperViews) {
						paperView.resetOption("", "");
					}
					startSlotQuestions();
				}
			}
		}).showAwardDialog(award);
	}

	private void startSlotQuestions() {
		// Clears the animation gates for the new spin.
		optionShowNum = 0;
		isSlotEnd = false;
		GameSoundPlay.playSound(this, 3); 
		// On the fourth question, the first picture question replaces the next index and the rest
		// are appended at the end; with selectedQuestionId 5, index 6 becomes the picture
		// question.
		if(questionId == 3 && pictureQuestions.isEmpty() == false) {
			Question q = pictureQuestions.get(0);
			questionList.set(selectedQuestionId+1, q);
			pictureQuestions.remove(q);
			questionList.addAll(pictureQuestions);
			pictureQuestions.clear();
		}
		// Pre-increment: at -1 this reads index 0.
		Question question = questionList.get(++selectedQuestionId);
		questions[questionId] = question;
		// A fresh array per spin, so answers of a replaced question are dropped.
		answerIds = new int[4];
		
		//set new question.
		Option[] options = question.getOptions();
		// The second argument is true only on the spin chosen for the prize.
		slotMachine.setSelectedQuestion(question, selectedQuestionId == showPrizeNum);
		for(int i=0; i<ANSWER_QUESTION_NUM; i++){
			// Each paper gets the option at its index, so options needs at least four entries.
			optionPaperViews[i].resetOption(options[i].getImgUrl(), options[i].getContent());
			optionPaperViews[i].setSelectedOption(true);
		}
		slotMachine.startSelectQuestion();
		questionView.setSpinCanTap(false);
		questionView.setSpinCanTapAgain(false);
	}
	
	@Override
	public void sloting(int count) {
		// Lights alternate with the count: even turns them on, odd turns them off.
		if(count % 2 == 0) {
			slotMachineCoverView.setLightsIsOpen(true);
		} else {
			slotMachineCoverView.setLightsIsOpen(false);
		}
	}

	/**
	 * Responds when you press the "back" key on your device.
	 *
	 * @param keyCode
	 *            keyCode the key code.
	 *
	 * @param event
	 *            the key event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode){
		// Back is consumed so the turn cannot be left; other keys keep default handling.
		case KeyEvent.KEYCODE_BACK:
			//do not allow the user to go back.
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Spent coins are reported once, when the screen goes away.
		if(totalCostCoins > 0) {
			spinReminderToServer();
		}
		// Stops any running animation loop at its next check.
		flag = false;
		slotMachine.destroyView();
		progressView.destroyView();
		if(tutorialWindow != null) {
			if(tutorialWindow.isShowing()){
				tutorialWindow.dismiss();
			}
		}
		
	}

	/** One of four papers show the answer animation.*/
	private static final int TYPE_ONE_PAPER_SHOW_ANSWER = 1;
	/** Four papers show the open animation.*/
	private static final int TYPE_FOUR_PAPER_SHOW = 0;
	private void animationStart(final int type, final int selectedWhich) {
		// Closes the waiting dialog opened by SHOW_PROGRESS_DIALOG.
		if(progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// Set before the thread starts so hadShow and afterSelectedQuestion see a running
		// animation at once.
		flag = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int frame = 0;
				int oneShortFrame = 0;
				int frameSize = 0;
				// Both kinds use 11 frames, matching the bitmap arrays loaded in onCreate.
				if(type == TYPE_FOUR_PAPER_SHOW){
					frameSize = 11;
				}else if(type == TYPE_ONE_PAPER_SHOW_ANSWER){
					frameSize = 11;
				}
				
				while(flag){
					if(type == TYPE_FOUR_PAPER_SHOW){
						if(frame < frameSize){
							// The outer papers 0 and 3 advance one frame per tick.
							optionPaperViews[0].setPaperBitmapNum(0, frame);
							optionPaperViews[3].setPaperBitmapNum(0, frame);
							frame++;
						}
						// Papers 1 and 2 start once the outer pair reaches frame 5 (11/2 in
						// integer division), trailing by four frames, so the opening ends on tick
						// 15, about 450 ms at 30 ms per tick.
						if(frame >= frameSize/2) {
							if(oneShortFrame < frameSize){
								optionPaperViews[1].setPaperBitmapNum(0, oneShortFrame);
								optionPaperViews[2].setPaperBitmapNum(0, oneShortFrame);
								oneShortFrame++;
								if(oneShortFrame >= frameSize){
									flag = false;
									// Views are changed through the handler, since this runs off
									// the UI thread.
									handler.sendEmptyMessage(SET_QUESTION_VIEW);
									// Spinning the last index of the batch triggers a fetch of the
									// next one.
									if(selectedQuestionId == questionList.size() - 1) {
										handler.sendEmptyMessage(GET_QUESTIONS_AGAIN);
									}
								}
							}
						}
						
					}else if(type == TYPE_ONE_PAPER_SHOW_ANSWER) {
						for(int i=0; i<ANSWER_QUESTION_NUM; i++){
							//show answer 
							if(i != selectedWhich){
								// Each paper other than the chosen one is hidden, made untappable,
								// its answer entry zeroed, and stepped through bitmap set 1.
								optionPaperViews[i].setShowOption(false);
								optionPaperViews[i].setPaperCanTap(false);
								answerIds[i] = 0;
								optionPaperViews[i].setPaperBitmapNum(1, frame);
							}
						}
						frame++;
						if(frame >= frameSize){
							flag = false;
							try {
								// Holds the chosen answer on screen for one second before the
								// fade.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							handler.sendEmptyMessage(PLAY_FADE_ANIMATION);
						}
					}
					try {
						// One tick is 30 ms.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	public synchronized void hadShow() {
		// called each time one option paper has been shown.
		optionShowNum++;
		// Second half of the gate in afterSelectedQuestion; synchronized because papers can report
		// from other threads.
		if(optionShowNum == ANSWER_QUESTION_NUM && isSlotEnd && !flag) {
			animationStart(TYPE_FOUR_PAPER_SHOW, -1);
			GameSoundPlay.playSound(this, 18); 
		}
	}
	
	/**
	 * Created during construction on the UI thread, so messages from the worker thread run there.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_FADE_ANIMATION:
				fadeOutAnim = AnimationUtils.loadAnimation(SelectQuestionsActivity.this, R.anim.fade_out_anim);
				PaperView[] paperViews = optionPaperViews;
				for (PaperView view:paperViews) {
					view.startAnimation(fadeOutAnim);
				}
				fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {}
					@Override
					public void onAnimationRepeat(Animation arg0) {}
					@Override
					public void onAnimationEnd(Animation arg0) {
						// The tutorial of type 1 appears after each answer until its flag is
						// stored.
						if(!questopiaPref.getBoolean("isFirstAnswerQuestion")) {
							showTutorialWindow(1);
						}
						
						for (PaperView paperView : optionPaperViews) {
							paperView.resetOption("", "");
						}
						// After answers 0 to 2 spinning is enabled again; after the fourth the
						// answers are stored and submitted automatically.
						if(questionId < ANSWER_QUESTION_NUM - 1) {
							slotMachine.setTypeface(typeface, getString(R.string.tap_to_spin));
							questionView.setSpinCanTap(true);
							questionView.setSpinCanTapAgain(false);
						} else {
							questionView.setSpinCanTap(false);
							questionView.setSpinCanTapAgain(false);
							questionView.setCanSubmit(true);
							questions[questionId].setAnswerId(answerIds);
							// Waits 500 ms off the UI thread, then submits back on it.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// submit the data to server.
											submitQuestions();
										}
									});
								}
							}).start();
						}
					}
				});
				break;

			case SET_QUESTION_VIEW:
				// Once the papers are open they can be tapped; spin-again is enabled only for
				// signed-in players.
				questionView.setSpinCanTap(false);
				if(loginType == 0) {
					questionView.setSpinCanTapAgain(true);
				}
				for (PaperView paperView : optionPaperViews) {
					paperView.setPaperCanTap(true);
				}
				break;
				
			case GET_QUESTIONS_AGAIN:
				getQuestionFromServer(false);
				break;
				
			case SHOW_PRIZE_DIALOG:
				showPrizeDialog();
				break;
				
			case SHOW_PROGRESS_DIALOG:
				// A cancelable spinner shown until all four papers report shown.
				progressDialog = ProgressDialog.show(SelectQuestionsActivity.this, null, null);
				progressDialog.setCancelable(true);
				progressDialog.setContentView(new ProgressBar(SelectQuestionsActivity.this));
				break;
			}
		};
	};
}
