/*
 * Runs one multi-player matching round per question: each player's answer is shuffled onto a line
 * view beside the portraits, and the player links answers to players. Two line views take turns by
 * question parity, so the next one slides in while the other slides out. Collecting animates one
 * coin flight per scored line on a pooled worker, adds the line scores to wonCoins, and then posts
 * message 0 to the handler. The handler either moves to the next question or, after the last one,
 * sends wonCoins to the server and closes the screen with the game status set.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.SpeedBuildGame;
import com.dratavio.questopia.model.SpeedQuestion;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.SendSpeedBuildGameLineTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.AllPlayGameCoinAnimation;
import com.dratavio.widgets.AllPlayGameLineBottomView;
import com.dratavio.widgets.AllPlayGameLineTopView;
import com.dratavio.widgets.AllPlayGameLineView;
import com.dratavio.widgets.GameLineLeftView;
import com.dratavio.widgets.GameLineRightView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressLint("HandlerLeak")
public class AllPlayGameLineActivity extends BaseActivity implements OnViewClick,
		AllPlayGameLineView.ResultAnimation, AllPlayGameCoinAnimation.OnCoinsAdd {
	
	/**
	 * Gap in milliseconds between coin flights, and the pause after scrolling the line view, on
	 * the collecting worker.
	 */
	private static final long SLEEP_TIME = 500;
	private QuestopiaApplication application;	
	
	//我自己的信息
	private User user;
	/**
	 * Read from the "speedBuildGame" intent extra; onCreate assumes it is present and has an
	 * answers map.
	 */
	private SpeedBuildGame speedBuildGame;
	/**
	 * Maps a player id to that player's answers, one per question, indexed by questionNum.
	 */
	private Map<String, ArrayList<SpeedQuestion>> answers;
	/**
	 * Gets the first shuffled question of each round appended; nothing in this class reads it
	 * back.
	 */
	private ArrayList<SpeedQuestion> speedQuestions;
	private ArrayList<User> facebookFriends;
	//总题数
	private int totalQuestionSize;
	//现在的是第几题
	private int questionNum;
	//当前的币数
	private int currentCoins;
	private Resources resources;
	
	/**
	 * Friends whose ids are keys in answers; this order fixes which portrait sits at each row
	 * index.
	 */
	private ArrayList<User> users;
	
	private AllPlayGameLineTopView allPlayGameLineTopView; 
	private AllPlayGameLineBottomView allPlayGameLineBottomView;
	private AllPlayGameLineView allPlayGameLineView1;
	private AllPlayGameLineView allPlayGameLineView2;
	private AllPlayGameCoinAnimation allPlayGameCoinAnimation;
	
	private Animation rightToLeftInAnim;
	private Animation rightToLeftOutAnim;
	
	//字体
	private Typeface typeface;
	//头像
	private Bitmap avaterBmp;
	//金框头像
	private Bitmap goldFrameAvaterBmp;
	//金框自己的答案
	private Bitmap goldFrameQuestionBmp;
	//线上的答案框
	private Bitmap lineAnswerBoxBmp;	
	
	//每个金币动画已加的币数
	private int[] tempCoins;
	// The scores of the right lines collected so far. The game sends these, because the coin
	// animations may still be counting when the last question ends.
	private int wonCoins;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The line views are configured before initData, because initData hands the player list to
		// both of them.
		setContentView(R.layout.all_play_game_line_activity);
		
		application = (QuestopiaApplication) getApplication();
		//初始化各种数据
		user = application.getCurrentUser();
		facebookFriends = application.getFriends();
		speedBuildGame = (SpeedBuildGame) getIntent().getSerializableExtra("speedBuildGame");
		answers = speedBuildGame.getAnswers();
		speedQuestions = new ArrayList<SpeedQuestion>();
		resources = getResources();
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Constantia.ttf");
		
		avaterBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.avatar)).getBitmap();
		goldFrameAvaterBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.gold_frame_avatar)).getBitmap();
		goldFrameQuestionBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.gold_frame_question)).getBitmap();
		lineAnswerBoxBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.line_answer_box)).getBitmap();
		
		allPlayGameLineTopView = (AllPlayGameLineTopView) findViewById(R.id.allPlayGameLineTopView);
		allPlayGameLineTopView.setTypeface(typeface);
		allPlayGameLineBottomView = (AllPlayGameLineBottomView) findViewById(R.id.allPlayGameLineBottomView);
		if(user!=null){
			// Without a current user the displayed counter starts at 0.
			currentCoins = user.getCoin();
		}
		allPlayGameLineBottomView.setCoins(currentCoins);
		allPlayGameLineBottomView.setCanTapButton(true);
		allPlayGameLineBottomView.setOnViewClick(this);
		
		allPlayGameLineView1 = (AllPlayGameLineView) findViewById(R.id.allPlayGameLineView1);
		allPlayGameLineView1.setTypeface(typeface);
		allPlayGameLineView1.setResultAnimation(this);
		allPlayGameLineView1.setPaddingTopAndBottomHeight(
				allPlayGameLineTopView.getViewHeight(), allPlayGameLineBottomView.getViewHeight());
		allPlayGameLineView2 = (AllPlayGameLineView) findViewById(R.id.allPlayGameLineView2);
		allPlayGameLineView2.setTypeface(typeface);
		allPlayGameLineView2.setResultAnimation(this);
		allPlayGameLineView2.setPaddingTopAndBottomHeight(
				allPlayGameLineTopView.getViewHeight(), allPlayGameLineBottomView.getViewHeight());
		
		
		allPlayGameCoinAnimation = (AllPlayGameCoinAnimation) findViewById(R.id.allPlayGameCoinAnimation);
		allPlayGameCoinAnimation.setEndPointF(allPlayGameLineBottomView.getEndPointF());
		allPlayGameCoinAnimation.setOnCoinsAdd(this);
		// The coin view's end point comes from the bottom view, so coin flights land on its
		// counter.
		allPlayGameCoinAnimation.startCoinAnimation();
		
		initData();
		initAllPlayGameLineView();
	}
	
	private void initData(){
		questionNum = 0;
		// totalQuestionSize is overwritten on every key, so it ends as the size of the last list
		// iterated; this is right only if all players have lists of the same length.
		Set<String> keySet = answers.keySet();
		users = new ArrayList<User>();
		for(Iterator<String> it = keySet.iterator(); it.hasNext();){
			String id = it.next();
			ArrayList<SpeedQuestion> temp = answers.get(id);
			totalQuestionSize = temp.size();
			// Ids with no matching friend add no row; a friend listed twice with the same id gets
			// two rows.
			if(facebookFriends!=null){
				for(User user:facebookFriends){
					if(id.equals(user.getId())){
						users.add(user);
					}
				}
			}
		}
		allPlayGameLineView1.setUsers(users);
		allPlayGameLineView2.setUsers(users);
	}
	
	private void initAllPlayGameLineView(){
		// With no matching friends no round is built and the screen stays empty.
		if(users==null||users.isEmpty()) return;
		ArrayList<SpeedQuestion> questions = new ArrayList<SpeedQuestion>();
		for(User user:users){
			ArrayList<SpeedQuestion> answer = answers.get(user.getId());
			// Every player needs at least questionNum+1 answers, or get throws.
			SpeedQuestion q = answer.get(questionNum);
			q.setWhoseAnswer(user.getId());
			questions.add(q);
		}
		// Shuffling separates answers from portraits, so row i pairs the answer at shuffled
		// position i with user i, and the player must draw the true links.
		Collections.shuffle(questions);
		resetView(questions);
	}
	
	private void resetView(ArrayList<SpeedQuestion> questions){
		int num = questions.size();
		
		AllPlayGameLineView lineView = null;
		// Parity picks the view: question 0 uses view 1, 1 uses view 2, 2 uses view 1 again, and
		// so on. onViewClick and the handler use the same rule.
		if(questionNum%2==0){
			lineView = allPlayGameLineView1;
		}else{
			lineView = allPlayGameLineView2;
		}
		lineView.setCanScrollByFinger(true);
		lineView.setCanTapView(true);
		lineView.setQuestions(questions);
		allPlayGameLineBottomView.setCanCollectCoin(false);
		// The prompt is taken from the first shuffled entry only.
		allPlayGameLineTopView.setText(questions.get(0).getContent());
		speedQuestions.add(questions.get(0));
		
		// Views from the round this view held two questions ago are cleared before the new pairs
		// are added.
		lineView.removeAllViews();
		
		for(int i=0; i<num; i++){
			User user = users.get(i);
			SpeedQuestion q = questions.get(i);
			
			GameLineLeftView gameLineLeftView = new GameLineLeftView(this);
			gameLineLeftView.setBitmaps(goldFrameQuestionBmp, lineAnswerBoxBmp);
			gameLineLeftView.setText(q.getAnswer(), typeface, 0);
			// Both views of a row share tag i, which is how the line view can match a left answer
			// to a right portrait.
			gameLineLeftView.setTag(i);
			lineView.addView(gameLineLeftView);
			
			GameLineRightView gameLineRightView = new GameLineRightView(this);
			gameLineRightView.setBitmaps(goldFrameAvaterBmp, avaterBmp);
			gameLineRightView.setPortrait(user.getImgUrl(), user.getId());
			gameLineRightView.setTag(i);
			gameLineRightView.setTypeface(typeface);
			lineView.addView(gameLineRightView);
		}
	}

	@Override
	public void onViewClick(int which) {
		// The button sent as 1 checks the answers only after every line is drawn. It stays
		// disabled until the line view calls resultAnimationEnd.
		if(which==1){
			GameSoundPlay.playSound(this, 4);
			boolean isFinish = false;
			if(questionNum%2==0){
				isFinish = allPlayGameLineView1.isLineOver();
			}else{
				isFinish = allPlayGameLineView2.isLineOver();
			}
			if(isFinish){
				allPlayGameLineBottomView.setCanTapButton(false);
				if(questionNum%2==0){
					allPlayGameLineView1.getResult();
				}else{
					allPlayGameLineView2.getResult();
				}
			}
		}else if(which==2){
			allPlayGameLineBottomView.setCanTapButton(false);
			GameSoundPlay.playSound(this, 4);
			
			AllPlayGameLineView lineView = null;
			if(questionNum%2==0){
				lineView = allPlayGameLineView1;
			}else{
				lineView = allPlayGameLineView2;
			}
			
			// The point map is read by integer keys 0 to size-1; keys with no point are skipped
			// without a coin flight.
			final HashMap<Integer, PointF> pointFs = lineView.getNeedAnimPointFs();
			final ArrayList<Integer> questionsScore = lineView.getQuestionsScore();
			final AllPlayGameLineView view = lineView;;
			lineView.setCanScrollByFinger(false);
			final int size = pointFs.size();
			if(size==0){
				handler.sendEmptyMessage(0);
			}else{
				allPlayGameCoinAnimation.setAnimationTotalNum(size);
				tempCoins = new int[size];
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean temp = false;
						// Timing example for three points: flights start at 0, 500 and 1000 ms,
						// and after the last 500 ms gap plus 1000 ms the handler is posted, about
						// 2.5 s in all.
						for(int i=0; i<size; i++){
							PointF pointF = pointFs.get(i);
							if(pointF==null){
								// If the last index has no point, the handler is posted at once
								// without the final pause.
								if(i==size-1){
									handler.sendEmptyMessage(0);
								}
							}else{
								// Only the first point at index 4 or above scrolls the view, once,
								// before its flight starts.
								if(!temp&&i>=4){
									temp = true;
									view.scrollView(i);
	    							try {
	    								Thread.sleep(AllPlayGameLineActivity.SLEEP_TIME);
	    							} catch (InterruptedException e) {
	    								e.printStackTrace();
	    							}
								}
								allPlayGameCoinAnimation.setAnimationdetail(i, pointF, true, questionsScore.get(i));
								// wonCoins adds every line's score here, apart from the coin
								// counter that the animations move one step at a time.
								wonCoins += questionsScore.get(i);
    							try {
    								Thread.sleep(AllPlayGameLineActivity.SLEEP_TIME);
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
    							if(i==size-1){
    	    						try {
    									Thread.sleep(1*1000);
    								} catch (InterruptedException e) {
    									e.printStackTrace();
    								}
    								handler.sendEmptyMessage(0);
    							}
							}
						}
					}
				});
				GBExecutionPool.getExecutor().execute(thread);
			}
		}else if(which==0){
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, BrickShopActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Message 0 is the only message used; it arrives from a finished collect, whether there were
	 * no points or the worker ended.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Without a network connection the game does not advance; the check is made again
			// every 2 seconds until it can.
			if(!Utils.isConnect(AllPlayGameLineActivity.this)){
				Toast.makeText(AllPlayGameLineActivity.this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
				sendEmptyMessageDelayed(0, 2000);
			}else{
				try{
					// With 5 questions the round at questionNum 4 meets 4 >= 4, so the result is
					// sent and the round counter stays put.
					if(questionNum >= totalQuestionSize-1){
						AfterSendData afterSendData = new AfterSendData() {
							@Override
							public void afterSend(Award award) {
								// The stored coin total grows by the summed line scores, not by
								// the animated counter.
								user.setCoin(user.getCoin()+wonCoins);
								// The award dialog appears only if the award brings coins or a
								// non-empty decoration list; the game is marked and the screen
								// closed when the dialog is dismissed.
								if(award!=null&&(award.getCoin()>0||
										(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
									QuestopiaDialog dialog = new QuestopiaDialog(AllPlayGameLineActivity.this, new QuestopiaDialog.OnDialogInterface() {	
										@Override
										public void dialogDissmiss() {
											// Status 3 is stored on the shared game object in the
											// application before finishing.
											speedBuildGame.setUserStatus(3);
											application.setSpeedBuildGame(speedBuildGame);
											finish();
										}
										@Override
										public void clickButton2() {
										}
										@Override
										public void clickButton1() {
										}
									});
									dialog.showAwardDialog(award);
								}else{
									speedBuildGame.setUserStatus(3);
									application.setSpeedBuildGame(speedBuildGame);
									finish();
								}
							}
							@Override
							public void sendError(String returnCode) {
								// These two return codes end the game the same way a success does.
								// Any other error closes the screen too but leaves the game as it was,
								// so the area map offers it again.
								if(returnCode.equalsIgnoreCase("GB3105137")||
										returnCode.equalsIgnoreCase("GB3105138")){
									speedBuildGame.setUserStatus(3);
									application.setSpeedBuildGame(speedBuildGame);
								}
								finish();
							}
						};
						GBExecutionPool.getExecutor().execute(new SendSpeedBuildGameLineTask(
								AllPlayGameLineActivity.this, user.getToken(), "en_US", 
								speedBuildGame.getId(), wonCoins, afterSendData));
						return;
					}
				}catch (Exception e) {
					// A NullPointerException while building the send restarts the application.
					// Other exceptions fall through to the next-question code below.
					if(e instanceof NullPointerException){
						Util.restartApplication(AllPlayGameLineActivity.this);
						return;
					}
				}
				questionNum++;
				initAllPlayGameLineView();
				
				// Both animations are loaded fresh each round, so the listener set below belongs
				// only to this round's slide-out.
				rightToLeftInAnim = AnimationUtils.loadAnimation(AllPlayGameLineActivity.this, R.anim.in_right_to_left);
				rightToLeftOutAnim = AnimationUtils.loadAnimation(AllPlayGameLineActivity.this, R.anim.out_right_to_left);
				
				if(questionNum%2==0){
					allPlayGameLineView1.startAnimation(rightToLeftInAnim);
					// The incoming view is made visible because the previous onAnimationEnd set it
					// to GONE.
					allPlayGameLineView1.setVisibility(View.VISIBLE);
					allPlayGameLineView2.startAnimation(rightToLeftOutAnim);
				}else{
					allPlayGameLineView2.startAnimation(rightToLeftInAnim);
					allPlayGameLineView2.setVisibility(View.VISIBLE);
					allPlayGameLineView1.startAnimation(rightToLeftOutAnim);
				}
				rightToLeftOutAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// Parity has already moved on, so the view hidden here is the one that
						// just slid out. The button comes back only when this animation ends.
						if(questionNum%2==0){
							allPlayGameLineView2.setVisibility(View.GONE);
						}else{
							allPlayGameLineView1.setVisibility(View.GONE);
						}
						allPlayGameLineBottomView.setCanTapButton(true);
					}
				});
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			// The back key is consumed, so the round cannot be left with it.
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending message 0 stops the no-network retry loop and the next-round step once
		// the activity is gone.
		handler.removeMessages(0);
		allPlayGameCoinAnimation.destroyView();
	}
	
	//结果动画结束后允许收集金币
	@Override
	public void resultAnimationEnd() {
		// Re-enables the button that the check path disabled, and lets the collect action go
		// through.
		allPlayGameLineBottomView.setCanCollectCoin(true);
		allPlayGameLineBottomView.setCanTapButton(true);
	}
	//第几次加币币了
	@Override
	public synchronized void coinsAdd(int num, int coins) {
		// tempCoins[num] keeps the highest count reported by flight num. Each higher report adds
		// exactly one to the counter, whatever the jump; reports of 1, 2, 2, 3 give three
		// increments.
		if(coins>tempCoins[num]){
			currentCoins++;
			GameSoundPlay.playSound(this, 1);
			tempCoins[num] = coins;
			allPlayGameLineBottomView.setCoins(currentCoins);
		}
	}
	//第几次币的动画结束
	@Override
	public synchronized void coinAddEnd(int num, int coins) {
		// The end sound always plays; the final count adds one more only if no earlier report
		// reached it.
		GameSoundPlay.playSound(this, 2);
		if(coins>tempCoins[num]){
			currentCoins++;
			tempCoins[num] = coins;
			allPlayGameLineBottomView.setCoins(currentCoins);
		}
	}
}
