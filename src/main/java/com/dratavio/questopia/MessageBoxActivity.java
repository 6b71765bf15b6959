/*
 * Lists the player's pending messages beneath a header of warehouse towers, and lets the player
 * tick messages and act on them. On submit, the ticked messages are split by type into confirm and
 * delete id lists, sent by a background task and removed from the list. The activity then
 * finishes, returning any type-4 messages to its caller as a result. Tapping a warehouse tower
 * opens a dialog of areas; choosing an open, non-full area starts MainActivity with that tower.
 * Per-area tower counts computed in resetView decide which areas the dialog offers, and a
 * "refresh" broadcast reloads the messages and rebuilds the view.
 */
package com.dratavio.questopia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.adapter.MessageAdapter;
import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.ConfirmAndDeleteMessageTask;
import com.dratavio.questopia.task.GetAllDataTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.ChooseAreaCityView;
import com.dratavio.widgets.MessageBottomView;
import com.dratavio.widgets.MessageItemView;
import com.dratavio.widgets.MessageTopView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.TapToPlayView;
import com.dratavio.widgets.TowerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageBoxActivity extends BaseActivity implements OnViewClick {
	private QuestopiaPref questopiaPref;
	private QuestopiaApplication application;
	private User user;
	private Resources resources;
	private ArrayList<Area> areas;
	private Bitmap itemBmp, notificationBmp;
	private ArrayList<DecorationInfo> decorationInfos;
	private ArrayList<Tower> inWareHouseTowers, towers;
	/**
	 * needHandleMessages collects the ticked type-4 messages on submit; it is the list returned to
	 * the caller.
	 */
	private ArrayList<com.dratavio.questopia.model.Message> messages, needHandleMessages;
	/**
	 * Id lists handed to ConfirmAndDeleteMessageTask; both are rebuilt on each submit.
	 */
	private ArrayList<Long> confirmMessagesIds, deleteMessageIds;
	private MessageTopView messageTopView;
	private MessageBottomView messageBottomView;
	private MessageAdapter messageAdapter;
	private TextView tvNoMessage;
	private Typeface typeface;
	private ListView messageListView;
	private LinearLayout mTowersView;
	private TapToPlayView tapToPlayView;
	/**
	 * Warehouse tower tapped most recently; toCityActivity sends it to MainActivity.
	 */
	private Tower selectedTower;

	/**
	 * Built while the activity is constructed, so it handles messages on the main thread. The
	 * afterSend callback below posts the user token here, and the data reload then starts from
	 * that thread.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String token = (String) msg.obj;
			getAllData(token);
		}

	};
	/**
	 * On a "refresh" broadcast, messages are taken from the application when it has a list, and
	 * the current list is kept otherwise. Every message is then ticked and named again, and the
	 * whole view is rebuilt.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			if (application.getMessages() != null) {
				messages = application.getMessages();
			}
			setItemNameByMessage();
			resetView();
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box_activity);
		application = (QuestopiaApplication) getApplication();
		user = application.getCurrentUser();
		// areas and decorationInfos are loaded before setItemNameByMessage runs, since it looks up
		// item names in both.
		areas = application.getAreas();
		decorationInfos = application.getDecorationInfo();
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia.ttf");
		resources = getResources();
		messages = application.getMessages();
		// A missing list becomes an empty one, so the isEmpty checks and loops below never meet
		// null.
		if (messages == null) {
			messages = new ArrayList<com.dratavio.questopia.model.Message>();
		}
		setItemNameByMessage();
		needHandleMessages = new ArrayList<com.dratavio.questopia.model.Message>();
		tvNoMessage = (TextView) findViewById(R.id.tvNoMessage);
		messageListView = (ListView) findViewById(R.id.messageListView);
		mTowersView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.show_waiting_towers, null);
		// The towers header is added before resetView sets the adapter; it takes list position 0,
		// which shifts every message row down by one.
		messageListView.addHeaderView(mTowersView);
		messageTopView = (MessageTopView) findViewById(R.id.messageTopView);
		messageTopView.setOnViewClick(this);
		messageTopView.setShowCheckAll(false);
		messageBottomView = (MessageBottomView) findViewById(R.id.messageBottomView);
		messageBottomView.setOnViewClick(this);
		// Created before onResume, which reads the sound setting from it.
		questopiaPref = new QuestopiaPref(this);
		resetView();
		registerReceiver(refreshReceiver, new IntentFilter("refresh"));
	}

	/**
	 * Rebuilds the screen from current data: recounts towers per area, gathers the warehouse
	 * towers again, then shows either the list with a new adapter or the empty notice. Each area's
	 * count restarts at zero on every call, so repeated calls do not add up.
	 */
	private void resetView() {
		messageTopView.setHadMessage(!messages.isEmpty());
		messageBottomView.setHadMessage(!messages.isEmpty());
		areas = application.getAreas();
		for (Area area : areas) {
			area.setCurrentTowers(0);
		}
		towers = application.getTowers();
		mTowersView.removeAllViews();
		inWareHouseTowers = null;
		if (towers != null) {
			inWareHouseTowers = new ArrayList<Tower>();
			for (Tower tower : towers) {
				if (tower.getIsWarehouse() == 1) {
					inWareHouseTowers.add(tower);
					continue;
				}
				// A placed tower counts toward its area unless it is deleted or unassigned (-1).
				// Area ids are used as 1-based list positions, so a tower in area 3 increments
				// areas.get(2).
				if (tower.getIsDelete() != 1 && tower.getAreaId() != -1) {
					Area area = areas.get(tower.getAreaId() - 1);
					area.setCurrentTowers(area.getCurrentTowers() + 1);
				}
			}
		}
		// The list is shown when there is at least one message or one warehouse tower;
		// inWareHouseTowers is null only when the application has no tower list.
		if (!messages.isEmpty()
				|| (inWareHouseTowers != null && !inWareHouseTowers.isEmpty())) {
			tvNoMessage.setVisibility(View.GONE);
			messageListView.setVisibility(View.VISIBLE);
			resetTowersView();
			messageAdapter = new MessageAdapter(this, messages, typeface);
			messageListView.setAdapter(messageAdapter);
			messageListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// position 0 is the towers header, not a message
							if (position < 1) {
								return;
							}
							MessageItemView messageItemView = (MessageItemView) view
									.findViewById(R.id.messageItemView);
							// Row position minus one gives the message index; for example, the
							// first message row, at position 1, is messages.get(0).
							com.dratavio.questopia.model.Message message = messages.get(position - 1);
							message.setCheck(!message.isCheck());
							messageItemView.setIsCheckAndMessage(message
									.isCheck());
							// The check-all button stays shown while any message is unticked and
							// is hidden once all are ticked.
							boolean isAllCheck = true;
							for (com.dratavio.questopia.model.Message m : messages) {
								if (!m.isCheck()) {
									isAllCheck = false;
									break;
								}
							}
							messageTopView.setShowCheckAll(!isAllCheck);
						}
					});
		} else {
			// This local italic typeface is used only for the empty notice; the typeface field is
			// left unchanged.
			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/Constantia_Italic.ttf");
			tvNoMessage.setVisibility(View.VISIBLE);
			tvNoMessage.setTypeface(typeface);
			messageListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Lays out the warehouse towers four to a row inside the list header, then adds a tap-to-play
	 * banner. It is reached only from resetView after inWareHouseTowers was filled, so that list
	 * is non-null whenever towers is.
	 */
	private void resetTowersView() {
		if (towers != null) {
			// The icon is decoded once and kept; if opening or decoding fails, itemBmp stays null
			// and the load is tried again on the next call.
			if (itemBmp == null) {
				String itemName = "mini building";
				InputStream itemStream = null;
				try {
					itemStream = resources.getAssets()
							.open("items/" + itemName + ".png");
					itemBmp = BitmapFactory.decodeStream(itemStream);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (itemStream != null) {
						try {
							itemStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (notificationBmp == null) {
				notificationBmp = ((BitmapDrawable) getResources().getDrawable(
						R.drawable.notification_show)).getBitmap();
				// The notification badge is scaled to 0.32 of its drawable size and cached like
				// the icon.
				notificationBmp = Util.getScaleBitmap(notificationBmp, 0.32f);
			}
			LinearLayout llTowers = null;
			int towersSize = inWareHouseTowers.size();
			for (int i = 0; i < towersSize; i++) {
				// A new row starts at every fourth tower; for 6 towers, i = 0 and i = 4 open rows,
				// giving rows of 4 and 2.
				if (i % 4 == 0) {
					llTowers = new LinearLayout(this);
					mTowersView.addView(llTowers);
				}
				final Tower tower = inWareHouseTowers.get(i);
				TowerView towerView = new TowerView(this);
				towerView.setItemView(tower.getGame().getPeerUser(), typeface,
						itemBmp, notificationBmp);
				towerView.setMarginLeft();
				towerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// selectedTower is set right after the dialog opens; it is read only when
						// an area is picked later, so by then it holds this tower.
						showChooseLocationDialog();
						selectedTower = tower;
					}
				});
				llTowers.addView(towerView);
			}
			// The banner appears only when at least one warehouse tower is shown.
			if (towersSize > 0) {
				tapToPlayView = new TapToPlayView(this);
				tapToPlayView.setTypeface(typeface);
				mTowersView.addView(tapToPlayView);
			}
		}
	}

	/**
	 * Builds one city view per area as a place for selectedTower, using the tower counts set by
	 * resetView.
	 */
	private void showChooseLocationDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.choose_locations_view, null);
		dialog.setContentView(view);
		LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.ll1);
		LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.ll2);
		ArrayList<Area> areas = application.getAreas();
		int size = areas.size();
		int drawableId;
		int cityStatus;
		Bitmap fullBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.full_stamp)).getBitmap();
		for (int i = 0; i < size; i++) {
			Area area = areas.get(i);
			// Status 0 means open with room (fewer than 5 towers), 1 means open but full, and 2
			// means closed. Open areas use the "_mini" drawable and closed ones the "_mini_gray"
			// drawable, both looked up by area id.
			if (area.getIsOpen() == 1) {
				if (area.getCurrentTowers() < 5) {
					cityStatus = 0;
				} else {
					cityStatus = 1;
				}
				drawableId = resources.getIdentifier("circle_city"
						+ area.getId() + "_mini", "drawable",
						"com.dratavio.questopia");
			} else {
				cityStatus = 2;
				drawableId = resources.getIdentifier("circle_city"
						+ area.getId() + "_mini_gray", "drawable",
						"com.dratavio.questopia");
			}
			Bitmap cityBmp = ((BitmapDrawable) resources
					.getDrawable(drawableId)).getBitmap();
			ChooseAreaCityView chooseAreaCityView = new ChooseAreaCityView(this);
			chooseAreaCityView.setStatusAndBitmaps(cityStatus, cityBmp, fullBmp);
			// The first three areas go in the top row and the rest go in the second.
			if (i < 3) {
				ll1.addView(chooseAreaCityView);
			} else {
				ll2.addView(chooseAreaCityView);
			}
			chooseAreaCityView.setTag(area.getId());
			chooseAreaCityView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int cityStatus = Integer
							.valueOf(((ChooseAreaCityView) v).getStatus());
					// Only status 0 leads anywhere; taps on full or closed areas do nothing and
					// the dialog stays open.
					if (cityStatus == 0) {
						dialog.dismiss();
						// The tag holds the 1-based area id, which is passed on 0-based: area id 2
						// becomes areaId 1.
						int areaId = (Integer) v.getTag() - 1;
						toCityActivity(areaId);
					}
				}
			});
		}

		setViewTypface(view.findViewById(R.id.tvItemName),
				getString(R.string.choose_a_location));
		view.findViewById(R.id.btnClose).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GameSoundPlay.playSound(MessageBoxActivity.this, 4);
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Opens MainActivity with the 0-based area index and the chosen tower, closes this screen, and
	 * broadcasts "finishActivity", the action LoginActivity registers a receiver for.
	 */
	private void toCityActivity(int areaId) {
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("areaId", areaId);
		bundle.putSerializable("selectedObject", selectedTower);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		Intent intent2 = new Intent("finishActivity");
		sendBroadcast(intent2);
	}

	/**
	 * Views that are not TextViews are left untouched.
	 */
	private void setViewTypface(View v, String text) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTypeface(typeface);
			tv.setTextColor(resources.getColor(R.color.brown));
			tv.setText(text);
		}
	}

	/**
	 * Ticks every message, so all start selected, and fills in the requested item name: type 4
	 * looks up an area by id and type 2 looks up a decoration. Other types, and ids with no match,
	 * keep the name they already had.
	 */
	private void setItemNameByMessage() {
		for (com.dratavio.questopia.model.Message message : messages) {
			message.setCheck(true);
			int requestItemType = message.getRequestItemType();
			int requestItemId = message.getRequestItemId();
			if (requestItemType == 4) {
				for (Area area : areas) {
					if (area.getId() == requestItemId) {
						message.setRequestItemName(area.getName());
						break;
					}
				}
			} else if (requestItemType == 2) {
				for (DecorationInfo info : decorationInfos) {
					if (info.getId() == requestItemId) {
						message.setRequestItemName(info.getName());
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles the top and bottom bar actions: 0 closes, 1 ticks all, 2 unticks all and 3 submits
	 * the ticked messages.
	 */
	@Override
	public void onViewClick(int type) {
		if (type == 0) {
			GameSoundPlay.playSound(this, 4);
			finish();
		} else if (type == 1) {
			GameSoundPlay.playSound(this, 4);
			messageAdapter.checkOrUnCheckAll(true);
			messageAdapter.notifyDataSetInvalidated();
			messageTopView.setShowCheckAll(false);
		} else if (type == 2) {
			GameSoundPlay.playSound(this, 4);
			messageAdapter.checkOrUnCheckAll(false);
			messageAdapter.notifyDataSetInvalidated();
			messageTopView.setShowCheckAll(true);
		} else if (type == 3) {
			GameSoundPlay.playSound(this, 4);
			// With no messages, submit only plays its sound; offline, a toast is shown and the
			// list is left as it is.
			if (!messages.isEmpty()) {
				boolean isConnect = Utils.isConnect(this);
				if (isConnect) {
					needHandleMessages.clear();
					deleteMessageIds = new ArrayList<Long>();
					confirmMessagesIds = new ArrayList<Long>();
					int messageType;
					ArrayList<com.dratavio.questopia.model.Message> removeMessages = new ArrayList<com.dratavio.questopia.model.Message>();
					// Each ticked message is removed from the list. Types 4 and 2 are confirmed,
					// types 1 and 5 are deleted, and other types leave without being sent. For
					// ticked messages of types 4, 1 and 3, the confirm list gets the type-4 id,
					// the delete list gets the type-1 id, and all three leave the list.
					for (com.dratavio.questopia.model.Message message : messages) {
						if (message.isCheck()) {
							messageType = message.getType();
							if (messageType == 4 || messageType == 2) {
								confirmMessagesIds.add(message.getId());
								if (messageType == 4) {
									needHandleMessages.add(message);
								}
							} else if (messageType == 1 || messageType == 5) {
								deleteMessageIds.add(message.getId());
							}
							removeMessages.add(message);
						}
					}
					messages.removeAll(removeMessages);
					// No task runs when both id lists are empty.
					if (!confirmMessagesIds.isEmpty()
							|| !deleteMessageIds.isEmpty()) {
						boolean isNeedGetAllData;
						if (needHandleMessages.isEmpty()) {
							isNeedGetAllData = false;
						} else {
							isNeedGetAllData = true;
						}
						try {
							// These finals are captured by the callback: after sending, a data
							// reload is requested through the handler only when type-4 messages
							// were submitted.
							final String token = user.getToken();
							final boolean needGetAllData = isNeedGetAllData;
							GBExecutionPool.getExecutor().execute(
									new ConfirmAndDeleteMessageTask(this, user
											.getToken(), "en_US",
											deleteMessageIds,
											confirmMessagesIds,
											new AfterSendData() {
												@Override
												public void sendError(
														String errorMsg) {
												}

												@Override
												public void afterSend(Award award) {
													if (needGetAllData) {
														Message msg = new Message();
														msg.obj = token;
														handler.sendMessage(msg);
													}
												}
											}));
						} catch (Exception e) {
							// A NullPointerException, such as one from a null user, restarts the
							// application and skips the finish below. Other exceptions are ignored
							// and the flow continues.
							if (e instanceof java.lang.NullPointerException) {
								Util.restartApplication(this);
								return;
							}
						}
					}
					// The screen closes either way; when type-4 messages were submitted, it first
					// sets RESULT_OK with them under "needHandleMessage" for the caller.
					if (needHandleMessages.isEmpty()) {
						finish();
					} else {
						Intent intent = new Intent(this, AreaMapActivity.class);
						intent.putExtra("needHandleMessage", needHandleMessages);
						setResult(RESULT_OK, intent);
						finish();
					}

				} else {
					Toast.makeText(this, getString(R.string.no_network_info),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Reloads all game data in the background using the stored timestamp and the time zone offset,
	 * then broadcasts "resetView". Offline, it only shows a toast, and a NullPointerException
	 * while starting the task restarts the application.
	 */
	private void getAllData(String token) {
		boolean isOpenNetwork = Utils.isConnect(this);
		if (isOpenNetwork) {
			try {
				GBExecutionPool.getExecutor().execute(
						new GetAllDataTask(this, token, "en_US",
								application.getTimestamp(), false, Util
										.getTimeZoneOffset(), new AfterSendData() {

									@Override
									public void sendError(String errorMsg) {
									}

									@Override
									public void afterSend(Award award) {
										Intent intent = new Intent("resetView");
										sendBroadcast(intent);
									}
								}));
			} catch (Exception e) {
				if (e instanceof java.lang.NullPointerException) {
					Util.restartApplication(this);
					return;
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Music is started on resume and stopped on pause by broadcast, but only while the sound
	 * setting is on; that setting defaults to on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (questopiaPref.getBooleanValueDefaultValueTrue("isSoundOpen")) {
			startOrStopMusic(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (questopiaPref.getBooleanValueDefaultValueTrue("isSoundOpen")) {
			startOrStopMusic(2);
		}
	}

	/**
	 * 1 asks for the music to start and 2 asks it to stop; the value goes out in a
	 * "startOrStopMusic" broadcast.
	 */
	private void startOrStopMusic(int startOrStop) {
		Intent intent = new Intent("startOrStopMusic");
		intent.putExtra("startOrStopMusic", startOrStop);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}
}
