/*
 * Asks the server to delete one game, identified by gameId, and passes the outcome to an
 * AfterSendData callback. The constructor shows a cancelable spinner and starts the inherited
 * timer. run() posts token, language and gameId from the worker thread and hands the reply to a
 * Runnable on the UI thread. On success the response's award goes to afterSend. Any other server
 * code shows ErrorCodeDialog, which forwards that code to sendError when the user taps it.
 * Connection or parse failures open a retry prompt that queues a new DeleteGameTask with the same
 * arguments.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGameTask extends BaseThread{

	private static final String TAG = "DeleteGameTask";
	private String token, language;
	private int gameId;
	private SparseArray<String> sparseArray;
	private Context context;
	private GBHttpServerConection httpServerConection;
	private ProgressDialog dialog;
	/**
	 * Optional; when it is null, results reach the user only through dialogs.
	 */
	private AfterSendData afterDeleteGame;

	
	public DeleteGameTask(Context context, String token, String language, 
			int gameId, AfterSendData afterDeleteGame) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.gameId = gameId;
		this.afterDeleteGame = afterDeleteGame;
		
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		
		httpServerConection = new GBHttpServerConection();
		
		startTimer();
	}
	
	/**
	 * Shows nothing when the context is not a live Activity. Otherwise it swaps the spinner for
	 * the retry prompt and sets the shared flag, so that run()'s pending Runnable stops.
	 */
	@Override
	protected void showRetryDialog() {
		try {
			Activity activity = (Activity)context;
			if (activity == null) {
				return;
			}
			if(activity.isFinishing()){
				return;
			}
		} catch (Exception e) {
			return;
		}
		if(dialog != null && dialog.isShowing()){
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

				// A fresh task rather than this one, so the retry comes with its own spinner and
				// timer.
				GBExecutionPool.getExecutor().execute(new DeleteGameTask(
						context, token, language, gameId, afterDeleteGame));
			}
		}).showMessageDialog(true,
				context.getString(R.string.check_your_connection), false,
				context.getString(R.string.check_and_try_again), false, 0, 
				context.getString(R.string.retry), null);
		
	}
	
	@Override
	public void run() {
		
		String dataSend = getPostData();
		
		QuestopiaApplication questopiaApplication = ((QuestopiaApplication)context.getApplicationContext());
		String serverURL = questopiaApplication.getUrlMessage();
		
		if (serverURL == null || serverURL.trim().equals("")) {
			serverURL = context.getString(R.string.server_url);
		}
		
		String urlConnect = new StringBuilder(serverURL).append(context
				.getString(R.string.url_delete_game)).toString();
		
		GBLogUtil.i(TAG, "deleteGameUrl:" + urlConnect);
		
		sparseArray = httpServerConection.connect(urlConnect, dataSend, "POST", "json");

		// The retry prompt was already shown while the request was waiting, so this late result is
		// ignored.
		if(isShowRetryDialog){
			return;
		}
		
		@SuppressWarnings("unused")
		Activity activity = (Activity)context;
		// Only the timer is stopped; no callback fires for a closed screen.
		if(activity == null || activity.isFinishing()){
			stopTimer();
			return;
		}
		
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				stopTimer();
				if(isShowRetryDialog){
					return;
				}
				
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				
				// A null result, or a key of 0 at index 0, means there is no usable response.
				if(sparseArray != null && sparseArray.keyAt(0) != 0){
				
					// Marks the reply as handled before parsing so that the other flag checks in
					// run() stop; the catch blocks still reach the prompt because
					// showRetryDialog() does not test the flag.
					isShowRetryDialog = true;
					
					String data = sparseArray.valueAt(0);
					GBLogUtil.i(TAG, "response:" + data);
					
					ObjectMapper mapper = new ObjectMapper();
					// Parse failures are printed and open the retry dialog; neither callback fires.
					try {
						
						ServerResponse value = mapper.readValue(data, ServerResponse.class);
						
						String errorCode = value.getErrorCode();
						
						if(errorCode.equals("GB3100000")){
							
							if(afterDeleteGame != null){
								afterDeleteGame.afterSend(value.getAward());
							}
						
						} else {
							
							// Unlike the success path, sendError is called only after the user
							// taps the error dialog's button, with the code that dialog passes
							// back.
							new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
								
								@Override
								public void handle(String errorCode) {
									
									if(afterDeleteGame != null){
										afterDeleteGame.sendError(errorCode);
									}
								}
							}).showErrorDialog(context, errorCode);
						}
						
					} catch (JsonParseException e) {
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
					if(!isShowRetryDialog){
						showRetryDialog();
					}
				}
			}
		});
	}
	
	/**
	 * Produces an object with the keys token, language and gameId, for example gameId 42 as a
	 * number. A JSONException is printed, and the partly filled object is still sent.
	 */
	private String getPostData() {
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("token", token);
			obj.put("language", language);
			obj.put("gameId", gameId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
}
