/*
 * Shows the player's warehouse: one row per decoration type, marked unlocked once the player owns
 * enough towers and counting how many unplaced copies they hold, with the coin total in the header
 * view. The shared lists held by application are counted by initInfos into infos, which backs the
 * WareHouseAdapter. Tapping a row reaches showDialogByType, whose dialog boxes lead to one of
 * several paths: buying with coins through BuyItemTask, buying through store billing via
 * PuchaseManager and onActivityResult, asking friends through a Facebook request dialog, gifting
 * through SelectFriendsActivity, or placing the item by choosing an area and opening MainActivity.
 * Receivers registered in onCreate and unregistered in onDestroy rebuild the list after a gift
 * result or a "refresh" broadcast.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.adapter.WareHouseAdapter;
import com.dratavio.questopia.billing.IabHelper;
import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.BuyItemTask;
import com.dratavio.questopia.task.SendAskMessageTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.PuchaseManager;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.ChooseAreaCityView;
import com.dratavio.widgets.ItemView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.WareHouseView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 仓库界面，主要是装饰物品，建筑等物品的显示 点击 物品可以查看物品信息 可以赠送物品等
 * 
 */
public class WareHouseActivity extends BaseLoginActivity implements
		OnViewClick, WareHouseAdapter.OnGoodsItemClickListenter, PuchaseManager.PuchaseResult {
	private WareHouseAdapter adapter;
	private WareHouseView wareHouseView;
	private ListView decorationsListView;
	/**
	 * Rows shown by the adapter; initInfos clears and refills it in place with every
	 * DecorationInfo, so the adapter only needs invalidating afterwards.
	 */
	private ArrayList<Object> infos;
	private ArrayList<DecorationInfo> decorationInfos;
	private ArrayList<Tower> towers;
	private ArrayList<Decoration> decorations;
	private Dialog dialog;
	private ArrayList<User> friends;
	private ArrayList<Area> areas;
	/**
	 * Last row the player tapped; the dialog cases cast it back to DecorationInfo, and
	 * toCityActivity may swap it for a matching Decoration.
	 */
	private Object selectedObject;
	/**
	 * Number of towers owned, compared against each DecorationInfo's needTower to decide the
	 * unlocked flag.
	 */
	private int currentHadTowersNum;
	/**
	 * Item of the open dialog; onActivityResult reads it to know which item a completed store
	 * purchase belongs to, so it must still hold that item when the billing result returns.
	 */
	private DecorationInfo selectDecorationInfo;
	private Typeface typeface;
	private Resources resources;
	private PuchaseManager puchaseManager;
	/**
	 * Both set by getPuchaseresult after PuchaseManager.initPurchase reports whether the store can
	 * sell the current SKU.
	 */
	private boolean isCanMakePuchase;
	private String puchaseErrorMessage;
	private ArrayList<String> additionalSkuList;
	/**
	 * Top row index last seen, so the scroll sound plays once per row change rather than on every
	 * scroll callback.
	 */
	private int firstVisibleItem;
	public final static String GIVE_GIFT_RESULT = "giveGiftResult";
	BroadcastReceiver giveGiftSuccessfulBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as success. On success only the local counts are redone; on
			// failure getAllData(true) reloads everything, and afterGetAllData then rebuilds the
			// view.
			boolean isGiveSuccussful = intent.getBooleanExtra(
					"isGiveSuccessful", true);
			if (isGiveSuccussful) {
				initInfos();
				adapter.notifyDataSetInvalidated();
			}else{
				getAllData(true);
			}
		}
	};

	/**
	 * Any "refresh" broadcast reloads the lists from application and replaces the adapter.
	 */
	private BroadcastReceiver refreshReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			resetView();
		}
	};
	
	private QuestopiaReceiver finishSelfReceiver;// 关闭当前Activity的广播
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warehouse_activity);

		// These lists are shared with the application object, so counts written into them here are
		// seen by other screens.
		friends = application.getFriends();
		areas = application.getAreas();
		resources = getResources();
		towers = application.getTowers();
		if (towers != null) {
			currentHadTowersNum = towers.size();
		}

		infos = new ArrayList<Object>();
		decorationInfos = application.getDecorationInfo();
		decorations = application.getDecorations();
		// An empty list lets the counting loops and refreshDataAndView's add work when the
		// application has no decorations yet.
		if (decorations == null) {
			decorations = new ArrayList<Decoration>();
		}
		wareHouseView = (WareHouseView) this.findViewById(R.id.wareHouseView);
		wareHouseView.setOnViewClick(this);
		// Must run before the adapter is built, since the adapter is handed the same infos list.
		initInfos();
		decorationsListView = (ListView) this
				.findViewById(R.id.decorationsListView);
		adapter = new WareHouseAdapter(this, infos);
		decorationsListView.setAdapter(adapter);
		typeface = Typeface.createFromAsset(getAssets(),
				"fonts/Constantia.ttf");
		// Each receiver registered here is unregistered in onDestroy; adding one here without the
		// matching unregister would leak it.
		registerReceiver(giveGiftSuccessfulBroadcastReceiver,
				new IntentFilter(GIVE_GIFT_RESULT));
		registerReceiver(refreshReceiver,
				new IntentFilter("refresh"));
		decorationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll fires many times per row; comparing with the stored index limits the
				// sound to real row changes.
				if (WareHouseActivity.this.firstVisibleItem != firstVisibleItem) {
					WareHouseActivity.this.firstVisibleItem = firstVisibleItem;
					GameSoundPlay.playSound(WareHouseActivity.this, 16);
				}
			}
		});
		// The manager reports store availability back through getPuchaseresult on this activity.
		puchaseManager = new PuchaseManager(this);
		puchaseManager.setPuchaseResult(this);
		finishSelfReceiver = new QuestopiaReceiver();
		// toCityActivity sends this same action, so opening a city from here also reaches this
		// receiver.
		this.registerReceiver(finishSelfReceiver, new IntentFilter("finishActivity"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shows 0 coins while no user is logged in.
		wareHouseView.setCoins(user !=null?user.getCoin():0);
	}
	/**
	 * 
	 * 初始化集合数据
	 * 
	 */
	private void initInfos() {
		// Recounts from scratch on every call: per-area placed decoration counts and per-type
		// warehouse counts are zeroed first, so repeated calls never double count.
		infos.clear();
		for (Area area : areas) {
			area.setCurrentDecorations(0);
		}
		if (decorationInfos != null) {
			for (DecorationInfo di : decorationInfos) {
				// Example: needTower 3 with 2 towers owned leaves the item locked; 3 towers
				// unlocks it.
				di.setUnLocked(di.getNeedTower() <= currentHadTowersNum);
				di.setHadItemNum(0);
			}

			if (decorations != null && !decorations.isEmpty()) {
				for (Decoration d : decorations) {
					// A value of 1 means the copy sits in the warehouse; items from the
					// continuous-login award are not counted as held.
					if (d.getIsWarehouse() == 1) {
						for (DecorationInfo di : decorationInfos) {
							if (d.getType() == di.getId()
									&& !d.isFromContinueLoginAward()) {
								di.setHadItemNum(di.getHadItemNum() + 1);
							}
						}
					} else {
						if (d.getAreaId() != -1) {
							// Area ids are 1-based positions in areas: a decoration with areaId 2
							// adds to areas.get(1). A value of -1 means not placed anywhere.
							Area area = areas.get(d.getAreaId() - 1);
							area.setCurrentDecorations(area
									.getCurrentDecorations() + 1);
						}

					}
				}
			}
			// Every type is listed, including locked ones and those with zero held; only when
			// decorationInfos is null does the list stay empty.
			for (DecorationInfo di : decorationInfos) {
				infos.add(di);
			}
		}
	}

	/**
	 * 
	 * 点击物品事件的监听
	 * 
	 */
	@Override
	public void onClick(Object info) {
		// Picks a dialog from lock state and held count for decorations; for towers it checks room
		// first.
		GameSoundPlay.playSound(this, 4);
		selectedObject = info;
		if (info instanceof DecorationInfo) {
			DecorationInfo decorationInfo = (DecorationInfo) info;
			if (!decorationInfo.isUnLocked()) {
				showDialogByType(LOCKED_TO_UNLOCKED_CONTIDITION_DIALOG_TYPE);
			} else {
				if (decorationInfo.getHadItemNum() > 0) {// 说明已经有了该物品
					showDialogByType(UNLOCKED_BUT_HAD_ITME_DIALOG_TYPE);
				} else {
					showDialogByType(UNLOCKED_BUT_NO_ITME_DIALOG_TYPE);
				}
			}
		} else if (info instanceof Tower) {
			boolean isHadPlaceForTower = false;
			for (Area area : areas) {
				// An area has room for a tower while it holds fewer than 5; one such area is
				// enough to offer the location dialog.
				if (area.getCurrentTowers() < 5) {
					isHadPlaceForTower = true;// 说明有城堡放的宝
					break;
				}
			}
			if (isHadPlaceForTower) {
				showDialogByType(CHOOSE_LOCATION_DIALOG);
			} else {
				showNoPlaceDialogForTowerOrDecoration();
			}

		}

	}

	/**
	 * 显示没有地方放商品的dialog
	 */
	protected void showNoPlaceDialogForTowerOrDecoration() {
		// Shown when no area has room; its second button closes the whole warehouse screen and the
		// first does nothing.
		QuestopiaDialog noPlaceDialog = new QuestopiaDialog(this,
				new QuestopiaDialog.OnDialogInterface() {

					@Override
					public void clickButton2() {
						WareHouseActivity.this.finish();
					}

					@Override
					public void clickButton1() {
					}

					@Override
					public void dialogDissmiss() {

					}
				});

		noPlaceDialog.showMessageDialog(true, null, false,
				getString(R.string.dlg_e103_body), false, 0,
				getString(R.string.dlg_e103_button1),
				getString(R.string.okay_button));
	}

	// 当前未解锁 没有 该道具
	private final static int LOCKED_TO_UNLOCKED_CONTIDITION_DIALOG_TYPE = 1;
	// 已经解锁 但还没有该道具
	private final static int UNLOCKED_BUT_NO_ITME_DIALOG_TYPE = 2;
	// 已经解锁 并且有该道具了
	private final static int UNLOCKED_BUT_HAD_ITME_DIALOG_TYPE = 3;
	private static final int GET_ITEM_DIALOG = 4;
	private static final int CHOOSE_LOCATION_DIALOG = 5;

	/**
	 * 
	 * 显示不同的dialog根据type参数来显示不同的dialogbox的样式
	 * 
	 */
	@SuppressLint("CutPasteId")
	private void showDialogByType(int type) {
		// Only one dialog is tracked in the dialog field, so any open one is dismissed before the
		// next is built; the button listeners below all dismiss through this field.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.dialog);
		// The label lets the portrait loop in GET_ITEM_DIALOG leave the whole switch, skipping the
		// dialog's setup and show.
		dialogSwitch: switch (type) {
		case LOCKED_TO_UNLOCKED_CONTIDITION_DIALOG_TYPE:
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_box_view, null);
			dialog.setContentView(view);
			selectDecorationInfo = (DecorationInfo) selectedObject;
			setViewTypface(view.findViewById(R.id.tvItemName),
					selectDecorationInfo.getName());
			String description = getString(R.string.unlock_condition,
					String.valueOf(selectDecorationInfo.getNeedTower()));
			setViewTypface(view.findViewById(R.id.tvItemDes), description);
			view.findViewById(R.id.tvGrowingTime).setVisibility(View.VISIBLE);
			// Integer division turns the millisecond grow time into whole minutes, e.g. 150000
			// gives 2.
			setViewTypface(
					view.findViewById(R.id.tvGrowingTime),
					getString(R.string.growing_time, String
							.valueOf(selectDecorationInfo.getGrowTime()
									/ 1000 / 60)));
			ItemView itemView=(ItemView) view.findViewById(R.id.itemView);
			itemView.setIsShowInDialog(true);
			itemView.setVisibility(View.VISIBLE);
			itemView.setItemTypeAndNum(selectDecorationInfo.getName(),0,null, 1, 1.0f);
			view.findViewById(R.id.btnClose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							dialog.dismiss();
						}
					});
			Button btnMid = (Button) view.findViewById(R.id.btnMid);
			setViewTypface(view.findViewById(R.id.btnMid),
					getString(R.string.ok));

			btnMid.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(WareHouseActivity.this,
							4);
					dialog.dismiss();
					// When loginType is 1 the confirm button starts loginToQuestopia; otherwise it
					// only closes the box.
					if (loginType == 1) {
						loginToQuestopia(false);
					} 
				}
			});

			dialog.show();
			break;
		case UNLOCKED_BUT_NO_ITME_DIALOG_TYPE:
			view = LayoutInflater.from(this)
					.inflate(R.layout.dialog_box_view, null);
			dialog.setContentView(view);
			selectDecorationInfo = (DecorationInfo) selectedObject;
			setViewTypface(view.findViewById(R.id.tvItemName),
					selectDecorationInfo.getName());
			ItemView itemView2 = (ItemView) view.findViewById(R.id.itemView);
			itemView2.setIsShowInDialog(true);
			view.findViewById(R.id.tvGrowingTime).setVisibility(View.VISIBLE);
			setViewTypface(
					view.findViewById(R.id.tvGrowingTime),
					getString(R.string.growing_time, String
							.valueOf(selectDecorationInfo.getGrowTime()
									/ 1000 / 60)));
			itemView2
					.setVisibility(View.VISIBLE);
			itemView2.setItemTypeAndNum(selectDecorationInfo.getName(),0,null, 2,
					1.0f);
			setViewTypface(view.findViewById(R.id.tvItemDes),
					selectDecorationInfo.getDescription());
			view.findViewById(R.id.btnClose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							dialog.dismiss();
						}
					});
			setViewTypface(view.findViewById(R.id.btnMid),
					getString(R.string.get_it));
			Button btnMiddle = (Button) view.findViewById(R.id.btnMid);
			// Only items that cannot be asked for and have a money price load their SKU now, so
			// getPuchaseresult can report back before the player taps the button.
			if (selectDecorationInfo.getNeedRequest() <= 0
					&& selectDecorationInfo.getPrice() > 0) {
				additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(selectDecorationInfo.getPriceAndroid());
				puchaseManager.initPurchase(additionalSkuList);
			}
			btnMiddle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(WareHouseActivity.this,
							4);
					dialog.dismiss();
					// Order of choice: items that need requests go to the ask-friends dialog, then
					// a coin price wins over a money price; an item with neither does nothing.
					if (selectDecorationInfo.getNeedRequest() > 0) {
						showDialogByType(GET_ITEM_DIALOG);
					} else {
						if (selectDecorationInfo.getCoin() > 0) {// 如果有coin
							showBuyWithGoldDialogByType(selectDecorationInfo);
						} else {
							if (selectDecorationInfo.getPrice() > 0) {
								// If the store reported it cannot sell, the stored error is shown
								// instead; with no message, nothing is shown.
								if (isCanMakePuchase) {
									try {
										puchaseManager
												.buyItem(selectDecorationInfo
														.getPriceAndroid());
									} catch (Exception e) {

									}
								} else {
									if (puchaseErrorMessage != null) {
										Toast.makeText(WareHouseActivity.this,
												puchaseErrorMessage,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			});
			dialog.show();
			break;
		case UNLOCKED_BUT_HAD_ITME_DIALOG_TYPE:
			view = LayoutInflater.from(this)
					.inflate(R.layout.dialog_box_view, null);
			dialog.setContentView(view);
			selectDecorationInfo = (DecorationInfo) selectedObject;
			setViewTypface(view.findViewById(R.id.tvItemName),
					selectDecorationInfo.getName());
			ItemView itemView3 = (ItemView) view.findViewById(R.id.itemView);
			itemView3.setVisibility(View.VISIBLE);
			itemView3.setIsShowInDialog(true);
			itemView3.setItemTypeAndNum(selectDecorationInfo.getName(),0,null, 3, 1.0f);
			view.findViewById(R.id.tvGrowingTime).setVisibility(View.VISIBLE);
			setViewTypface(
					view.findViewById(R.id.tvGrowingTime),
					getString(R.string.growing_time, String
							.valueOf(selectDecorationInfo.getGrowTime()
									/ 1000 / 60)));
			setViewTypface(view.findViewById(R.id.tvItemDes),
					selectDecorationInfo.getDescription());
			view.findViewById(R.id.btnClose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							dialog.dismiss();
						}
					});
			Button btnUse = (Button) view.findViewById(R.id.btnMid);
			setViewTypface(view.findViewById(R.id.btnMid),
					getString(R.string.use_it));
			btnUse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(WareHouseActivity.this,
							4);
					dialog.dismiss();
					// A decoration can be placed while any area holds fewer than 20 of them;
					// otherwise the no-place dialog appears.
					boolean isHadPlaceForTDecoration = false;// 标记是否有地方可以放装饰物品
					for (Area area : areas) {
						if (area.getCurrentDecorations() < 20) {
							isHadPlaceForTDecoration = true;// 说明有城堡放的装饰物品
							break;
						}
					}
					if (isHadPlaceForTDecoration) {
						showDialogByType(CHOOSE_LOCATION_DIALOG);
					} else {
						showNoPlaceDialogForTowerOrDecoration();
					}
				}
			});
			Button btnLeft = (Button) view.findViewById(R.id.btnLeft);
			btnLeft.setVisibility(View.VISIBLE);
			setViewTypface(btnLeft, getString(R.string.get_more));
			// Same SKU preparation as the unowned case, so "get more" can buy another copy with
			// money.
			if (selectDecorationInfo.getNeedRequest() <= 0
					&& selectDecorationInfo.getPrice() > 0) {
				additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(selectDecorationInfo.getPriceAndroid());
				puchaseManager.initPurchase(additionalSkuList);
			}
			btnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(WareHouseActivity.this,
							4);
					dialog.dismiss();
					if (selectDecorationInfo.getNeedRequest() > 0) {
						showDialogByType(GET_ITEM_DIALOG);
					} else {
						if (selectDecorationInfo.getCoin() > 0) {// 如果有coin
							showBuyWithGoldDialogByType(selectDecorationInfo);
						} else {
							if (selectDecorationInfo.getPrice() > 0) {
								try {
									puchaseManager
											.buyItem(selectDecorationInfo
													.getPriceAndroid());
								} catch (Exception e) {

								}
							}
						}
					}
				}
			});
			Button btnRight = (Button) view.findViewById(R.id.btnRight);
			btnRight.setVisibility(View.VISIBLE);
			setViewTypface(btnRight, getString(R.string.give_it));
			btnRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(WareHouseActivity.this,
							6);
					dialog.dismiss();
					/**
					 * 如果是第一次点击give 物品 应该有提示
					 */
					boolean isFirstTapGiveIt = questopiaPref
							.getBoolean("isFirstTapGiveIt");
					if (!isFirstTapGiveIt) {
						showFirstTapGiveItDialog(selectDecorationInfo);
					} else {
						giveItOperator(selectDecorationInfo);
					}

				}
			});
			dialog.show();
			break;
		case GET_ITEM_DIALOG:
			view = LayoutInflater.from(this).inflate(R.layout.get_item_dialog,
					null);
			dialog.setContentView(view);
			selectDecorationInfo = (DecorationInfo) selectedObject;
			setViewTypface(view.findViewById(R.id.tvItemName),
					selectDecorationInfo.getName());
			setViewTypface(view.findViewById(R.id.tvItemDes),
					getString(R.string.get_free_by_asking_friends));
			// Only three portrait slots exist, matching the loop below, which stops after index 2.
			final ImageView[] ivFriends = new ImageView[3];
			ivFriends[0] = (ImageView) view.findViewById(R.id.ivFriend1);
			ivFriends[1] = (ImageView) view.findViewById(R.id.ivFriend2);
			ivFriends[2] = (ImageView) view.findViewById(R.id.ivFriend3);
			try {
				ArrayList<User> ticketUsers = selectDecorationInfo
						.getTicketUsers();
				
				// This cache is local to the dialog, shared only between this loop and the
				// background loads it starts.
				final MemoryCache memoryCache=new MemoryCache();
				if (ticketUsers != null && !ticketUsers.isEmpty()) {
					int size = ticketUsers.size();
					for (int i = 0; i < size; i++) {
						final int index=i;
						User peerUser = ticketUsers.get(i);
						final String imgUrl=peerUser.getImgUrl();
						final String userId=peerUser.getId();
						Bitmap portraitBmp=memoryCache.get(imgUrl);
						if(portraitBmp==null){
							// A portrait saved on the device is shown at once, but a fresh copy is
							// still fetched from the network when connected.
							portraitBmp = Util.getBitmapFromDevice(userId);
							if (portraitBmp != null) {
								ivFriends[i].setImageBitmap(portraitBmp);
								memoryCache.put(imgUrl, portraitBmp);
							}
							// With no network the dialog is not shown at all; a toast is displayed
							// and the switch is left.
							if (!Utils.isConnect(this)) {
								Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
								// 没有网络时不再显示该dialog
								break dialogSwitch;
							}
							// Loads the portrait off the UI thread, posts the image back to the
							// view's thread, then saves it to storage under the user id for the
							// next device lookup.
							GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
								
								@Override
								public void run() {
									final Bitmap portraitBmp = Util.getBitmap(imgUrl);
									if (portraitBmp != null) {
										memoryCache.put(imgUrl, portraitBmp);
										ivFriends[index].post(new Runnable() {
											public void run() {
												ivFriends[index].setImageBitmap(portraitBmp);
											}
										});
										Util.writeBitmapToExternalStorageAsPNG(
												QuestopiaConstants.PORTRAIT_PATH, portraitBmp, userId);
									}
								}
							}));
						}else{
							ivFriends[i].setImageBitmap(portraitBmp);
						}
							if (i == 2) {
								break;
							}
					}
				}
			} catch (Exception e) {
				// A NullPointerException restarts the application and abandons the dialog; other
				// exceptions are ignored and setup continues.
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
					break;
				}
			}
			view.findViewById(R.id.btnClose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							dialog.dismiss();
						}
					});
			Button btnAskFriends = (Button) view.findViewById(R.id.btnAskFriends);
			setViewTypface(btnAskFriends, getString(R.string.ask_friends));
			btnAskFriends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (loginType == 1) {
						loginToQuestopia(false);
					} else {
						GameSoundPlay.playSound(WareHouseActivity.this,
								4);
						sendRequestToFriends(selectDecorationInfo);
					}
				}

			});
			Button btnBuyWithMoney = (Button) view
					.findViewById(R.id.btnBuyWithMoney);
			// The money button shows the price with a dollar sign, e.g. price 0.99 reads "$0.99",
			// and loads the SKU so the purchase state is ready at tap time; with no price the
			// button is hidden.
			if (selectDecorationInfo.getPrice() > 0) {
				setViewTypface(btnBuyWithMoney, "$"
						+ selectDecorationInfo.getPrice());
				/**
				 * 初始化检验商品的数据
				 */

				additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(selectDecorationInfo.getPriceAndroid());
				puchaseManager.initPurchase(additionalSkuList);

				btnBuyWithMoney.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						if (loginType == 1) {
							loginToQuestopia(false);
						} else {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							if (isCanMakePuchase) {
								try {
									puchaseManager
											.buyItem(selectDecorationInfo
													.getPriceAndroid());
								} catch (Exception e) {

								}
							} else {
								Toast.makeText(WareHouseActivity.this,
										puchaseErrorMessage, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				});
			} else {
				btnBuyWithMoney.setVisibility(View.GONE);
			}

			Button btnBuyWithGold = (Button) view
					.findViewById(R.id.btnBuyWithGold);
			// The gold button is hidden when the item has no coin price.
			if (selectDecorationInfo.getCoin() > 0) {
				setViewTypface(btnBuyWithGold, getString(R.string.buy_with_gold));
				btnBuyWithGold.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (loginType == 1) {
							loginToQuestopia(false);
						} else {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							showBuyWithGoldDialogByType(selectDecorationInfo);
						}
					}
				});
			} else {
				btnBuyWithGold.setVisibility(View.GONE);
			}
			dialog.show();
			break;
		case CHOOSE_LOCATION_DIALOG:
			// Builds the area grid: one city view per area, with its status deciding the image and
			// whether a tap does anything.
			dialog = new Dialog(this, R.style.dialog);

			view = LayoutInflater.from(this).inflate(
					R.layout.choose_locations_view, null);
			dialog.setContentView(view);
			LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.ll1);
			LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.ll2);
			ArrayList<Area> areas = application.getAreas();
			int size = areas.size();
			int status;
			int resource;
			// The same stamp bitmap is handed to every city view.
			Bitmap fullBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.full_stamp)).getBitmap();
			for (int i = 0; i < size; i++) {
				Area area = areas.get(i);
				
				// Status 0 means open with fewer than 20 decorations, 1 means open but full, 2
				// means closed.
				if (area.getIsOpen() == 1) {
					if (area.getCurrentDecorations() < 20) {
						status = 0; //AVAILABLE
					} else {
						status = 1; //FULL
					}
					// The drawable is found by a name built from the area id, e.g. id 4 gives
					// "circle_city4_mini", or the "_gray" variant when locked.
					resource = resources.getIdentifier("circle_city" + area.getId() + "_mini", "drawable", "com.dratavio.questopia");
				} else {
					status = 2; //LOCKED status
					resource = resources.getIdentifier("circle_city" + area.getId() + "_mini_gray", "drawable", "com.dratavio.questopia");
				}
				Bitmap cityBmp = ((BitmapDrawable)resources.getDrawable(resource)).getBitmap();
				ChooseAreaCityView chooseAreaCityView=new ChooseAreaCityView(this);
				chooseAreaCityView.setStatusAndBitmaps(status, cityBmp, fullBmp);
				// The first three areas fill the top row and the rest go in the second.
				if (i < 3) {
					ll1.addView(chooseAreaCityView);
				} else {
					ll2.addView(chooseAreaCityView);
				}
				chooseAreaCityView.setTag(area.getId());
				chooseAreaCityView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only available cities react; full or locked ones ignore taps and keep
						// the dialog open.
						int status = Integer.valueOf(((ChooseAreaCityView)v).getStatus());
						if(status == 0){
							dialog.dismiss();
							// The tag holds the 1-based area id; subtracting 1 passes the
							// zero-based index, e.g. id 3 opens area 2.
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
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							dialog.dismiss();
						}
					});
			dialog.show();
			break;
		}
	}

	private void giveItOperator(DecorationInfo info) {
		// Sends the first warehouse copy of this type to the friend picker; if none is held, a
		// null decoration is passed.
		Decoration decoration = null;
		for (Decoration de : decorations) {
			if (de.getType() == info.getId() && de.getIsWarehouse() == 1) {
				decoration = de;
				break;
			}
		}
		Intent intent = new Intent(this, SelectFriendsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("selectFriendType", 1);
		bundle.putSerializable("selectedObject", decoration);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Intro box for the first gift; its OK button continues to giveItOperator, and dismissing it
	 * in any way stores the first-tap flag.
	 */
	private void showFirstTapGiveItDialog(final DecorationInfo info) {
		QuestopiaDialog questopiaDialog = new QuestopiaDialog(this,
				new QuestopiaDialog.OnDialogInterface() {

					@Override
					public void clickButton2() {

					}

					@Override
					public void clickButton1() {
						giveItOperator(info);
					}

					@Override
					public void dialogDissmiss() {
						questopiaPref.putBoolean("isFirstTapGiveIt", true);
					}
				});
		questopiaDialog.showMessageDialog(true,
				getString(R.string.first_tap_give_it_title), true,
				getString(R.string.first_tap_give_it_body), false,
				R.drawable.send_gift, getString(R.string.ok), null);
	}

	/**
	 * Confirmation for a coin purchase; the buy button checks login, network and balance before
	 * starting BuyItemTask on the shared executor.
	 */
	private void showBuyWithGoldDialogByType(final DecorationInfo info) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_box_view, null);
		dialog.setContentView(view);
		ItemView itemView=(ItemView) view.findViewById(R.id.itemView);
		itemView.setVisibility(View.VISIBLE);
		itemView.setItemTypeAndNum(info.getName(),0,null, 3, 1.0f);
		view.findViewById(R.id.tvGrowingTime).setVisibility(View.VISIBLE);
		setViewTypface(
				view.findViewById(R.id.tvGrowingTime),
				getString(R.string.growing_time, String
						.valueOf(info.getGrowTime()
								/ 1000 / 60)));
		setViewTypface(view.findViewById(R.id.tvItemName), getString(R.string.get_it));
		setViewTypface(view.findViewById(R.id.tvItemDes),getString(R.string.purchase_with_bricks,
						info.getName(), info.getCoin()));
		view.findViewById(R.id.btnClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GameSoundPlay.playSound(WareHouseActivity.this,
								4);
						dialog.dismiss();
					}
				});
		setViewTypface(view.findViewById(R.id.btnMid), getString(R.string.buy));
		view.findViewById(R.id.btnMid).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (loginType == 1) {
							loginToQuestopia(false);
						} else {
							GameSoundPlay.playSound(WareHouseActivity.this,
									4);
							if (!Utils.isConnect(WareHouseActivity.this)) {
							Toast.makeText(
									WareHouseActivity.this,
									getString(R.string.no_network_info),
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								// Example: 80 coins against a price of 100 opens the
								// not-enough-coins dialog; 100 or more starts the purchase.
								if (user.getCoin() < info.getCoin()) {// Bricks不够了
									Util.showNotEnoughCoinsDialog(WareHouseActivity.this);
								} else {
									BuyItemTask buyItemTask = new BuyItemTask(WareHouseActivity.this, user.getToken(),
											"en_US", 0,
											info.getCoin(), 2,
											info.getId(), new BuyItemTask.AfterBuyItem() {

												@Override
												public void hadBuyItem() {

												}

												@Override
												public void afterBuyItem(int itemId,
														Award award) {
													// Runs after the server confirms the purchase,
													// adding the new item locally; an award dialog
													// appears only when the award has coins or
													// decorations.
													refreshDataAndView(itemId, info);
													if(award != null){
														if (award.getCoin() > 0 || (award.getDecorations() != null && !award.getDecorations().isEmpty())) {
															QuestopiaDialog award_dialog = new QuestopiaDialog(WareHouseActivity.this,
															new QuestopiaDialog.OnDialogInterface() {

																@Override
																public void clickButton2() {

																}

																@Override
																public void clickButton1() {

																}

																@Override
																public void dialogDissmiss() {

																}
															});
															award_dialog.showAwardDialog(award);
														}
													}

											}
												});
										GBExecutionPool.getExecutor().execute(buyItemTask);
									}
							} catch (Exception e) {
								// Only a NullPointerException, such as from a missing user,
								// restarts the app; other failures are dropped.
								if(e instanceof NullPointerException){
									Util.restartApplication(WareHouseActivity.this);
								}
						}

					}
				}
			}
		});
		dialog.show();
	}

	/**
	 * Reports a completed store purchase to the server; orderId is the JSON built in
	 * onActivityResult holding productId and purchaseToken.
	 */
	private void buyItemWithMoneyTask(final DecorationInfo info, String orderId) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
					BuyItemTask buyItemTask = new BuyItemTask(this, user.getToken(),
							"en_US", 1,
							2, info.getId(), "USD", info.getPrice(),
							"google_play", orderId, new BuyItemTask.AfterBuyItem() {

								@Override
								public void hadBuyItem() {

								}

								@Override
								public void afterBuyItem(int itemId,
										Award award) {
									refreshDataAndView(itemId, info);
									if(award != null){
										if (award.getCoin() > 0 || (award.getDecorations() != null && !award.getDecorations().isEmpty())) {
											QuestopiaDialog award_dialog = new QuestopiaDialog(WareHouseActivity.this,
												new QuestopiaDialog.OnDialogInterface() {

													@Override
													public void clickButton2() {

													}

													@Override
													public void clickButton1() {

													}

													@Override
													public void dialogDissmiss() {

													}
												});
											award_dialog.showAwardDialog(award);
										}
									}
							}
							});
					GBExecutionPool.getExecutor().execute(buyItemTask);
			} catch (Exception e) {
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
				}
			}

		}
	}

	private void refreshDataAndView(int itemId, DecorationInfo info) {
		// Deducts the item's coin price from the local balance, e.g. 500 coins minus 120 leaves
		// 380.
		int coin = user.getCoin() - info.getCoin();
		user.setCoin(coin);
		wareHouseView.setCoins(coin);
		Decoration decoration = new Decoration();
		decoration.setId(itemId);
		decoration.setName(info.getName());
		decoration.setType(info.getId());
		// Area and index -1 together with the warehouse flag mark the copy as unplaced, which is
		// how initInfos and toCityActivity recognise it.
		decoration.setAreaId(-1);
		decoration.setIndex(-1);
		decoration.setIsWarehouse(1);
		decorations.add(decoration);
		// Stores the list back so other screens see the new item.
		application.setDecorations(decorations);
		// Only the matching type's count is raised, so the list refreshes without a full recount.
		for(DecorationInfo di:decorationInfos){
			if(di.getId()==decoration.getType()){
				di.setHadItemNum(di.getHadItemNum()+1);
				adapter.notifyDataSetInvalidated();
				break;
			}
		}
		
	}

	/**
	 * 跳转到有关地点的页面activity
	 * 
	 * @param areaId
	 */
	private void toCityActivity(int areaId) {
		// Opens the city screen for the chosen area, passing the item to place.
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("areaId", areaId);
		if (selectedObject instanceof DecorationInfo) {
			DecorationInfo di = (DecorationInfo) selectedObject;
			for (Decoration d : decorations) {
				// A decoration lacking a valid area or index is treated as unplaced.
				if (!(d.getAreaId() >= 0 && d.getIndex() >= 0)) {
					// Matching is by name and the loop does not stop, so with several unplaced
					// copies the last one in the list is sent.
					if (d.getName().equals(di.getName())) {
						selectedObject = d;// 如果选择的是DecorationInfo类
																	// 那么换成
																	// Decoration
																	// 类
					}
				}
			}
		}
		bundle.putSerializable("selectedObject", (Serializable) selectedObject);
		intent.putExtras(bundle);
		startActivity(intent);
		this.finish();
		// Sent after finishing this screen so receivers for "finishActivity" can close too.
		Intent intent2=new Intent("finishActivity");
		this.sendBroadcast(intent2);
	}

	/**
	 * Applies the shared font, brown colour and text; views that are not TextViews are left
	 * unchanged.
	 */
	private void setViewTypface(View v, String str) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTypeface(typeface);
			tv.setTextColor(resources.getColor(R.color.brown));
			tv.setText(str);
		}
	}

	@Override
	public void onViewClick(int type) {
		// Header taps: type 0 opens the brick shop, type 1 closes this screen; other values do
		// nothing.
		if (type == 0) {
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, BrickShopActivity.class);
			startActivity(intent);

		} else if (type == 1) {
			GameSoundPlay.playSound(this, 4);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(giveGiftSuccessfulBroadcastReceiver);
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(finishSelfReceiver);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		// The DecorationInfo objects are shared with application, so held counts are cleared when
		// this screen goes away.
		if(decorationInfos!=null){
			for(DecorationInfo info:decorationInfos){
				info.setHadItemNum(0);
			}
		}
		// Stops the billing manager set up in onCreate.
		puchaseManager.stopPucahse();
	}

	private void sendRequestToFriends(final DecorationInfo info) {
		Bundle params = new Bundle();
		// Opens the Facebook requests dialog; on success the chosen recipients are matched to
		// known friends and reported to the server.
		String message = getString(R.string.invite_unlock_item, user.getDisplayname(), info.getName());
		params.putString("message", message);
		WebDialog requestsDialog = ((WebDialog.RequestsDialogBuilder) new WebDialog.RequestsDialogBuilder(this,
				Session.getActiveSession(), params).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error == null) {
							// Nothing is reported unless the friend list is loaded and its first
							// entry has a server id.
							if (friends != null && !friends.isEmpty()
									&& friends.get(0).getId() != null) {

								String requestId = values.getString("request");
								ArrayList<User> fromUsers = new ArrayList<User>();
								if (requestId != null) {
									int i = 0;
									// Recipients arrive as keys to[0], to[1] and so on; the loop
									// reads until a key is missing, e.g. three recipients stop at
									// to[3].
									while (true) {
										String key = "to[" + i + "]";
										String to = values.getString(key);
										if (to == null) {
											break;
										}
										// Matches each recipient's third-party id against friends;
										// only friends with a non-blank server id are kept, and
										// the first match ends the search.
										for (User user : friends) {
											if (to.equals(user
													.getThirdPartyId())) {
												String userId = user.getId();
												if (userId != null
														&& userId.trim()
																.length() > 0) {
													fromUsers.add(user);
												}
												break;
											}
										}
										i++;
									}
								}
								// The server is told only when at least one recipient matched.
								if (!fromUsers.isEmpty()) {
									invateFriendReminderServer(info, requestId,
											fromUsers);
								}
							}
						}
					}

				})).build();
		requestsDialog.show();
	}

	private void invateFriendReminderServer(DecorationInfo info,
			String requestId, ArrayList<User> fromUsers) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info),
					Toast.LENGTH_SHORT).show();
		} else {
			try {

					// Sends the request id and matched friends to the server on the shared
					// executor; an award dialog appears only when the reply carries coins or
					// decorations.
					SendAskMessageTask sendAskMessageTask = new SendAskMessageTask(this, user.getToken(),
							"en_US", 2, info.getId(), null, 1,
													requestId, fromUsers, new AfterSendData() {

								@Override
								public void sendError(String errorCode) {

								}

								@Override
								public void afterSend(Award award) {
									if(award != null){
										if (award.getCoin() > 0 || (award.getDecorations() != null && !award.getDecorations().isEmpty())) {
											QuestopiaDialog award_dialog = new QuestopiaDialog(WareHouseActivity.this,
												new QuestopiaDialog.OnDialogInterface() {

													@Override
													public void clickButton2() {

													}

													@Override
													public void clickButton1() {

													}

													@Override
													public void dialogDissmiss() {

													}
												});
											award_dialog.showAwardDialog(award);
										}
									}

							}
							});
					GBExecutionPool.getExecutor().execute(sendAskMessageTask);
			} catch (Exception e) {
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
				}
			}
		}

	}

	@Override
	public void getPuchaseresult(boolean isCanMakePuchase,
			String puchaseErrorMessage) {
		// Called back by PuchaseManager; the buy buttons read these two fields when tapped.
		this.isCanMakePuchase = isCanMakePuchase;
		this.puchaseErrorMessage = puchaseErrorMessage;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful purchase result is reduced to its productId and purchaseToken and sent to
		// the server for selectDecorationInfo. A JSON parse error is only logged.
		if (requestCode == PuchaseManager.PUCHASE_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (purchaseData != null) {
				try {
					JSONObject jsonObject = new JSONObject(purchaseData);
					String purchaseToken = jsonObject.optString("purchaseToken");
					String productId = jsonObject.optString("productId");
					JSONObject object = new JSONObject();
					object.put("productId", productId);
					object.put("purchaseToken", purchaseToken);
					buyItemWithMoneyTask(selectDecorationInfo, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Any other result goes to the billing helper; if it is not yet created the result is
			// dropped.
			IabHelper iabHelper = puchaseManager.getIabHelper();
			if (iabHelper == null)
				return;
			// Pass on the activity result to the helper for handling

			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {

				super.onActivityResult(requestCode, resultCode, data);
			} else {
				GBLogUtil.d("WareHouseActivity", "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * Unlike initInfos alone, this re-reads every list from application and installs a new
	 * adapter, so it also picks up replaced list objects.
	 */
	private void resetView() {
		towers = application.getTowers();
		if(user!=null){
			wareHouseView.setCoins(user.getCoin()); 
		}
		if (towers != null) {
			currentHadTowersNum = towers.size();
		}
		infos = new ArrayList<Object>();
		decorationInfos = application.getDecorationInfo();
		decorations = application.getDecorations();
		if (decorations == null) {
			decorations = new ArrayList<Decoration>();
		}
		initInfos();
		adapter = new WareHouseAdapter(this, infos);
		decorationsListView.setAdapter(adapter);
	}
	
	@Override
	protected void initFacebookFriends() {
		
	}
	/**
	 * Rebuilds the screen from the freshly loaded data.
	 */
	@Override
	protected void afterGetAllData() {
		resetView();	
	}
}
