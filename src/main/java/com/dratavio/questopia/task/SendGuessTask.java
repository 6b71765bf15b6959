/*
 * Uploads a guess with an attached file on an executor thread and handles the server's reply on
 * the UI thread. The constructor shows a progress dialog and calls startTimer, so a task is built
 * on the UI thread and then handed to the executor. run resolves the URL, sends the multipart
 * upload, stops the timer and, unless the inherited isShowRetryDialog flag is already set, parses
 * the reply. That flag is the state shared by run and showRetryDialog: once either sets it, the
 * other path does nothing more. Reply code GB3100000 goes to the AfterSendData callback; other
 * codes show ErrorCodeDialog, and three of them reopen MainActivity.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.MainActivity;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGuessTask extends BaseThread {
	
	private static final String TAG = "SendGuessTask";
	
	/**
	 * Expected to be an Activity: run casts it to post back to the UI thread, and the error
	 * handler finishes it; showRetryDialog returns quietly if the cast fails.
	 */
	private Context context;
	
	/**
	 * These values are kept so the retry button can build an identical new task; all of them
	 * except filePath and fieldName also go into the paraJson field.
	 */
	private String token;
	private String language;
	private int coins;
	private String guessText;
	private int gameId;
	private String filePath;
	private String fieldName;
	private int fileType;
	
	private AfterSendData afterSendGuess;
	
	private ProgressDialog dialog;
	
	/**
	 * Written by the upload on the worker thread and read by the Runnable posted to the UI thread.
	 */
	private SparseArray<String> sparseArray;
	
	public SendGuessTask (Context context, String token, String language, int coins, String guessText, int gameId, 
			              String filePath, String fieldName, int fileType, AfterSendData afterSendGuess) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.coins = coins;
		this.guessText = guessText;
		this.gameId = gameId;
		this.filePath = filePath;
		this.fieldName = fieldName;
		this.fileType = fileType;
		this.afterSendGuess = afterSendGuess;
		
		// The dialog is cancelable, but nothing listens for the cancel, so dismissing it by hand
		// does not stop the upload or the callback.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		
		// Called from the constructor, before the task is queued; both the UI-thread Runnable and
		// the finishing-Activity branch in run call stopTimer.
		startTimer();
	}
	
	/**
	 * Swaps the progress dialog for a connection-error dialog whose first button queues a fresh
	 * SendGuessTask with the same arguments. It does nothing if the context is not an Activity or
	 * is finishing. The fresh task shows its own progress dialog and starts its own timer.
	 */
	@Override
	protected void showRetryDialog() {
		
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
		
		// Set before the dialog appears, so a reply that arrives later is dropped rather than also
		// reaching the callback.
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
				// Retry builds a new task rather than rerunning this one, because this instance
				// already has the flag set and its progress dialog dismissed.
				GBExecutionPool.getExecutor().execute(new SendGuessTask(context, token, language, coins, guessText, gameId, 
						                                                filePath, fieldName, fileType, afterSendGuess));
			}
		}).showMessageDialog(true,
				             context.getString(R.string.check_your_connection), 
				             false,
				             context.getString(R.string.check_and_try_again),
				             false, 0,
				             context.getString(R.string.retry), null);
	}

	/**
	 * The server address is the application's stored URL, or the string-resource default when the
	 * stored one is null or blank. For example, a stored "  " falls back to the default. The guess
	 * endpoint path is appended to it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		
		QuestopiaApplication application = (QuestopiaApplication)context.getApplicationContext();
		String serverUrl = application.getUrlMessage();
		if (serverUrl == null || serverUrl.trim().equals("")) {
			serverUrl = context.getString(R.string.server_url);
		}
		String sendGuessUrl = serverUrl + context.getString(R.string.url_send_guess);
		GBLogUtil.i(TAG, "sendGuessUrl:" + sendGuessUrl);
		
		// Blocks this worker thread. It sends the file at filePath under the form field fieldName,
		// with the single extra field from getUploadMap.
		sparseArray = GBHttpServerConection.uploadFile(sendGuessUrl, filePath, fieldName, getUploadMap(), "upload");
		
		// Checked here to skip posting when the retry dialog has already taken over, and checked
		// again on the UI thread because the flag can change between the two checks.
		if (!isShowRetryDialog) {
			Activity activity = (Activity)context;
			// For a missing or finishing Activity, no dialog or callback runs; only the timer is
			// stopped.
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
						
						// If the result is null or its first key is 0, the call counts as failed
						// and the retry dialog opens instead.
						if (sparseArray != null && sparseArray.keyAt(0) != 0) {
							// Marks the reply as handled before parsing, so any later check of the
							// flag treats this task as finished.
							isShowRetryDialog = true;
							String response = sparseArray.valueAt(0);
							GBLogUtil.i(TAG, "response:" + response);
							
							ObjectMapper objectMapper = new ObjectMapper();
							try {
								ServerResponse serverResponse = objectMapper.readValue(response, ServerResponse.class);
								String errorCode = serverResponse.getErrorCode();
								// Only GB3100000 hands the award to the callback. Every other code
								// goes to ErrorCodeDialog, whose handler acts after the user taps
								// its button.
								if (errorCode.equals("GB3100000")) {
									if (afterSendGuess != null) {
										afterSendGuess.afterSend(serverResponse.getAward());
									}
								} else {
									new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
										
										@Override
										public void handle(String errorCode) {
											// Codes are matched ignoring case here. GB3105118
											// updates the cached game in place and reopens
											// MainActivity without a full reload; GB3105115 and
											// GB3105116 reopen it with a full reload. Any other
											// code only closes the dialog.
											if (errorCode.equalsIgnoreCase("GB3105118") ) {
												// mark the game of this guess as finished and deleted
												QuestopiaApplication application = (QuestopiaApplication)context.getApplicationContext();
												ArrayList<Tower> listTowers = application.getTowers();
												if (listTowers != null && !listTowers.isEmpty()) {
													Iterator<Tower> iTower = listTowers.iterator();
													while (iTower.hasNext()) {
														Tower tower = iTower.next();
														Game game = tower.getGame();
														// Stops at the first Tower whose game id matches. If
														// no tower matches, the cache is left as it was and
														// MainActivity still opens.
														if (game.getId() == gameId) {
															game.setStatus(2);
															game.setIsDelete(1);
															break;
														}
													}
												}
												
												Intent intent = new Intent(context, MainActivity.class);
												Bundle bundle = new Bundle();
												bundle.putInt("isNeedGetAllData", MainActivity.NO_NEED_GET_ALL_DATA);
												bundle.putBoolean("isFromAfterTurn", true);
												intent.putExtras(bundle);
												// The current Activity is finished right after the
												// start, so it leaves the back stack.
												context.startActivity(intent);
												((Activity)context).finish();
											} else if (errorCode.equalsIgnoreCase("GB3105115") || errorCode.equalsIgnoreCase("GB3105116")) {
												Intent intent = new Intent(context, MainActivity.class);
												Bundle bundle = new Bundle();
												bundle.putInt("isNeedGetAllData", MainActivity.NEED_GET_ALL_DATA);
												bundle.putBoolean("isFromAfterTurn", true);
												intent.putExtras(bundle);
												context.startActivity(intent);
												((Activity)context).finish();
											}
										}
									}).showErrorDialog(context, errorCode);
								}
								
							} catch (JsonParseException e) {
								// After a parse failure the progress dialog is already closed, and
								// the retry dialog opens instead of the callback.
								e.printStackTrace();
								showRetryDialog();
							} catch (JsonMappingException e) {
								e.printStackTrace();
								showRetryDialog();
							} catch (IOException e) {
								e.printStackTrace();
								showRetryDialog();
							}
							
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
	}
	
	/**
	 * Packs the guess fields into one JSON object and returns it as the single form field
	 * paraJson. For example, gameId 12 and coins 5 appear as JSON numbers next to token, language,
	 * guessText and fileType. With org.json, a null token or guessText removes that key instead of
	 * sending null. A JSONException is only logged, and the map is still returned.
	 */
	private HashMap<String, String> getUploadMap() {
		
		HashMap<String, String> keyValue = new HashMap<String, String>();
		JSONObject paraJSONObject = new JSONObject();
		try {
			paraJSONObject.put("token", token);
			paraJSONObject.put("language", language);
			paraJSONObject.put("coins", coins);
			paraJSONObject.put("guessText", guessText);
			paraJSONObject.put("gameId", gameId);
			paraJSONObject.put("fileType", fileType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		keyValue.put("paraJson", paraJSONObject.toString());
		
		return keyValue;
	}

}
