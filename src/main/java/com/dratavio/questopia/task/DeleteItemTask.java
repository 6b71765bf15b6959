/*
 * Asks the server to remove a quantity of an item type and hands the award from a successful reply
 * to an AfterSendData callback. The progress spinner is optional: when isDialogNeedShow is false
 * no dialog is created, and every dismiss is skipped by its null check. The constructor starts the
 * inherited timer. run() posts the body from the worker thread and processes the reply in a
 * Runnable on the UI thread. The inherited isShowRetryDialog flag keeps the retry prompt and that
 * Runnable from both acting. Non-success codes show ErrorCodeDialog without calling back, and
 * failures offer a retry that queues an identical task.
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
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteItemTask extends BaseThread{

	private static final String TAG = "DeleteItemTask";
	private String token, language;
	private int itemType, quantity;
	/**
	 * Decided at construction and passed on unchanged to any retry, so a request sent without a
	 * spinner stays without one.
	 */
	private boolean isDialogNeedShow;
	private SparseArray<String> sparseArray;
	private Context context;
	private GBHttpServerConection httpServerConection;
	private ProgressDialog dialog;
	private AfterSendData afterDeleteItem;
	
	public DeleteItemTask(Context context, String token, String language, 
			int itemType, int quantity, boolean isDialogNeedShow, AfterSendData afterDeleteItem) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.itemType = itemType;
		this.quantity = quantity;
		this.isDialogNeedShow = isDialogNeedShow;
		this.afterDeleteItem = afterDeleteItem;
		
		// When this is false, dialog stays null, and the null checks in showRetryDialog() and in
		// the Runnable rely on that.
		if (isDialogNeedShow) {
			dialog = ProgressDialog.show(context, null, null);
			dialog.setCancelable(true);
			dialog.setContentView(new ProgressBar(context));
		}
		
		httpServerConection = new GBHttpServerConection();
		
		startTimer();
	}
	
	/**
	 * A null, non-Activity (the ClassCastException is caught) or finishing context means no prompt
	 * is shown. The flag is set before the prompt appears, which makes a still-pending result
	 * Runnable return.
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

				// A new task with identical arguments, including isDialogNeedShow, which starts
				// its own timer.
				GBExecutionPool.getExecutor().execute(new DeleteItemTask(
						context, token, language, itemType, quantity, isDialogNeedShow, afterDeleteItem));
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
				.getString(R.string.url_delete_item)).toString();
		
		GBLogUtil.i(TAG, "deleteItemUrl:" + urlConnect);
		
		sparseArray = httpServerConection.connect(urlConnect, dataSend, "POST", "json");

		// A result that arrives after the retry prompt appeared is dropped here, without touching
		// the timer or the spinner.
		if(context != null && !isShowRetryDialog){
			
			@SuppressWarnings("unused")
			Activity activity = (Activity)context;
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
					
					// A null result, or a key of 0 at index 0, goes to the retry prompt.
					if(sparseArray != null && sparseArray.keyAt(0) != 0){
					
						// Flags the reply as handled before parsing; showRetryDialog() ignores the
						// flag, so parse failures still reach it.
						isShowRetryDialog = true;
						
						String data = sparseArray.valueAt(0);
						GBLogUtil.i(TAG, "response:" + data);
						
						ObjectMapper mapper = new ObjectMapper();
						// Parse failures open the retry prompt, and afterDeleteItem is not called.
						try {
							
							ServerResponse value = mapper.readValue(data, ServerResponse.class);
							
							String errorCode = value.getErrorCode();
							
							if(errorCode.equals("GB3100000")){
								
								if(afterDeleteItem != null){
									afterDeleteItem.afterSend(value.getAward());
								}
							
							} else {
								
								// Codes other than GB3100000 only inform the user; the handler is
								// empty, so afterDeleteItem gets neither afterSend nor sendError.
								new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
									
									@Override
									public void handle(String errorCode) {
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
	}
	
	/**
	 * Returns the JSON body with token, language and itemType. For example, itemType 3 with
	 * quantity 4 adds "quantity":4, while itemType 1 with quantity 4 leaves quantity out. A
	 * JSONException is printed, and the partial object is returned.
	 */
	private String getPostData() {
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("token", token);
			obj.put("language", language);
			obj.put("itemType", itemType);
			
			// quantity is only sent for item type 3
			if(itemType == 3){
				obj.put("quantity", quantity);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
	
	/**
	 * Callback shape that receives a long time value together with an Award.
	 */
	public interface AfterUpdate{
		public void afterUpdate(long time, Award award);
	}
}
