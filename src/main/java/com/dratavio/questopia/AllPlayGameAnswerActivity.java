/*
 * Runs a player through a speed-build game's questions one at a time, stores each typed answer on
 * its question, and submits all answers once the player sends a friend invitation. onCreate loads
 * the game from the intent and shows the first question. onViewClick either advances through the
 * questions or starts submission. sendRequest opens a Facebook requests dialog and calls
 * sendAnswer only when that dialog returns a request id; sendAnswer then posts the question list
 * on the library executor. Each path that ends a submission (award dialog dismissed, no award, or
 * either of two listed error codes) sets the game's user status to 2, hands the game to the
 * application object and finishes.
 */
package com.dratavio.questopia;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.SpeedBuildGame;
import com.dratavio.questopia.model.SpeedQuestion;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.SendSpeedBuildGameAnswerTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.AllPlayAnswerTopAndBottomView;
import com.dratavio.widgets.EditBoxView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.ProgressView;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.QuestopiaDialog.OnDialogInterface;

import java.util.ArrayList;

public class AllPlayGameAnswerActivity extends BaseActivity implements
		OnViewClick {
	private Typeface typeface;
	private AllPlayAnswerTopAndBottomView allPlayView;
	private SpeedBuildGame speedBuildGame;
	private ArrayList<SpeedQuestion> questions;
	/**
	 * Index into questions of the question on screen. resetView and onViewClick both read it, so
	 * it must stay below totalQuestionSize whenever get is called.
	 */
	private int questionNum;
	private ProgressView progressView;
	private EditBoxView editBoxView;
	private SpeedQuestion question;
	private int totalQuestionSize;
	private QuestopiaApplication application;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_play_game_answer_activity);
		application = (QuestopiaApplication) getApplication();
		user = application.getCurrentUser();
		speedBuildGame = (SpeedBuildGame) getIntent().getSerializableExtra(
				"speedBuildGame");
		questions = speedBuildGame.getQuestions();
		totalQuestionSize = questions.size();
		questionNum = 0;

		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia.ttf");

		progressView = (ProgressView) findViewById(R.id.progressView);
		allPlayView = (AllPlayAnswerTopAndBottomView) findViewById(R.id.allPlayView);
		// A missing user shows zero coins here rather than failing.
		allPlayView.setCoins(user != null ? user.getCoin() : 0);
		allPlayView.setOnViewClick(this);
		allPlayView.setTypeface(typeface);

		editBoxView = (EditBoxView) findViewById(R.id.editBoxView);
		editBoxView.setTypeface(typeface);
		resetView();

		// With one question there is no next step, so submit is enabled at once. Longer games
		// enable it in onViewClick.
		if (totalQuestionSize == 1) {
			allPlayView.setCanSubmit(true);
		}
	}

	private void resetView() {
		// An empty list leaves question null and the view unchanged.
		if (totalQuestionSize != 0) {
			question = questions.get(questionNum);
			allPlayView.setText(question.getContent());
			editBoxView.resetAnswer();
			// Progress counts the question on screen as done. For 3 questions, index 0 gives
			// (0+1)*100/3 = 33 and index 2 gives 300/3 = 100, with integer division dropping the
			// remainder.
			int progress = (questionNum + 1) * 100 / totalQuestionSize;
			progressView.setTotalProgress(progress);
		}
	}

	@Override
	public void onViewClick(int type) {
		// Type 0 opens the shop, 1 moves to the next question and 2 submits; other values do
		// nothing.
		if (type == 0) {
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, BrickShopActivity.class);
			startActivity(intent);
		} else if (type == 1) {
			GameSoundPlay.playSound(this, 4);
			// A user status of 0 makes this control close the screen instead of recording an
			// answer.
			if (speedBuildGame.getUserStatus() == 0) {
				finish();
			} else {
				String answer = editBoxView.getAnswer();
				// A blank or whitespace-only answer is rejected with a toast, and the index does
				// not move.
				if (answer.trim().equals("")) {
					Toast.makeText(this,
							getString(R.string.answer_cannot_be_empty),
							Toast.LENGTH_SHORT).show();
				} else {
					question.setAnswer(answer);

					questionNum++;

					// For 3 questions, answering index 1 moves to index 2, which equals 3 - 1, so
					// the last question shows with submit enabled.
					if (questionNum == totalQuestionSize - 1) {
						allPlayView.setCanSubmit(true);
					}

					question = questions.get(questionNum);
					resetView();
				}
			}
		} else if (type == 2) {
			GameSoundPlay.playSound(this, 6);
			String answer = editBoxView.getAnswer();
			if (answer.trim().equals("")) {
				Toast.makeText(this,
						getString(R.string.answer_cannot_be_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				// The last answer is stored before the dialog opens, so it stays on the question
				// however the dialog is left. Only the dialog's first button goes on to
				// sendRequest.
				question.setAnswer(answer);
				new QuestopiaDialog(this, new OnDialogInterface() {

					@Override
					public void clickButton1() {
						sendRequest();
					}

					@Override
					public void clickButton2() {

					}

					@Override
					public void dialogDissmiss() {

					}
				}).showMessageDialog(false,
						getString(R.string.invite_friends_title), false,
						getString(R.string.invite_friends_message), false, 0,
						getString(R.string.okay_button), null);
			}
		}
	}

	private void sendAnswer() {
		// Without a connection nothing is sent, and the player stays on this screen to try again.
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				GBExecutionPool
						.getExecutor()
						.execute(
								new SendSpeedBuildGameAnswerTask(this, user
										.getToken(), "en_US", speedBuildGame
										.getId(), 0, questions,
										new AfterSendData() {

											@Override
											public void sendError(
													String errorCode) {
												// Only these two error codes mark the game and close
												// the screen; any other error leaves the player
												// here.
												if (errorCode
														.equalsIgnoreCase("GB3105135")
														|| errorCode
																.equalsIgnoreCase("GB3105136")) {
													speedBuildGame
															.setUserStatus(2);
													application
															.setSpeedBuildGame(speedBuildGame);
													finish();
												}
											}

											@Override
											public void afterSend(Award award) {
												// The award dialog appears only for a positive coin
												// count or a non-empty decoration list. Its
												// dismissal, not a button, does the status update
												// and finish.
												if (award != null
														&& (award.getCoin() > 0 || (award
																.getDecorations() != null && !award
																.getDecorations()
																.isEmpty()))) {
													new QuestopiaDialog(
															AllPlayGameAnswerActivity.this,
															new OnDialogInterface() {

																@Override
																public void clickButton1() {

																}

																@Override
																public void clickButton2() {

																}

																@Override
																public void dialogDissmiss() {
																	speedBuildGame
																			.setUserStatus(2);
																	application
																			.setSpeedBuildGame(speedBuildGame);
																	finish();
																}
															})
															.showAwardDialog(award);
												} else {
													speedBuildGame
															.setUserStatus(2);
													application
															.setSpeedBuildGame(speedBuildGame);
													finish();
												}
											}
										}));
			} catch (Exception e) {
				// Only a NullPointerException, for example from a null user here, restarts the
				// app; other exceptions are dropped.
				if (e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	private void sendRequest() {
		// The invitation text needs the user's display name, so a missing user restarts the app
		// before any dialog opens.
		if (user == null) {
			Util.restartApplication(this);
			return;
		}
		final Bundle params = new Bundle();
		params.putString("message", getString(
				R.string.request_you_join_all_play, user.getDisplayname()));
		final WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				this, Session.getActiveSession(), params))
				.setOnCompleteListener(new OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null) {
							Toast.makeText(AllPlayGameAnswerActivity.this,
									getString(R.string.request_failed),
									Toast.LENGTH_SHORT).show();
						} else {
							// Answers are sent only when the result carries a request id; without
							// one the dialog closes and nothing is sent.
							final String requestId = values.getString("request");
							if (requestId != null) {
								sendAnswer();
							}
						}
					}
				}).build();
		requestsDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed, so the player cannot leave mid-game with the back key; the screen
		// closes only through the finish calls above.
		case KeyEvent.KEYCODE_BACK:
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
