/*
 * Loads the full game state from the server and stores it in the application object. run posts the
 * token, language, last sync time and time-zone offset as JSON. When a progress dialog was
 * requested, it hands the reply to the UI thread; otherwise it parses the reply on the worker
 * thread. On a success reply, initDatas stores coin packages, areas and decoration info. For a
 * logged-in user it also stores the timestamp, coins, decorations, messages and towers, merged
 * with the cached lists unless lastTime is 0. initDecorations then computes the remaining grow
 * times before the callback receives the award.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.GrowTimeCounterService;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.CoinPackage;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.Message;
import com.dratavio.questopia.model.RegistrationAward;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.model.SpeedBuildGame;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * get all datas, such as user info, decorations, messages and towers
 *
 */
public class GetAllDataTask extends BaseThread {

	private static final String TAG = "GetAllDataTask";
	
	private Context context;
	private String token;
	private String language;
	private long lastTime;
	private boolean isNeedShowDialog;
	private AfterSendData afterGetAllData;
	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;
	private int timeZoneOffset;
	
	private ProgressDialog dialog;
	
	/**
	 * The progress dialog and the inherited timer exist only when isNeedShowDialog is true;
	 * without them this class shows no retry dialog, and failures are only logged.
	 */
	public GetAllDataTask(Context context, String token, String language, long lastTime,
			boolean isNeedShowDialog, int timeZoneOffset, AfterSendData afterGetAllData){
		this.context = context;
		this.token = token;
		this.language = language;
		this.lastTime = lastTime;
		this.isNeedShowDialog = isNeedShowDialog;
		this.timeZoneOffset = timeZoneOffset;
		this.afterGetAllData = afterGetAllData;
		// ProgressDialog.show needs a thread with a Looper, so in dialog mode this task is built
		// on the UI thread.
		if (isNeedShowDialog) {
			dialog = ProgressDialog.show(context, null, null);
			dialog.setCancelable(true);
			dialog.setContentView(new ProgressBar(context));
			
			startTimer();
		}
		
		httpServerConection = new GBHttpServerConection();
	}
	
