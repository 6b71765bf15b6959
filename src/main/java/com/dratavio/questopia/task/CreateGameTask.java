/*
 * Sends a create-game request built from the caller's area, index, coin, peer user and question
 * list, and reports the server's answer through IsCreateGameSuccessful. The constructor shows a
 * cancelable progress spinner and starts the inherited timer. run(), executed on a worker such as
 * GBExecutionPool's executor, posts the JSON body and then handles the reply in a Runnable on the
 * UI thread, where it stops the timer and dismisses the spinner. The inherited isShowRetryDialog
 * flag is shared between run() and showRetryDialog(), and once it is set, run() stops handling the
 * response. A failed connection or an unreadable reply leads to a retry prompt whose button queues
 * a fresh copy of the task.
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
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Option;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGameTask extends BaseThread{

	private static final String TAG = "CreateGameTask";
	/**
	 * Besides the success code, this is the only server error code handled without an error
	 * dialog; it reports false to the callback along with the response's award.
	 */
	private static final String ERROR_CODE_PLACE_HAS_TOWER = "GB3105108";
	private String token, language, thirdPartyId, thirdPartyType, displayname, imgUrl;
	private int areaId, index, coin;
	/**
	 * Holds the result of the connect call and is read in run()'s UI-thread Runnable, where index
	 * 0 supplies both the key that is checked and the response body.
	 */
	private SparseArray<String> sparseArray;
	private Context context;
	private GBHttpServerConection httpServerConection;
	private ProgressDialog dialog;
	private List<Question> questions;
	/**
	 * May be null; every place that notifies it checks for null first.
	 */
	private IsCreateGameSuccessful afterCreateGame;
	
	/**
	 * Must be called where Android allows showing a dialog, because it opens the ProgressDialog
	 * immediately; the request itself is sent only when run() executes. All arguments are stored
	 * as given so that showRetryDialog() can rebuild an identical task.
	 */
	public CreateGameTask(Context context, String token, String language, 
			int areaId,int index, int coin, String thirdPartyId, String displayname, String imgUrl, String thirdPartyType, 
			List<Question> questions, IsCreateGameSuccessful afterCreateGame) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.areaId = areaId;
		this.index = index;
		this.coin = coin;
		this.thirdPartyId = thirdPartyId;
		this.displayname = displayname;
		this.imgUrl = imgUrl;
		this.thirdPartyType = thirdPartyType;
		this.questions = questions;
		this.afterCreateGame = afterCreateGame;
		
		// Shows a bare spinner with no title or message; it is cancelable, but no cancel listener
		// is attached here.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		
		httpServerConection = new GBHttpServerConection();
		
		startTimer();
	}
	
	/**
	 * Returns silently when the context is null, is not an Activity (the ClassCastException lands
	 * in the catch) or is finishing, since no dialog can be shown there. Otherwise it replaces the
	 * spinner with a connection-error prompt, setting the shared flag first so that a pending
	 * UI-thread Runnable in run() returns early.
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

				// Retry does not reuse this object: a new task with the same arguments shows its
				// own spinner, starts its own timer and runs on the shared executor.
				GBExecutionPool.getExecutor().execute(new CreateGameTask(
						context, token, language, areaId, index, coin, thirdPartyId, displayname, imgUrl, 
					thirdPartyType, questions, afterCreateGame));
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
		
		// Example: a stored URL of "   " trims to empty and falls back to R.string.server_url; the
		// create-game path resource is then appended to whichever base is used.
		if (serverURL == null || serverURL.trim().equals("")) {
			serverURL = context.getString(R.string.server_url);
		}
		
		String urlConnect = new StringBuilder(serverURL).append(
				context.getString(R.string.url_create_game)).toString();
		
		GBLogUtil.i(TAG, "createGameUrl:" + urlConnect);
		
		sparseArray = httpServerConection.connect(urlConnect, dataSend, "POST", "json");

		// If the retry prompt appeared while the request was in flight, that prompt owns the
		// outcome and this result is dropped.
		if(isShowRetryDialog){
			return;
		}
		
		@SuppressWarnings("unused")
		Activity activity = (Activity)context;
		// With the screen gone there is nowhere to show results, so only the timer is stopped and
		// the spinner is left as it is.
		if(activity == null || activity.isFinishing()){
			stopTimer();
			return;
		}
		
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				stopTimer();
				// Checked again on the UI thread because the flag can change between posting this
				// Runnable and running it.
				if(isShowRetryDialog){
					return;
				}
				
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				
				// A null result, or a key of 0 at index 0, counts as a failed connection and goes
				// to the retry prompt in the else branch.
				if(sparseArray != null && sparseArray.keyAt(0) != 0){
				
					// Set before parsing so that run()'s flag checks treat this task as handled;
					// showRetryDialog() in the catch blocks does not test the flag, so the prompt
					// still opens.
					isShowRetryDialog = true;
					
					String data = sparseArray.valueAt(0);
					GBLogUtil.i(TAG, "response:" + data);
					
					ObjectMapper mapper = new ObjectMapper();
					// Parse failures are printed and then open the retry dialog.
					try {
						
						ServerResponse value = mapper.readValue(data, ServerResponse.class);
						
						String errorCode = value.getErrorCode();
						
						// GB3100000 is treated as success and passes the response's award to the
						// callback with true.
						if(errorCode.equals("GB3100000")){
							
							if(afterCreateGame != null){
								afterCreateGame.isCreateGameSuccful(true, value.getAward());
							}
						
						} else if(errorCode.equals(CreateGameTask.ERROR_CODE_PLACE_HAS_TOWER)){
							
							if(afterCreateGame != null){
								afterCreateGame.isCreateGameSuccful(false, value.getAward());
							}
							
						} else {
							
							// Any other code only shows ErrorCodeDialog; its handler is empty, so
							// the caller's callback is not invoked in this case.
							new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
								
								@Override
								public void handle(String errorCode) {
								}
							}).showErrorDialog(
									context, errorCode);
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
	 * Builds a single JSON object holding token, language, areaId, index and coin, a nested
	 * peerUser object, and a questions array. Example: a question whose getAnswerId() returns {2,
	 * 5} gets "answerId":[2,5], and each Option becomes an object with id, content and imgUrl at
	 * its own index. A JSONException is printed, and whatever was put so far is still returned.
	 */
	private String getPostData() {
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("token", token);
			obj.put("language", language);
			obj.put("areaId", areaId);
			obj.put("index", index);
			obj.put("coin", coin);
			
			JSONObject objPeerUser = new JSONObject();
			objPeerUser.put("thirdPartyId", thirdPartyId);
			objPeerUser.put("thirdPartyType", thirdPartyType);
			objPeerUser.put("displayname", displayname);
			objPeerUser.put("imgUrl", imgUrl);
			obj.put("peerUser", objPeerUser);
			
			JSONArray arrQuestions = new JSONArray();
			
			// questions, and each question's answer and option arrays, are read without null
			// checks, so they must be non-null.
			int questionSize = questions.size();
			for (int i = 0; i < questionSize; i++) {
				
				Question question = questions.get(i);
				
				JSONObject objQuestion = new JSONObject();
				objQuestion.put("id", question.getId());
				
				JSONArray arrQuestionId = new JSONArray();
				int[] answerId = question.getAnswerId();
				int length = answerId.length;
				for (int j = 0; j < length; j++) {
					arrQuestionId.put(j, answerId[j]);
				}
				objQuestion.put("answerId", arrQuestionId);
				
				objQuestion.put("content", question.getContent());
				objQuestion.put("imgUrl", question.getImgUrl());
				objQuestion.put("score", question.getScore());
				
				Option[] options = question.getOptions();
				int lenOptions = options.length;
			
				JSONArray arrOptions = new JSONArray();
				
				for (int j = 0; j < lenOptions; j++) {

					JSONObject objOption = new JSONObject();
					Option option = options[j];
					objOption.put("id", option.getId());
					objOption.put("content", option.getContent());
					objOption.put("imgUrl", option.getImgUrl());
					
					arrOptions.put(j, objOption);
				}
				
				objQuestion.put("options", arrOptions);
				
				arrQuestions.put(i, objQuestion);
			}
			
			obj.put("questions", arrQuestions);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
	
	/**
	 * Called with true and the award on GB3100000, and with false and the award on
	 * ERROR_CODE_PLACE_HAS_TOWER.
	 */
	public interface IsCreateGameSuccessful{
		public void isCreateGameSuccful(boolean isSuccesful, Award award);
	}
}
