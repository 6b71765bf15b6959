/*
 * Sends one item update to the server and reports the result on the UI thread. The constructor
 * shows a progress dialog that cannot be cancelled and starts the 60-second timeout from
 * BaseThread. run is meant for a background executor, as the retry path shows: it posts the JSON
 * body and hands the reply back through runOnUiThread. The shared isShowRetryDialog flag decides
 * which of timeout, network failure or reply acts first, and once it is set the later paths stop.
 * A success code passes the award to afterSend, other codes open an error dialog, and failures
 * offer a retry that queues a new task with the same inputs.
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

public class AddItemTask extends BaseThread {
	private static final String TAG = "AddItemTask";
	private Context context;
	private ProgressDialog dialog;
	private SparseArray<String> sparseArray;
	private GBHttpServerConection httpServerConection;
	// Input parameters
	private String token;
	private String language;
	private int itemId;
	private int itemType;
	private int areaId;
	private int index;
	private AfterSendData afterAddItem;
	private int quantity;

	/**
	 * AddItemTask showing a loading dialog while sending
	 * 
	 * @param context
	 * @param token
	 * @param language
	 * @param itemId
	 * @param itemType
	 * @param areaId
	 * @param index
	 * @param quantity
	 *            only sent when itemType is 3
	 * @param afterAddItem
	 */
	public AddItemTask(Context context, String token, String language, int itemId, int itemType, int areaId, int index, int quantity,
			AfterSendData afterAddItem) {
		super();
		this.context = context;
		this.token = token;
		this.language = language;
		this.itemId = itemId;
		this.itemType = itemType;
		this.areaId = areaId;
		this.index = index;
		this.quantity = quantity;
		this.afterAddItem = afterAddItem;

		// The dialog is created here, at construction, so the task must be built on the UI thread;
		// run never creates UI outside runOnUiThread.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(false);
		dialog.setContentView(new ProgressBar(context));
		httpServerConection = new GBHttpServerConection();
		// The timer starts before run is queued, so time spent waiting in the executor counts
		// toward the 60 seconds.
		startTimer();
	}

	@Override
	protected void showRetryDialog() {

		try {
			Activity activity = (Activity) context;
			// A context that is not an Activity throws ClassCastException and is caught below, so
			// no retry dialog appears and isShowRetryDialog stays unchanged.
			if (activity == null)
				return;

			if (activity.isFinishing())
				return;
		} catch (Exception e) {
			return;
		}

		// Dismiss the sending data dialog
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// Show dialog
		isShowRetryDialog = true;
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {

			@Override
			public void clickButton2() {
			}

			@Override
			public void clickButton1() {
				// The retry builds a new task, which has its own dialog, timer and flag. This task
				// is left finished, and the new one resends the same inputs.
				GBExecutionPool.getExecutor().execute(
						new AddItemTask(context, token, language, itemId, itemType, areaId, index, quantity, afterAddItem));
			}

			@Override
			public void dialogDissmiss() {
			}
		}).showMessageDialog(true, context.getString(R.string.check_your_connection), false,
				context.getString(R.string.check_and_try_again), false, 0, context.getString(R.string.retry), null);
	}

	@Override
	public void run() {
		// Get input data
		String postData = getPostData();
		GBLogUtil.i(TAG, "itemId:" + itemId + ", itemType:" + itemType);
		// Connect to server
		// get url from application
		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String urlServer = application.getUrlMessage();

		// If the application holds no URL or only whitespace, the built-in server_url resource is
		// used, and the update path is appended to it.
		if (urlServer == null || urlServer.trim().equals(""))
			urlServer = context.getString(R.string.server_url);

		String url = urlServer + context.getString(R.string.url_update_item);
		GBLogUtil.i(TAG, "addItemUrl:" + url);

		sparseArray = httpServerConection.connect(url, postData, "POST", "json");

		// The timeout has already opened the retry dialog, so this reply is dropped, which stops
		// the user from seeing both the retry dialog and a result.
		if (isShowRetryDialog) {
			stopTimer();
			return;
		}

		Activity activity = (Activity) context;
		if (activity == null || activity.isFinishing()) {
			stopTimer();
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopTimer();
				// Dismiss sending data process dialog
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// A null result or a first key of 0 is treated as a failed connection and goes to
				// the retry dialog, unless a timeout got there first.
				if (sparseArray == null || sparseArray.keyAt(0) == 0) {
					if (isShowRetryDialog)
						return;
					showRetryDialog();
					return;
				}
				if (isShowRetryDialog)
					return;
				// Set before parsing, so a timeout message already queued on the handler is
				// ignored once the reply is being handled.
				isShowRetryDialog = true;
				// Parse response
				String response = sparseArray.valueAt(0);
				GBLogUtil.i(TAG, "response:" + response);
				// Parse to server response object
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					ServerResponse serverResponse = objectMapper.readValue(response, ServerResponse.class);
					String errorCode = serverResponse.getErrorCode();
					// Show error message if error
					if (errorCode.equals("GB3100000")) {
						if (afterAddItem != null)
							afterAddItem.afterSend(serverResponse.getAward());
					} else {
						// Get title, message from errorCode
						new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
							@Override
							public void handle(String errorCode) {
								// Handle after tap button. Not use in this
								// case
							}
						}).showErrorDialog(context, errorCode);
					}
				} catch (JsonParseException e) {
					// Parse failures are logged and the retry dialog opens. The callback is not
					// invoked.
					e.printStackTrace();
					showRetryDialog();
				} catch (JsonMappingException e) {
					e.printStackTrace();
					showRetryDialog();
				} catch (IOException e) {
					e.printStackTrace();
					showRetryDialog();
				}
			}
		});
	}

	/**
	 * Get post data
	 * 
	 * @return
	 */
	private String getPostData() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", token);
			jsonObject.put("language", language);
			jsonObject.put("itemId", itemId);
			jsonObject.put("itemType", itemType);
			jsonObject.put("areaId", areaId);
			jsonObject.put("index", index);

			// quantity is sent only for itemType 3. For example, itemType 3 with quantity 5 adds
			// "quantity":5, while itemType 2 leaves the key out whatever quantity holds.
			if (itemType == 3) {
				jsonObject.put("quantity", quantity);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If put throws, the keys added before the failure are still returned, so a partial body
		// is sent rather than none.
		return jsonObject.toString();
	}
}
