/*
 * Signs the player in through a Facebook session and the game server, then loads game data and the
 * friend list, and plays the daily-login coin reward. login() opens the active session, and
 * SessionStatusCallback reacts to the open state by arming a 60-second timeout and calling
 * getUserInfo. getUserInfo queries the user's uid and name, stores the User in the application and
 * posts LOGIN to the handler, which runs LoginTask. The LoginTask callback saves the server user
 * id, fetches friends and, unless a game is being created, calls getAllData. getAllData ends in a
 * RESET_VIEW broadcast that reaches the subclass's afterGetAllData. The timer and
 * isShowRetryDialog are shared by the timeout path and the query callback, so only whichever
 * finishes first acts.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.minetia.gblibrary.util.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.GetAllDataTask;
import com.dratavio.questopia.task.GetFacebookFriendsTask;
import com.dratavio.questopia.task.LoginTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.AreaMapTopAndBottomView;
import com.dratavio.widgets.CoinAddAnimation;
import com.dratavio.widgets.DailyPlayComboView;
import com.dratavio.widgets.QuestopiaDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginActivity extends Activity {
	private static final String TAG = "BaseLoginActivity";
	/**
	 * Handler message codes: MODIFY_COIN_NUM shows an intermediate coin total, COIN_ADD_END shows
	 * the final total and closes the reward dialogs, LOGIN starts the server login, and
	 * SHOW_RETRY_DIALOG reports the login timeout.
	 */
	private static final int MODIFY_COIN_NUM = 0;
	private static final int LOGIN = 1;
	private static final int COIN_ADD_END = 2;
	private static final int SHOW_RETRY_DIALOG = 3;
	/**
	 * Replaced by a fresh User in getUserInfo, and re-read from the application after server login
	 * and on RESET_VIEW.
	 */
	protected User user;
	/**
	 * Filled locally from the friend query when selectFriendType is 0, with entries appended to
	 * any existing list. It is replaced by the server's list when selectFriendType is 1.
	 */
	protected ArrayList<User> facebookFriends;
	/**
	 * 0:login
	 * 1:loginToQuestopia
	 */
	protected int loginType; 
	/**
	 * -1:none
	 * 0:load all data
	 * 1:just return facebook friends list
	 */
	protected int selectFriendType = -1;
	private ProgressDialog progressDialog;
	protected Session.StatusCallback callback = new SessionStatusCallback();
	/**
	 * Set by login, loginToQuestopia and findFacebookFriends. When true, a completed login skips
	 * getAllData and calls afterGetAllData directly, provided selectFriendType is 0.
	 */
	private boolean isCreateGame;
	protected QuestopiaApplication application;
	/**
	 * Screen scale factors read from preferences; they convert the fixed layout coordinates used
	 * by the coin animation.
	 */
	protected float widthRate;
	protected float heightRate;
	protected AreaMapTopAndBottomView mapTopAndBottomView;
	protected Dialog continueLoginDialog;
	private DailyPlayComboView dailyPlayComboView;
	protected CoinAddAnimation coinAddAnimation;
	protected Dialog coinAnimationDialog;
	protected QuestopiaPref questopiaPref;
	/**
	 * Holds at most one pending 60-second login timeout; stopTimer cancels it and clears the
	 * reference.
	 */
	private Timer timer;
	/**
	 * Claimed by whichever runs first, the friend-info response or the retry dialog, so the other
	 * backs off. It is reset to false each time the session opens.
	 */
	private boolean isShowRetryDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		questopiaPref = new QuestopiaPref(this);
		application = (QuestopiaApplication) getApplication();
		user = application.getCurrentUser();
		// An empty stored userId means the server login has never completed, so loginType is 1.
		// After a successful login the id is saved and later launches take loginType 0.
		if(questopiaPref.getString("userId").equals("")){
			loginType = 1;
		}else{
			loginType = 0;
		}
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		isCreateGame = false;
		// Ensures an active session exists before login, findFacebookFriends and the lifecycle
		// hooks call getActiveSession.
		initSession(savedInstanceState);
		// Registered for the whole activity lifetime and unregistered in onDestroy. getAllData's
		// completion sends this broadcast.
		registerReceiver(resetViewReceiver, new IntentFilter(RESET_VIEW));
	}
	
	public static final String RESET_VIEW = "resetView";
	/**
	 * Runs after getAllData finishes, immediately or once the award dialog closes. It refreshes
	 * user from the application and hands control to the subclass.
	 */
	private BroadcastReceiver resetViewReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			loginType = 0;
			user = application.getCurrentUser();
			
			afterGetAllData();
		}
	};
	
	/**
	 * Checks the device and the manifest through GCMRegistrar, then returns the stored
	 * registration id. The LOGIN handler treats an exception or a null result as an empty push
	 * token.
	 */
	private String getGCMRegisterId(){
		checkNotNull(getString(R.string.server_url), "SERVER_URL");
        checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
 
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
 
        // Make sure the manifest permissions was properly set 
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        return regId;
	}
	
	/**
     * Throws if a required configuration value is missing.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
     }
    
    /**
     * When offline, only a toast is shown. Otherwise GetAllDataTask runs on the shared executor,
     * and it is given the user's server token only if isHadToken is true. If the returned award
     * has coins or decorations, an award dialog is shown and RESET_VIEW is broadcast when it
     * closes; otherwise RESET_VIEW is broadcast at once.
     */
    protected void getAllData(boolean isHadToken){
    	if(!Utils.isConnect(this)){
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		}else{
			try {
				String token = null;
				if(isHadToken) token = user.getToken();
				GBExecutionPool.getExecutor().execute(new GetAllDataTask(this, token, "en_US", 0l, true, Util.getTimeZoneOffset(),new AfterSendData() {
					
					@Override
					public void sendError(String errorCode) {
						
					}
					
					@Override
					public void afterSend(Award award) {
						
						if(award != null && (award.getCoin() > 0 || 
								(award.getDecorations() != null && !award.getDecorations().isEmpty()))){
							QuestopiaDialog questopiaDialog = new QuestopiaDialog(BaseLoginActivity.this, new QuestopiaDialog.OnDialogInterface() {
								
								@Override
								public void dialogDissmiss() {
									Intent intent = new Intent(RESET_VIEW);
									sendBroadcast(intent);
								}
								
								@Override
								public void clickButton2() {
									
								}
								
								@Override
								public void clickButton1() {
									
								}
							});
							questopiaDialog.showAwardDialog(award);
						}else{
							Intent intent = new Intent(RESET_VIEW);
							sendBroadcast(intent);
						}
					}
				}));
			} catch (Exception e) {
				// A NullPointerException while building or submitting the task, for example with
				// no user, restarts the application. Any other exception ends the call with no
				// further action.
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
				}
			} 
		}
    }
    
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MODIFY_COIN_NUM:
				if(mapTopAndBottomView!=null){
					// msg.obj is a boxed Integer: the starting coin count plus the number of coins
					// animated so far.
					int coin = (Integer) msg.obj;
					mapTopAndBottomView.setCoins(coin);
				}
				break;
			
			case LOGIN:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!Utils.isConnect(BaseLoginActivity.this)) {
					Toast.makeText(BaseLoginActivity.this, getString(R.string.no_network_info),
							Toast.LENGTH_SHORT).show();
				} else {
					// Uses the telephony device id when available and falls back to the secure
					// ANDROID_ID when it is null.
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String deviceId;
					if (tm.getDeviceId() != null) {
						deviceId = tm.getDeviceId();
					} else {
						deviceId = Settings.Secure.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID);
					}
					String pushToken = "";
					try {
						pushToken = getGCMRegisterId();
					} catch (Exception e) {
					}
					if (pushToken == null) {
						pushToken = "";
					}
					// Uses the third-party token and profile fields that getUserInfo stored on the
					// user just before posting LOGIN.
					LoginTask loginTask = new LoginTask(
							BaseLoginActivity.this, user.getThirdPartyToken(),
							"en_US", "1",
							user.getImgUrl(), deviceId, pushToken,
							"Android", user.getDisplayname(),
							Util.getTimeZoneOffset(), new AfterSendData() {
								
								@Override
								public void sendError(String errorCode) {
									
								}
								
								@Override
								public void afterSend(Award award) {
									// Saving the server id here is what makes the next onCreate
									// choose loginType 0.
									user = application.getCurrentUser();
									questopiaPref.putString("userId", user.getId());
									loginType = 0;
									// In game-creation mode getAllData is skipped below, so the
									// subclass hook is called here instead.
									if (isCreateGame && selectFriendType == 0) {
										afterGetAllData();
									}
									// A first-login award shows a fixed welcome message, and the
									// friend and data loading waits until the dialog closes.
									// Without an award, loading starts immediately.
									if(award != null && (award.getCoin() > 0 || 
											(award.getDecorations() != null && !award.getDecorations().isEmpty()))){
										QuestopiaDialog questopiaDialog = new QuestopiaDialog(BaseLoginActivity.this,
												new QuestopiaDialog.OnDialogInterface() {
											
											@Override
											public void clickButton2() {
												
											}
											
											@Override
											public void clickButton1() {
												
											}
											
											@Override
											public void dialogDissmiss() {
												findFacebookFriends(isCreateGame);
												if(!isCreateGame) getAllData(true);
											}
										});
										
										
										questopiaDialog.showMessageDialog(true, getString(R.string.login_first_title), 
												false, getString(R.string.login_first_time), false, 
												R.drawable.golden_reward, getString(R.string.nice), null);
									}else{
										findFacebookFriends(isCreateGame);
										if(!isCreateGame) getAllData(true);
									}
								}
							});
					GBExecutionPool.getExecutor().execute(loginTask);
				}
				break;
			case COIN_ADD_END:
				if(mapTopAndBottomView!=null){
					int coin = (Integer) msg.obj;
					mapTopAndBottomView.setCoins(coin);
				}
				
				// Closes both the coin animation dialog and the daily combo dialog once the last
				// coin has landed.
				coinAnimationDialog.dismiss();
				continueLoginDialog.dismiss();
				break;
			case SHOW_RETRY_DIALOG:
				// The timer can still fire after the retry dialog has been shown, so the flag
				// prevents a second dialog.
				if(!isShowRetryDialog) showRetryDialog();
				break;
			}
		};
		
	};
	
	/**
	 * Claims the flag so that a late friend-info response is ignored, cancels the timeout and
	 * hides the spinner. The retry button calls login(false) whatever mode started the attempt.
	 */
	private void showRetryDialog(){
		isShowRetryDialog = true;
		stopTimer();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		QuestopiaDialog questopiaDialog = new QuestopiaDialog(
				BaseLoginActivity.this, new QuestopiaDialog.OnDialogInterface() {

					@Override
					public void dialogDissmiss() {

					}

					@Override
					public void clickButton2() {
						
					}

					@Override
					public void clickButton1() {
						login(false);
					}
				});
		questopiaDialog.showMessageDialog(true,
				getString(R.string.check_your_connection), false,
				getString(R.string.check_and_try_again), false, 0,
				getString(R.string.retry),
				null);
	}
	
	private void stopTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
    
	/**
	 * Records the mode, then opens the session. A session that is neither opened nor closed, such
	 * as one just created in initSession, is opened for read. Any other session goes through
	 * openActiveSession with the login UI allowed. Offline, only a toast is shown. The rest of the
	 * flow continues in SessionStatusCallback.
	 */
	protected void login(boolean isCreateGame){
		this.isCreateGame = isCreateGame;
		boolean isNetEnable = Utils.isConnect(this);
		if (isNetEnable) {
			Session session = Session.getActiveSession();
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(callback));
			} else {
				Session.openActiveSession(this, true, callback);
			}
		} else {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Asks for confirmation first. Only the second button starts login; the cancel button does
	 * nothing.
	 */
	protected void loginToQuestopia(final boolean isCreateGame){
		this.isCreateGame = isCreateGame;
		QuestopiaDialog questopiaDialog = new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {
				
			}
			
			@Override
			public void clickButton2() {
				login(isCreateGame);
			}
			
			@Override
			public void clickButton1() {
				
			}
		});
		questopiaDialog.showMessageDialog(true, getString(R.string.dlg109_title), 
				false, getString(R.string.dlg109_body), false, 0, getString(R.string.cancel), 
				getString(R.string.dlg109_button2));
	}
	
	/**
	 * Keeps an existing active session. Otherwise it restores one from saved state if available,
	 * creates a new one if not, and sets the result as active.
	 */
	private void initSession(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, callback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}
	}

	/**
	 * Shows a cancelable spinner and runs an FQL query for the current user's uid and name. The
	 * response continues the login on the handler.
	 */
	private void getUserInfo(final Session session) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setCancelable(true);
		progressDialog.setContentView(new ProgressBar(this));
		String fqlQuery = "SELECT uid, name FROM user WHERE uid = me()";
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		Request request = new Request(session, "/fql", params, HttpMethod.GET,
				new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						
						// If the timeout already showed the retry dialog, the response is dropped.
						// Otherwise the flag and the timer cancellation stop the retry dialog from
						// appearing later.
						if(!isShowRetryDialog) {
							isShowRetryDialog = true;
							stopTimer();
							GBLogUtil.i(TAG, "response:" + response.toString());
							user = new User();
							GraphObject graphObject = response.getGraphObject();
							// A null graph object, meaning the request failed, leads to the retry
							// dialog. A response without usable rows still proceeds, with a user
							// that has only the access token set.
							if(graphObject != null){
								try {
									if (graphObject.getProperty("data") != null) {
										JSONArray userArray = new JSONArray(graphObject.getProperty("data")
												.toString());
										if (userArray != null && userArray.length() > 0) {
											JSONObject object = (JSONObject) userArray.get(0);
											String disPlayName = object.getString("name");
											String thirdPartyId = object.getString("uid");
											String imgUrl = Util.getImgUrlByFacebookId(thirdPartyId);
											user.setDisplayname(disPlayName);
											user.setThirdPartyId(thirdPartyId);
											user.setImgUrl(imgUrl);
											user.setThirdPartyType("1");
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Set even when JSON parsing failed, so LoginTask always receives
								// the session's access token.
								user.setThirdPartyToken(session.getAccessToken());
								application.setUser(user);
								handler.sendEmptyMessage(LOGIN);
							} else {
								showRetryDialog();
							}
						}
						
					}

				});
		Request.executeBatchAsync(request);
	}

	protected abstract void afterGetAllData();
	
	/**
	 * Queries the uid, name and picture of the current user's friends with the active session. The
	 * result goes to handleFacebookFriendsStr.
	 */
	protected void findFacebookFriends(boolean isCreateGame) {
		this.isCreateGame = isCreateGame;
		String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE uid IN ("
				+ "SELECT uid2 FROM friend WHERE uid1 = me())";
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		Session session = Session.getActiveSession();
		Request request = new Request(session, "/fql", params, HttpMethod.GET,
				new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						GraphObject graphObject = response.getGraphObject();
						response.getError();
						// With no data, only the spinner is dismissed; nothing is parsed and
						// nothing is sent to the server.
						if (graphObject != null
								&& graphObject.getProperty("data") != null) {
							String friendStr = graphObject.getProperty("data")
									.toString();
							
							handleFacebookFriendsStr(friendStr);
							
						}

					}

				});
		Request.executeBatchAsync(request);
	}
	
	/**
	 * When selectFriendType is 0, it builds User objects from the raw JSON, skipping any entry
	 * that fails to parse. In every case it then forwards the unparsed string to the server.
	 */
	private void handleFacebookFriendsStr(String friendStr){
		if(selectFriendType == 0){
			JSONArray array = null;
			try {
				array = new JSONArray(friendStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(array != null){
				if(facebookFriends == null){
					facebookFriends = new ArrayList<User>();
				}
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject o;
					try {
						o = (JSONObject) array.get(i);
						String disPlayName = o.getString("name");
						String thirdPartyId = o.getString("uid");
						String imgUrl = Util.getImgUrlByFacebookId(thirdPartyId);
						User user = new User();
						user.setDisplayname(disPlayName);
						user.setThirdPartyId(thirdPartyId);
						user.setImgUrl(imgUrl);
						user.setThirdPartyType("1");
						facebookFriends.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The outer check already requires selectFriendType 0, so the local list reaches
				// the subclass only in game-creation mode.
				if(isCreateGame && selectFriendType == 0){
					initFacebookFriends();
				}
			}
		}
		
		sendFriendsToServer(friendStr);
	}
	
	/**
	 * For selectFriendType 1 it shows a spinner while the server resolves the friends.
	 * GetFacebookFriendsTask sends the raw friend data with the server token. Its callback
	 * switches to the UI thread, stores the friends in the application, and for type 1 replaces
	 * facebookFriends and calls initFacebookFriends. An award with coins or decorations is then
	 * shown.
	 */
	private void sendFriendsToServer(String friendStr){
		if(selectFriendType == 1){
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setCancelable(true);
			progressDialog.setContentView(new ProgressBar(this));
		}
		if (!Utils.isConnect(BaseLoginActivity.this)) {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				GBExecutionPool.getExecutor().execute(
						new GetFacebookFriendsTask(BaseLoginActivity.this,
								user.getToken(), "en_US", friendStr,
								new GetFacebookFriendsTask.AfterGetFacebookFriends() {

									@Override
									public void after(
											final ArrayList<User> friends, final Award award) {

										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (progressDialog != null
														&& progressDialog.isShowing()) {
													progressDialog.dismiss();
												}
												application.setFriends(friends);
												if(selectFriendType == 1){
													facebookFriends = friends;
													initFacebookFriends();
												}
												if (award != null
														&& (award.getCoin() > 0 || (award
																.getDecorations() != null && !award
																.getDecorations().isEmpty()))) {
													QuestopiaDialog questopiaDialog = new QuestopiaDialog(
															BaseLoginActivity.this,
															new QuestopiaDialog.OnDialogInterface() {

																@Override
																public void dialogDissmiss() {

																}

																@Override
																public void clickButton2() {

																}

																@Override
																public void clickButton1() {

																}
															});
													questopiaDialog.showAwardDialog(award);
												}
											}
										});

									}
								}));
			} catch (Exception e) {
				// Same handling as in getAllData: a NullPointerException restarts the application,
				// and other exceptions are dropped.
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
				}
			}
		}
	}
	
	protected abstract void initFacebookFriends();
	
	/**
	 * continueLoginDays is 1-based and indexes day arrays as continueLoginDays - 1, so it must be
	 * at least 1. A new dialog is built only if none is currently showing. The dialog cannot be
	 * cancelled by Back; only the close button or the reward path dismisses it.
	 */
	protected void showDailyPlayComboDialog(final int continueLoginDays) {
		if (continueLoginDialog == null || !continueLoginDialog.isShowing()) {
			continueLoginDialog = new Dialog(BaseLoginActivity.this, R.style.dialog2);
			continueLoginDialog.setCancelable(false);
			View view = LayoutInflater.from(BaseLoginActivity.this).inflate(
					R.layout.daily_play_combo_dialog, null);
			dailyPlayComboView = (DailyPlayComboView) view
					.findViewById(R.id.dailyPlayComboView);
			dailyPlayComboView.setDayArray(continueLoginDays - 1,
					System.currentTimeMillis());
			dailyPlayComboView.setGetBricksComplete(new DailyPlayComboView.GetBricksComplete() {

				@Override
				public void complete() {

					// Streak days 1 to 4 give coins. For example, day 3 gives
					// CONTINUE_LOGIN_COINS[2] coins. Day 5 and later take the decoration path.
					if (continueLoginDays < 5) {
						// Without the map view or a user, no animation runs and the dialog stays
						// open, but the preference is still reset below.
						if (mapTopAndBottomView != null && user != null) {
							coinAnimationDialog = new Dialog(BaseLoginActivity.this,
									R.style.dialog2);
							coinAddAnimation = new CoinAddAnimation(BaseLoginActivity.this);
							// The coins fly to the fixed point (110, 1740), scaled to the screen.
							// For example, widthRate 0.5 gives x = 55.
							coinAddAnimation.setEndPointF(new PointF(110 * widthRate,
									1740 * heightRate));
							coinAnimationDialog.setContentView(coinAddAnimation);
							coinAnimationDialog.getWindow().setBackgroundDrawableResource(
									R.color.transparent);
							coinAnimationDialog.show();
							int coin = DailyPlayComboView.CONTINUE_LOGIN_COINS[continueLoginDays - 1];
							final int firstCoin = user.getCoin();
							// The model total is updated at once; the displayed count catches up
							// one coin per step.
							user.setCoin(firstCoin + coin);

							coinAddAnimation.startCoinAnimation();
							coinAddAnimation.setAnimationTotalNum(coin);
							final int totalCoin_ = coin;
							// Animates one coin every 200 ms. For 3 coins it posts MODIFY_COIN_NUM
							// with first+1, then first+2, and finally COIN_ADD_END with first+3,
							// about 600 ms in all.
							new Thread(new Runnable() {

								@Override
								public void run() {

									for (int i = 1; i <= totalCoin_; i++) {

										if (coinAddAnimation != null) {
											PointF pointF = dailyPlayComboView
													.getGoldLocation(continueLoginDays - 1);
											PointF startPointF = new PointF(pointF.x
													* widthRate, pointF.y * heightRate);
											coinAddAnimation.setAnimationdetail(i - 1,
													startPointF, true, 1);
										}
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										GameSoundPlay.playSound(BaseLoginActivity.this,
												1);
										Message msg = new Message();
										if (i < totalCoin_) {
											msg.what = MODIFY_COIN_NUM;
										} else {
											msg.what = COIN_ADD_END;
											// The animation is stopped before the final message,
											// and that message closes both dialogs.
											coinAddAnimation.stopFlag();
										}
										msg.obj = (firstCoin + i);
										handler.sendMessage(msg);
									}
								}
							}).start();
						}
					} else {
						// Decoration rewards close the dialog at once and clear the continue-login
						// mark on each decoration in the application.
						continueLoginDialog.dismiss();
						
						ArrayList<Decoration> decorations = application.getDecorations();
						if (decorations != null && !decorations.isEmpty()) {
							for (Decoration decoration : decorations) {
								decoration.setFromContinueLoginAward(false);
							}
						}
					}
					// Stores -1 once the reward is collected, whichever branch ran.
					questopiaPref.putInt("continueLoginDays", -1);
				}
			});
			view.findViewById(R.id.btnClose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							continueLoginDialog.dismiss();
						}
					});
			continueLoginDialog
			.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// Stops the collect button's blinking however the dialog is dismissed.
					dailyPlayComboView.setCollectButtonBlink(false);
				}
			});
			continueLoginDialog.setContentView(view);
			continueLoginDialog.getWindow().setBackgroundDrawableResource(
					R.color.transparent);
			continueLoginDialog.show();
		}
	}
	
	/**
	 * Acts only when the session is open; other states are ignored. Each open resets the flag,
	 * replaces any earlier timer with a new 60-second timeout that posts SHOW_RETRY_DIALOG, and
	 * then requests the user's info.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
				isShowRetryDialog = false;
				stopTimer();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// Runs on the Timer's background thread, so the dialog is shown through
						// the handler.
						if(!isShowRetryDialog)
							handler.sendEmptyMessage(SHOW_RETRY_DIALOG);
					}
				}, 60000);
				getUserInfo(session);
			}
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so the analytics session matches the visible
		// lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		Session session = Session.getActiveSession();
		if (session != null) {
			// The status callback is attached only between onStart and onStop, so session changes
			// while stopped do not reach it.
			session.addCallback(callback);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(resetViewReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			// Passes the Facebook login UI's result back to the session so that a pending open can
			// finish and trigger the callback.
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		if (session != null) {
			// The saved session is restored by initSession through restoreSession on the next
			// onCreate.
			Session.saveSession(session, outState);
		}
	}

}