	@Override
	protected void showRetryDialog() {
		// A non-Activity context or a finishing activity ends here without any dialog, because the
		// failed cast is caught.
		try {
			Activity activity = (Activity)context;
			if (activity == null) {
				return;
			}
			
			if (activity.isFinishing()) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		isShowRetryDialog = true;
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {

			}
			
			@Override
			public void clickButton2() {
				
			}
			
			@Override
			public void clickButton1() {
				// The retry copies every argument, including isNeedShowDialog, into a new task
				// that runs on the shared executor.
				GBExecutionPool.getExecutor().execute(
						new GetAllDataTask(context, token, language, lastTime, 
								isNeedShowDialog, timeZoneOffset, afterGetAllData));
			}
		}).showMessageDialog(true, context.getString(R.string.check_your_connection),
						false, context.getString(R.string.check_and_try_again), false, 0, 
						context.getString(R.string.retry), null);
	}
	
	@Override
	public void run() {
		String postData = getPostData();
		GBLogUtil.i(TAG, postData);
		
		QuestopiaApplication app = (QuestopiaApplication)context.getApplicationContext();
		
		String url = app.getUrlMessage();
		
		if (url == null || url.trim().equals("")) {
			url = context.getString(R.string.server_url);
		}
		
		String getAllDataUrl = url + context.getString(R.string.url_get_all_data);
		GBLogUtil.i(TAG, "getAllDataUrl:" + getAllDataUrl);
		
		sparseArray = httpServerConection.connect(getAllDataUrl, 
				postData, "POST", "json");
		
		// In dialog mode the reply is handled on the UI thread, and only if the activity is alive
		// and no retry dialog has taken over. Without a dialog, initDatas and its callback run
		// directly on this worker thread.
		if (isNeedShowDialog) {
			if (!isShowRetryDialog) {
				Activity activity = (Activity)context;
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							stopTimer();
							if (isShowRetryDialog) {
								return;
							}
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							
							// A non-null array with a non-zero key at index 0 is taken as a reply
							// whose body is the value at index 0; otherwise the retry dialog is
							// offered.
							if (sparseArray != null && sparseArray.keyAt(0) != 0){
								isShowRetryDialog = true;
								String response = sparseArray.valueAt(0);
								initDatas(response);
								
							} else {
								if (!isShowRetryDialog) {
									showRetryDialog();
								}
							}

						}
					});
				} else {
					stopTimer();
				}
			}
		}else {
			String response = sparseArray.valueAt(0);
			initDatas(response);
		}
	}

	private void initDatas(String response) {
		GBLogUtil.i(TAG, "response:" + response);
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			ServerResponse severResponse = mapper.readValue(
					response, ServerResponse.class);
			String errorCode = severResponse.getErrorCode();
			// Only this code applies the data; any other code opens an error dialog and leaves the
			// cached state unchanged.
			if (errorCode.equals("GB3100000")){
				
				QuestopiaApplication app = (QuestopiaApplication)context.getApplicationContext();
				ArrayList<CoinPackage> coinPackages = severResponse.getCoinPackages();
				ArrayList<DecorationInfo> decorationInfo = severResponse.getDecorationInfo();
				
				ArrayList<Area> areas = null;
				RegistrationAward continueLoginAward = null;
				
				// Coin packages are stored whenever present, whatever the login state.
				if (coinPackages != null) {
					app.setCoinPackages(coinPackages);
				}
				
				areas = severResponse.getAreas();
				continueLoginAward = severResponse.getRegistrationAward();
				
				// A null token skips every user-specific update, so only areas, decoration info
				// and coin packages are stored; getPostData also leaves the token out.
				if (token != null) {
					long serverTime = severResponse.getTimestamp();
					app.setTimestamp(serverTime);
					
					User user = app.getCurrentUser();
					// Only the coin count is copied onto the cached user, which must already exist
					// whenever a token is given.
					user.setCoin(severResponse.getUser().getCoin());
					
					ArrayList<Decoration> decorations = severResponse.getDecorations();
					ArrayList<Message> messages = severResponse.getMessages();
					ArrayList<Tower> towers = severResponse.getTowers();
					
					ArrayList<Decoration> oldDecorations = app.getDecorations();
					ArrayList<DecorationInfo> oldDecorationInfos = app.getDecorationInfo();
					ArrayList<Message> oldMessages = app.getMessages();
					ArrayList<Tower> oldTowers = app.getTowers();
					
					SpeedBuildGame speedGame = severResponse.getSpeedBuildGame();
					if (speedGame != null)
						app.setSpeedBuildGame(speedGame);
					
					// A lastTime of 0 marks a first load. The grow timer service is started with
					// the server time, and the server lists replace the cache without merging.
					if (lastTime == 0) {
						Intent serviceIntent = new Intent(context, GrowTimeCounterService.class);
						serviceIntent.putExtra("serverTime", serverTime);
						context.startService(serviceIntent);
						
						if (decorations != null && !decorations.isEmpty()) {
							for (Decoration de : decorations) {
								// Area ids count from 1. A placed decoration (not in the warehouse
								// and areaId not -1) with areaId 3 increments the counter of
								// areas.get(2), so the reply must contain areas.
								if (de.getIsWarehouse() == 0 && de.getAreaId() != -1) {
									Area area = areas.get(de.getAreaId() - 1);
									area.setCurrentDecorations(area.getCurrentDecorations() + 1);
								}
							}
						}
					}else {
						// The same merge rule applies to each list. Cached items whose id is
						// missing from the new list are appended to it, and a null or empty new
						// list keeps the cached one. For example, cached ids 1,2,3 and new ids 2,4
						// give 2,4,1,3.
						if (oldDecorations != null && !oldDecorations.isEmpty()) {
							if (decorations != null && !decorations.isEmpty()) {
								
								ArrayList<Decoration> toAddDecorations = new ArrayList<Decoration>();
								for (Decoration de : oldDecorations) {
									boolean isHad = false;
									for (Decoration de_2 : decorations) {
										if (de.getId() == de_2.getId()) {
											isHad = true;
											break;
										}
									}
									if (!isHad) {
										toAddDecorations.add(de);
									}
								}
								
								decorations.addAll(toAddDecorations);
							}else {
								decorations = oldDecorations;
							}
						}
						
						if (oldDecorationInfos != null && !oldDecorationInfos.isEmpty()) {
							if (decorationInfo != null && !decorationInfo.isEmpty()) {
								
								ArrayList<DecorationInfo> toAddDecorations = new ArrayList<DecorationInfo>();
								for (DecorationInfo dec_2 : oldDecorationInfos) {
									boolean isHad = false;
									for (DecorationInfo dec_3 : decorationInfo) {
										if (dec_2.getId() == dec_3.getId()) {
											isHad = true;
											break;
										}
									}
									if (!isHad) {
										toAddDecorations.add(dec_2);
									}
								}
								
								decorationInfo.addAll(toAddDecorations);
							}else {
								decorationInfo = oldDecorationInfos;
							}
						}
						
						if (oldMessages != null && !oldMessages.isEmpty()) {
							if (messages != null && !messages.isEmpty()) {
								
								ArrayList<Message> toAddMessages = new ArrayList<Message>();
								for (Message me1 : oldMessages) {
									boolean isHad = false;
									for (Message me2 : messages) {
										if (me1.getId() == me2.getId()) {
											isHad = true;
											break;
										}
									}
									if (!isHad) {
										toAddMessages.add(me1);
									}
								}
								
								messages.addAll(toAddMessages);
							}else {
								messages = oldMessages;
							}
						}
						
						if (oldTowers != null && !oldTowers.isEmpty()) {
							if (towers != null && !towers.isEmpty()) {
								
								ArrayList<Tower> toAddTowers = new ArrayList<Tower>();
								for (Tower cur : oldTowers) {
									boolean isHad = false;
									for (Tower pre : towers) {
										if (cur.getId() == pre.getId()) {
											isHad = true;
											// A tower present in both lists carries the cached
											// lastLevel over to the new object, which replaces the
											// cached one.
											pre.setLastLevel(cur.getLastLevel());
											break;
										}
									}
									if (!isHad) {
										toAddTowers.add(cur);
									}
								}
								
								towers.addAll(toAddTowers);
							}else {
								towers = oldTowers;
							}
						}
					}
					
					app.setDecorations(decorations);
					initDecorations(decorations, decorationInfo, serverTime);
					app.setMessages(messages);
					app.setTowers(towers);
					
					if (continueLoginAward != null) {
						int continueDays = continueLoginAward.getContinueDays();
						new QuestopiaPref(context).putInt("continueLoginDays", continueDays);
						// The day count is saved to preferences first. Below 5 consecutive days,
						// the award coins are subtracted from the coin count just copied from the
						// server. From 5 days on, each stored decoration whose id matches an award
						// decoration is flagged as coming from the award.
						if (continueDays < 5) {		
							user.setCoin(user.getCoin() - continueLoginAward.getCoins());
						}else {	//mark the decorations given as reward
							ArrayList<Decoration> CLderocations = continueLoginAward.getDecorations();
							if (decorations != null && CLderocations != null) {
								for (Decoration cl : CLderocations) {
									for (Decoration decoration : decorations) {
										if (cl.getId() == decoration.getId()) {
											decoration.setFromContinueLoginAward(true);
											break;
										}
									}
								}
							}
						} 
					}
				}
				
				if (areas != null && !areas.isEmpty()) {
					app.setAreas(areas);
				}
				
				if (decorationInfo != null && !decorationInfo.isEmpty()) {
					app.setDecorationInfo(decorationInfo);
				}
				
				// The callback runs after all state is stored, on whichever thread called
				// initDatas.
				afterGetAllData.afterSend(severResponse.getAward());
				
			}else {
				ErrorCodeDialog errorCodeDialog = new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
					
					@Override
					public void handle(String errorCode) {

					}
				});
				
				errorCodeDialog.showErrorDialog(context, errorCode);
			}
			
		} catch (JsonParseException e) {
			e.printStackTrace();
			// Parse failures show the retry dialog only in dialog mode; otherwise they are just
			// logged.
			if (isNeedShowDialog) {
				showRetryDialog();
			}
		} catch (JsonMappingException e) {
			e.printStackTrace();
			if (isNeedShowDialog) {
				showRetryDialog();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (isNeedShowDialog) {
				showRetryDialog();
			}
		}
	}
	
	/**
	 * Grow data comes from the DecorationInfo whose id equals the decoration's type, and warehouse
	 * items are skipped. For a growing decoration (status 1), restTime = beginGrowTime + growTime
	 * - serverTime, e.g. 1000 + 300 - 1200 = 100. A negative result such as -100 is clamped to -1
	 * and the status becomes 2. The whole list is then sent to GrowTimeCounterService.
	 */
	private void initDecorations(ArrayList<Decoration> decorations, ArrayList<DecorationInfo> decorationInfo, long serverTime) {
		if (decorations != null && !decorations.isEmpty()) {
			long restTime = 0;
			long growTime = 0;
			for (Decoration de : decorations) {
				if (de.getIsWarehouse() == 1) {
					continue;
				}
				for (DecorationInfo dec : decorationInfo) {
					if (de.getType() == dec.getId()) {
						if (de.getGrowStatutus() == 1) {
							growTime = dec.getGrowTime();
							de.setGrowTime(growTime);
							restTime = de.getBeginGrowTime() + growTime - serverTime;
							if (restTime < 0) {
								restTime = -1;
							}
							de.setRestTime(restTime);
							if (restTime < 0) {
								de.setGrowStatutus(2);
							}
						}
					}
				}
			}
			
			Intent serviceIntent = new Intent(context, GrowTimeCounterService.class);
			serviceIntent.putExtra("decorations", decorations);
			context.startService(serviceIntent);
		}
	}

	/**
	 * The token is put only when non-null; a JSONException is only logged, and the fields put so
	 * far are returned.
	 */
	private String getPostData(){
		JSONObject jObject = new JSONObject();
		
		try {
			if(token != null){
				jObject.put("token", token);
			}
			jObject.put("language", language);
			jObject.put("lastTime", lastTime);
			jObject.put("timeZoneOffset", timeZoneOffset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObject.toString();
	}
}
