/*
 * Shows the player's areas as swipeable pages, each a CityPageView drawn from one shared set of
 * bitmaps, and lets the player place towers and decorations on slots, grow decorations, unlock
 * areas and start games. The area, tower, decoration and decoration-info lists come from the
 * application object in initData, resetView and refreshAllData; initView then pushes them onto the
 * pages. initViewPager must have filled areaViewList before any code indexes it. Pages are indexed
 * from 0 while stored area ids are 1-based, so lookups convert with +1 or -1. Edits are drawn on
 * the page first, then sent to the server on the shared executor; a failed update reloads
 * everything through refreshAllData. A server-time broadcast drives grow countdowns and the dust
 * animation, and CountDownTimers restarted on each touch-up show idle tutorials.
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
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.minetia.gblibrary.util.Utils;
import com.dratavio.questopia.adapter.ViewPagerAdapter;
import com.dratavio.questopia.billing.IabHelper;
import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.model.DecorationInfo;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.BuyItemTask;
import com.dratavio.questopia.task.DeleteItemTask;
import com.dratavio.questopia.task.GetAllDataTask;
import com.dratavio.questopia.task.SendAskMessageTask;
import com.dratavio.questopia.task.UpdateItemTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.PuchaseManager;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.CityPageView;
import com.dratavio.widgets.CityPotraitView;
import com.dratavio.widgets.CityTopAndBottomView;
import com.dratavio.widgets.CounterView;
import com.dratavio.widgets.CustomViewPager;
import com.dratavio.widgets.GifView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;
import com.dratavio.widgets.TutorialView;
import com.dratavio.widgets.UsingDecorationPopView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the page callbacks (CityPageView.OperatorCity), the purchase-availability callback,
 * the top and bottom bar click callback and the gif playback callbacks, so most user actions come
 * back to this activity as interface calls.
 */
public class MainActivity extends BaseLoginActivity implements CityPageView.OperatorCity, PuchaseManager.PuchaseResult, OnViewClick, GifView.GifControll {
	private static final String TAG = "MainActivity";
	/**
	 * Values of the "isNeedGetAllData" extra read in initData: 0 builds the UI from data already
	 * held by the application, 1 reloads everything from the server first.
	 */
	public static final int NO_NEED_GET_ALL_DATA = 0;
	public static final int NEED_GET_ALL_DATA = 1;
	/** dialog display type */
	public static final int LOCKED_TO_UNLOCKED_CONTIDITION_DIALOG_TYPE = 1;
	public static final int CITY_DESCRIPTION_DIALOG = 2;
	public static final int GET_ITEM_DIALOG = 3;
	/**
	 * Modes for startCountDownTimer: normal waits DELAY_TIME_NORMAL before the build tutorial, the
	 * locked-city mode waits DELAY_TIME_IN_LOCK_CITY before the locked-city hint.
	 */
	private static final int COUNTER_TIME_TYPE_NORAML = 0;
	private static final int COUNTER_TIME_TYPE_IN_LOCK_CITY =1;
	/**
	 * Length of the dust animation in ms. The server-time receiver adds 1000 per broadcast, so the
	 * animation ends on the fourth broadcast after showMiracleDustDialog resets miracleShowTime to
	 * 0.
	 */
	private static final int MIRACLE_DUST_VIEW_SHOW_TIME=4000;
	
	/**
	 * 3000 ms of idle time on a locked area before its hint appears.
	 */
	private static final long DELAY_TIME_IN_LOCK_CITY=2000+1000;
	/**
	 * 15000 ms of idle time (2000 * 5 + 5000) before the first build tutorial appears.
	 */
	private static final long DELAY_TIME_NORMAL=2000*5+5000;
	
	private RelativeLayout cityLayout;
	/**
	 * Run flag of the refresh loop started by startThread. It is volatile because the loop reads
	 * it on a pool thread while the UI thread sets it to false in onDestroy.
	 */
	private volatile boolean flag;
	private LayoutInflater mInflater;
	private Typeface typeface;

	private CustomViewPager mPager;
	private ArrayList<View> areaViewList;
	private ImageView cityBackground1;
	private ImageView cityBackground2;
	/**
	 * Plays both the per-decoration animations (types 1 and 2) and the tower animation, and
	 * reports back through the GifControll callbacks at the end of this class.
	 */
	private GifView gifView;
	private CityTopAndBottomView cityTopAndBottomView;
	private CityPotraitView cityPotraitView;
	private Bitmap redBuildingBmp;
	private Bitmap greenBuildingBmp;
	private Bitmap blueBuildingBmp;
	private Bitmap yellowBuildingBmp;
	private Bitmap orangeBuildingBmp;
	private Bitmap frontBuildingBmp;
	private Bitmap backBuildingBmp;
	private Bitmap itemBmp;
	private Bitmap lockedCityBmp;

	private Bitmap cloudBmp;
	private Bitmap cloudSmallBmp;

	private Bitmap underGrow0;
	private Bitmap underGrow1;
	private Bitmap underGrow2;
	private Bitmap underGrow3;
	private Bitmap growedCompleteBmp;
	private Bitmap backGoldBuildingBmp;
	private Bitmap frontGoldBuildingBmp;
	private Bitmap backSilverBuildingBmp;
	private Bitmap frontSilverBuildingBmp; 
	private Bitmap gardenBmp; 
	private Bitmap playOffBmp;
	private Bitmap playOnBmp;
	private Bitmap frontNeighborsBmp;
	private Bitmap backNeighborsBmp;
	private Bitmap notificationBmp;
	private Bitmap playGlowBmp;
	/**
	 * Popup with three actions for one slot (built in plantTree or showUsingDecorationWindow), and
	 * the full-screen tutorial popup built in showTutorialWindow. Each field holds only the latest
	 * window.
	 */
	private PopupWindow usingDecorationWindow,tutorialWindow;
	
	private CounterView counterView;
	private Bitmap placeForItemsBmp;
	private Bitmap buildBmp;

	/**
	 * Overlay image the player drags in placement mode. It stays GONE outside that mode, and
	 * several checks use its visibility to tell whether a drag is in progress.
	 */
	private ImageView itemView;
	private UsingDecorationPopView usingDecorationPopView;
	/**
	 * Decoration or Tower being placed, taken from the "selectedObject" extra or from a placed
	 * decoration the player picked up. Null outside placement mode; paging is disabled while it is
	 * set.
	 */
	private Object selectedObject;
	private PuchaseManager puchaseManager;
	/**
	 * Holds the single store SKU of the area shown in the get-item dialog and is handed to
	 * puchaseManager.initPurchase each time that dialog opens.
	 */
	private ArrayList<String> additionalSkuList;
	/**
	 * Filled by getPuchaseresult and read when the buy-with-money button is clicked, so a click
	 * before the purchase setup reports back only shows the stored error, if any.
	 */
	private boolean isCanMakePuchase;
	private String puchaseErrorMessage;
	/**
	 * Single shared dialog for the area dialogs. Each builder dismisses the previous one before
	 * reusing this field, and buyItemWithMoneyTask dismisses it again after a purchase.
	 */
	private Dialog dialog;
	private Animation fadeOutAnim;
	private Animation fadeInAnim;
	private ArrayList<Tower> towers;
	private ArrayList<Area> areaList;
	private ArrayList<DecorationInfo> decorationInfos;
	private ArrayList<Decoration> decorations;
	private QuestopiaReceiver finishSelfReceiver;
	/**
	 * True until the pages have been built once. While true, initView builds the pager; once
	 * false, it only resets the data of the existing pages.
	 */
	private boolean isNeedLoadUI;
	private MediaPlayer mediaPlayer;
	/**
	 * Last server clock received by getServerTimeBroadcastReceiver. It is compared with begin and
	 * grow times to get rest times and becomes the begin time of a newly planted decoration.
	 */
	private long serverTime;
	/**
	 * Index of the page shown, from 0. It indexes areaList, areaViewList and
	 * backgroundDrawableIds, and currIndex + 1 is the area id sent to the server.
	 */
	private int currIndex = 0;
	/**
	 * One background per page index. The handler's crossfade and initData look these up by
	 * currIndex, so there must be an entry for every area page.
	 */
	private int[] backgroundDrawableIds = { 
			R.drawable.city_background0,
			R.drawable.city_background1,
			R.drawable.city_background2,
			R.drawable.city_background3,
			R.drawable.city_background4,
			R.drawable.city_background5};
	/**
	 * City bitmap per page, sized to the area count in initViewPager.
	 */
	private Bitmap[] cityBmps;
	
	private Resources resources;
	private int screenWidth;
	private int screenHeight;
	private boolean musicFlag;
	/**
	 * Sound id per page index, played when a page is entered; the ids are used as given.
	 */
	private int[] enterCitySoundIds={23,24,25,26,27,28,28};
	private int firstCanBuildTowerIndex;
	private TutorialView tutorialView;
	private int[] tutorialPaperLocations;
	private int[] tutorialHandLocations;
	private String tutorialWithOutHandMessage;
	private CountDownTimer countDownTimer;
	private Bitmap towerGlowBig;
	private Bitmap towerGlowSmall;
	
	/**
	 * Milliseconds the dust animation has run, counted in 1000 ms steps by the server-time
	 * receiver.
	 */
	private long miracleShowTime=0;
	private Dialog  usingDustDialog;
	/**
	 * Coin price of the dust speed-up. It is checked against the user's coins before the animation
	 * starts, deducted locally after the grow update succeeds, and reported through
	 * DeleteItemTask.
	 */
	private int USING_DUST_COST=50;
	/**
	 * Runs on each server-time broadcast from GrowTimeCounterService and acts as the clock for
	 * grow countdowns, the dust dialog counter and the dust animation.
	 */
	private BroadcastReceiver getServerTimeBroadcastReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives 0, which makes every growing decoration's rest time positive
			// for large begin times, so nothing finishes on a bad broadcast.
			serverTime=intent.getLongExtra("serverTime", 0);
			if(decorations!=null){
				for (Decoration decoration : decorations) {
					// Only decorations placed on a page (warehouse flag 0) and in grow status 1
					// are counted down.
					if((decoration.getIsWarehouse()==0)&&(decoration.getGrowStatutus()==1)){
						// Rest time is begin + grow length - now. Example: begin 1000, grow 500,
						// server 1600 gives -100, which is clamped to -1, so the decoration moves
						// to status 2 below and its slot is redrawn.
						long grownTime=decoration.getBeginGrowTime()+decoration.getGrowTime()-serverTime;
						if(grownTime<0){
							grownTime=-1;
						}
						decoration.setRestTime(grownTime);
						if(grownTime<0){
							// Stored area ids are 1-based while pages are 0-based, hence the -1.
							CityPageView cityPageView = (CityPageView) areaViewList.get(decoration.getAreaId()-1);
							decoration.setGrowStatutus(2);
							cityPageView.setIsExist(0, decoration.getIndex(), true,2, null);
						}
					}
				}
				
				// While the dust dialog is open, its counter follows the rest time just computed;
				// a finished decoration (-1) leaves the counter at its last value.
				if(usingDustDialog!=null&&usingDustDialog.isShowing()){
					Decoration  decoration=counterView.getDecoration();
					if(decoration!=null){
						long restTime=decoration.getRestTime();
						if(restTime>=0){
							counterView.setText(restTime);
						}
					}
				}
			}
			
			// Dust animation (gif type 2): after MIRACLE_DUST_VIEW_SHOW_TIME the animation stops
			// and the decoration is reported as grown with status 2, with isUseDust true so the
			// coin cost is charged.
			if((gifView.getPlayGifType()==2)&&gifView.isPlayGif()){
				miracleShowTime+=1000;
				if(miracleShowTime>=MIRACLE_DUST_VIEW_SHOW_TIME){
					gifView.setPlayGif(false);
					Decoration decoration = gifView.getDecoration();
					if(decoration!=null){
						reminderServerItemGrowComplete(decoration,2,true);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Screen size saved in preferences, with 1080x1920 as the default. It is the bound that
		// keeps the dragged item on screen in movingEventListener.
		screenWidth = questopiaPref.getInt("screenWidth", 1080);
		screenHeight = questopiaPref.getInt("screenHeight", 1920);
		decorationInfos = application.getDecorationInfo();
		resources = getResources();
		mInflater = LayoutInflater.from(this);
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Constantia.ttf");
		cityLayout = (RelativeLayout) findViewById(R.id.cityLayout);
		cityBackground1=(ImageView) findViewById(R.id.cityBackground1);
		cityBackground2 = (ImageView)findViewById(R.id.cityBackground2);
		gifView=(GifView) findViewById(R.id.gifView);
		// The gif view needs both this activity, for its end callbacks, and the pager, which it is
		// given below.
		gifView.setGifControll(this);
		cityTopAndBottomView = (CityTopAndBottomView) findViewById(R.id.cityTopAndBottomView);
		cityTopAndBottomView.setTypeface(typeface);
		cityTopAndBottomView.onViewClick(this);
		cityPotraitView = (CityPotraitView) findViewById(R.id.cityPotraitView);
		mPager = (CustomViewPager) findViewById(R.id.vPager);
		gifView.setCustomViewPager(mPager);
		areaViewList = new ArrayList<View>();
		itemView = (ImageView) findViewById(R.id.itemView);
		itemView.setVisibility(View.GONE);
		musicFlag=true;
		isNeedLoadUI = true;
		currIndex = 0;
		// Three receivers are registered here and unregistered in onDestroy; each register needs
		// its matching unregister.
		registerReceiver(getServerTimeBroadcastReceiver, new IntentFilter(GrowTimeCounterService.GET_SERVER_TIME));
		registerReceiver(refreshReceiver, new IntentFilter("refresh"));
		finishSelfReceiver = new QuestopiaReceiver();
		registerReceiver(finishSelfReceiver, new IntentFilter("finishMainActivity"));
		puchaseManager = new PuchaseManager(this);
		puchaseManager.setPuchaseResult(this);
		// A NullPointerException during setup restarts the application, while any other exception
		// is swallowed and leaves the screen partly built.
		try {
			initData(getIntent());
		} catch (Exception e) {			
			if(e instanceof NullPointerException){
				Util.restartApplication(this);
			}
		}
	}

	/**
	 * Reads the launch extras, switches to placement mode when an item was passed in, then either
	 * builds the views from data already loaded or reloads everything. A null extras bundle leaves
	 * the screen unchanged.
	 */
	private void initData(Intent intent) {			
		mPager.setPagingEnabled(true);
		areaList = application.getAreas();
		towers = application.getTowers();
		decorationInfos = application.getDecorationInfo();
		decorations = application.getDecorations();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int isNeedGetAllData = bundle.getInt("isNeedGetAllData", NO_NEED_GET_ALL_DATA);
			// "areaId" here is a page index (from 0), not the 1-based area id, since it becomes
			// currIndex directly.
			if(bundle.containsKey("areaId")){
				 int areaId = bundle.getInt("areaId");
				 boolean isFromAfterTurn=bundle.getBoolean("isFromAfterTurn", false);
				 // The enter sound plays only when the page does not change and the intent is not
				 // marked "isFromAfterTurn"; page changes get their sound from onPageSelected
				 // instead.
				 if(currIndex==areaId&&!isFromAfterTurn){
					 GameSoundPlay.playSound(this, enterCitySoundIds[areaId]);
				 }
				 currIndex = areaId;	
				 int drawableId = backgroundDrawableIds[currIndex];
				 cityBackground1.setBackgroundResource(drawableId);
			}
			
			// Present only after a game creation attempt: true shows the success dialog and false
			// the error dialog.
			if(bundle.containsKey("isCreateGameSuccessful")){
				if(bundle.getBoolean("isCreateGameSuccessful")){
					showAfterCreateGameDialog();
				}
				else{
					showDialogE107();
				}
			}
			if (isNeedGetAllData == NO_NEED_GET_ALL_DATA) {
				if (bundle.containsKey("selectedObject")) {
					selectedObject = (Object) bundle.getSerializable("selectedObject");
					// Paging stays off until the item is placed, put back or the activity stops,
					// so the slot the player aims at cannot scroll away.
					mPager.setPagingEnabled(false);
					itemView = (ImageView) findViewById(R.id.itemView);
					// A decoration is dragged with the overlay image. A tower is placed by tapping
					// an empty slot, which operatorBuilding routes to updateItemOrTower, so no
					// overlay is shown.
					if (selectedObject instanceof Decoration) {
						itemView.setVisibility(View.VISIBLE);
						itemBmp = Util.getItemBitmapByItemName(this, ((Decoration) selectedObject).getName());
						itemView.setImageBitmap(itemBmp);
						itemView.setOnTouchListener(movingEventListener);
					} else if (selectedObject instanceof Tower) {
						itemView.setVisibility(View.GONE);
					}
				}

				// The 50 ms delay lets the layout settle before initView measures and fills the
				// pages. Exceptions follow the same restart rule as onCreate.
				cityLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							initView();
						} catch (Exception e) {							
							if(e instanceof NullPointerException){
								Util.restartApplication(MainActivity.this);
							}							
						}

					}}, 50);
			} else {
				// Fresh data is fetched and initView runs from the task callback instead.
				refreshAllData(true);
			}
		}
	}
	
	/**
	 * Shows the error message used when game creation reports failure; every button does nothing
	 * beyond closing.
	 */
	protected void showDialogE107() {
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {
				
			}
			
			@Override
			public void clickButton2() {
				
			}
			
			@Override
			public void clickButton1() {
				
			}
		}).showMessageDialog(true, null, false, getString(R.string.dlg_e107_body), false, 0, getString(R.string.okay_button), null);
	}

	/**
	 * Shows the success message after a game is created; the callbacks do nothing.
	 */
	private void showAfterCreateGameDialog() {
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {
				
			}

			@Override
			public void clickButton2() {
				
			}

			@Override
			public void clickButton1() {
				
			}
		}).showMessageDialog(true, getString(R.string.dlg510_title), true, getString(R.string.dlg510_body), false, R.drawable.spam, getString(R.string.dlg510_button), null);
		
	}

	/**
	 * Reuses the existing pages (isNeedLoadUI false), leaves placement mode and refreshes the user
	 * and login state before running initData with the new extras.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		isNeedLoadUI = false;
		selectedObject = null;
		itemBmp=null;
		itemView = (ImageView) findViewById(R.id.itemView);
		itemView.setVisibility(View.GONE);
		user = application.getCurrentUser();
		decorationInfos = application.getDecorationInfo();
		// An empty stored user id means guest play (loginType 1). Elsewhere loginType 0 lets
		// purchases and sharing proceed, while 1 sends the player to loginToQuestopia.
		if (questopiaPref.getString("userId").equals("")){
			loginType = 1;
		}
		else{
			loginType = 0;
		}
		try {
			initData(intent);
		} catch (Exception e) {			
			if(e instanceof NullPointerException){
				Util.restartApplication(this);
			}
		}
	}
	
	/**
	 * Replaces any open tutorial with a new full-screen one of the given type. Dismissing it saves
	 * the preference flag for types 7, 8, 9 and 11, so those are shown once. buildIndex is not
	 * read here.
	 */
	private void showTutorialWindow(int type,int decordationIndex,int buildIndex) {
		if(tutorialWindow!=null&&tutorialWindow.isShowing()){
			tutorialWindow.dismiss();
		}
		tutorialView = new TutorialView(MainActivity.this);
		if(type==9||type==8){
			tutorialView.setWhichDecordation(decordationIndex);
		}
		else if(type==11){
			tutorialView.setTutorialTextAndLocations(getString(R.string.start_a_new_game), tutorialPaperLocations, tutorialHandLocations);
		}
		else if(type==12){
			// Type 12 shows free text set elsewhere (lock hint or tower message); a null or blank
			// text shows nothing, and any open tutorial has already been dismissed at this point.
			if(tutorialWithOutHandMessage==null||tutorialWithOutHandMessage.trim().length()==0){
				return;
			}
			tutorialView.setTutorialText(tutorialWithOutHandMessage);
		}
		else if(type==13){
			tutorialView.setTutorialTextAndLocations(getString(R.string.choose_a_spot), tutorialPaperLocations, tutorialHandLocations);
		}
		tutorialView.setTutorialType(type,typeface);
		tutorialWindow = new PopupWindow(tutorialView, ViewPager.LayoutParams.MATCH_PARENT,ViewPager.LayoutParams.MATCH_PARENT, true);
		tutorialWindow.setBackgroundDrawable(new ColorDrawable());
		tutorialWindow.setFocusable(true);
		tutorialWindow.setOutsideTouchable(true);
		tutorialWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		tutorialWindow.update();
		// Any touch dismisses the tutorial; returning false lets the touch continue to the popup.
		tutorialView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				tutorialWindow.dismiss();
				return false;
			}
		});
		// Back closes the tutorial and is consumed, so it does not reach onKeyDown, which would
		// open the area map.
		tutorialView.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag=false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(tutorialWindow!=null){
						tutorialWindow.dismiss();
					}
					flag=true;
				}
				return flag;
			}
		});
		tutorialWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Types 11 and 13 restart the idle timer. Type 11 also marks the build tutorial as
				// seen, and the normal timer then does nothing because startCountDownTimer checks
				// that flag.
				if(type==11||type==13){
					if(type==11){
						questopiaPref.putBoolean("isTutorial2HadShow", true);
					}
					startCountDownTimer(COUNTER_TIME_TYPE_NORAML);
				}
				if(type==7){
					questopiaPref.putBoolean("isFirstPlaceDecorations", true);
				}
				else if(type==9){
					questopiaPref.putBoolean("isFirstPlaceCanPlantDecoration", true);
				}
				else if(type==8){
					questopiaPref.putBoolean("isFirstShowUseDecorationDialog", true);
				}
			}
		});
		tutorialWindow.showAtLocation(cityLayout, Gravity.LEFT | Gravity.TOP,0,0);
	}

	/**
	 * Without a connection only a toast appears. Otherwise GetAllDataTask runs on the shared
	 * executor and its callback swaps in the application's fresh lists, shows the daily combo and
	 * any award, and rebuilds the views.
	 */
	private void refreshAllData(boolean isNeedShowDialog) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			try {				
				GBExecutionPool.getExecutor().execute(new GetAllDataTask(MainActivity.this, user.getToken(), "en_US",application.getTimestamp(), isNeedShowDialog,Util.getTimeZoneOffset(),
						new AfterSendData() {
							@Override
							public void sendError(String errorCode) {
								
							}

							@Override
							public void afterSend(Award award) {
								areaList = application.getAreas();
								towers = application.getTowers();
								decorationInfos = application.getDecorationInfo();
								decorations = application.getDecorations(); 
								// -1, the preference default, means there is no login streak to
								// show.
								int continueLoginDays=questopiaPref.getInt("continueLoginDays", -1);
								if(continueLoginDays!=-1){
									showDailyPlayComboDialog(continueLoginDays);
								}
								try {
									initView();
								} catch (Exception e) {
									
									// Returning here skips the award dialog after a restart has
									// been requested.
									if(e instanceof NullPointerException){
										Util.restartApplication(MainActivity.this);
										return;
									}									
								}
								// Award dialogs appear only for a positive coin amount or a
								// non-empty decoration list; the same test is repeated after every
								// server task in this class.
								if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
									new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {
										
										@Override
										public void dialogDissmiss() {
											
										}
										
										@Override
										public void clickButton2() {
											
										}
										
										@Override
										public void clickButton1() {
											
										}
									}).showAwardDialog(award);
								}
							}
						}));
			} catch (Exception e) {				
				if (e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	/**
	 * Pushes the current lists onto the pages. The first call builds the pager; later calls reset
	 * each page's data, then place every decoration and tower, show one-time reminders and start
	 * the placement tutorials.
	 */
	private void initView() {
		if (isNeedLoadUI) {
			initViewPager(areaList.size());
			isNeedLoadUI = false;
		} else {
			cityPotraitView.resetPortrait();
			CityPageView cityPageView;
			int areaNumber = areaList.size();
			int towerNumber = 0;
			if (towers != null) {
				towerNumber = towers.size();
			}
			// Both checks fall back to a full build when there are no pages, so the loop below
			// always has a page for each area.
			if (areaViewList == null) {
				initViewPager(areaList.size());
			}
			if (areaViewList.isEmpty()) {
				initViewPager(areaList.size());
			}
			for (int i = 0; i < areaNumber; i++) {
				cityPageView = (CityPageView) areaViewList.get(i);
				cityPageView.resetData(user, areaList.get(i), i, towerNumber);
			}
		}
		mPager.setCurrentItem(currIndex);
		cityTopAndBottomView.setCityName(areaList.get(currIndex).getName().trim());
		Area currentArea = areaList.get(currIndex);
		// Opening on a locked area starts the short locked-city hint timer.
		if(currentArea!=null&&currentArea.getIsOpen()!=1){//if is locked city start look time
			startCountDownTimer(COUNTER_TIME_TYPE_IN_LOCK_CITY);
		}
		if(decorations!=null){
			for (Decoration decoration : decorations) {
				int areaId=decoration.getAreaId();
				int index=decoration.getIndex();
				boolean isExist;
				// Decorations in the warehouse (flag other than 0) are skipped; placed ones are
				// drawn on page areaId - 1 with their grow status.
				if(decoration.getIsWarehouse()==0){
					isExist=true;
					CityPageView cityPageView = (CityPageView) areaViewList.get(areaId-1);
					cityPageView.setIsExist(0, index, isExist, decoration.getGrowStatutus(),decoration.getName());
				}
			}	
		}
		if(towers!=null){
			int towerNum=0;
			int decorationNum=0;
			for (Tower tower : towers) {
				if(tower.getIsDelete()!=1){
					int towerAreaId=tower.getAreaId();
					int towerIndex=tower.getIndex();
					// A tower is drawn only when it is not deleted, not in the warehouse, has an
					// area id of at least 1 and a slot index of at least 0.
					if((tower.getIsWarehouse()==0)&&(towerAreaId>0)&&(towerIndex>=0)){
						upTower(tower, towerAreaId,towerIndex);
					}
				}				
			}	
			
			// One-time reminder. Example: 4 towers, 3 of them out of the warehouse, and 2 placed
			// decorations gives towerNum 3 and decorationNum 2, so the reminder is shown; a third
			// placed decoration would suppress it. Its dismiss callback sets the flag that stops
			// it from showing again.
			if(!questopiaPref.getBoolean("isFirstReminderPlaceDecorations")&&towers.size()>=3){
				for (Tower tower : towers) {
					if(tower.getIsWarehouse()!=1){
						towerNum++;
					}
				}
				if(decorations!=null){
					for (Decoration decoration : decorations) {
						if(decoration.getIsWarehouse()==0){
							decorationNum++;
						}
					}			
				}
				if(towerNum>=3&&decorationNum<=2){
					showFirstReminderPlaceDecorations();
				}
			}
		}
		if(selectedObject!=null){
			if((itemView.getVisibility()==View.VISIBLE)&&(selectedObject instanceof Decoration)){
				if(!questopiaPref.getBoolean("isFirstPlaceDecorations")){
					// Posted so the tutorial window opens after the current layout pass and has a
					// window to anchor to.
					cityLayout.post(new Runnable() {					
						@Override
						public void run() {
							showTutorialWindow(7,-1,-1);
						}
					});
				}
			}
			else if(selectedObject instanceof Tower){
				// Tower placement: the tutorial points at the first free tower slot of this page
				// and is skipped when the page has none.
				initFirstCanBuildTowerPosition();
				if((tutorialPaperLocations!=null)&&(tutorialHandLocations!=null)){
					showTutorialWindow(13,-1,1);
				}
			}
		}
		
	}

	/**
	 * Shows the plant-something reminder once; dismissing it saves
	 * "isFirstReminderPlaceDecorations".
	 */
	private void showFirstReminderPlaceDecorations() {
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void dialogDissmiss() {
				questopiaPref.putBoolean("isFirstReminderPlaceDecorations", true);
			}

			@Override
			public void clickButton2() {
				
			}

			@Override
			public void clickButton1() {
				
			}
		}).showMessageDialog(true, getString(R.string.first_reminder_decoration_title), 
				true, getString(R.string.first_reminder_decoration_body), false, 
				R.drawable.plant_something, getString(R.string.okay_button), null);
	}

	/**
	 * Draws a tower in its slot on page towerAreaId - 1; towers without a game are left undrawn.
	 */
	private void upTower(Tower tower, int towerAreaId,int towerIndex ) {
		CityPageView cityPageView;
		cityPageView = (CityPageView) areaViewList.get(towerAreaId-1);
		Game game=tower.getGame();
		if(game!=null){
			cityPageView.setTower(towerIndex,tower);
		}
	}

	/**
	 * Decodes every bitmap once and passes the same instances to each page, then builds one page
	 * per area, attaches the adapter and page listener, and starts the refresh loop.
	 */
	private void initViewPager(int areaNum) {
		redBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.red_building)).getBitmap();
		greenBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.green_building)).getBitmap();
		blueBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.blue_building)).getBitmap();
		yellowBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.yellow_building)).getBitmap();
		orangeBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.orange_building)).getBitmap();
		frontBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.front_building)).getBitmap();
		backBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.back_building)).getBitmap();
		placeForItemsBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.place_for_items)).getBitmap();
		buildBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.build_button)).getBitmap();
		lockedCityBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.locked_city_bg)).getBitmap();
		 
		cloudBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.cloud)).getBitmap();
		cloudSmallBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.cloud_small)).getBitmap();
		
		underGrow0 = ((BitmapDrawable)resources.getDrawable(R.drawable.item_under_construction0)).getBitmap();
		underGrow1 = ((BitmapDrawable)resources.getDrawable(R.drawable.item_under_construction1)).getBitmap();
		underGrow2 = ((BitmapDrawable)resources.getDrawable(R.drawable.item_under_construction2)).getBitmap();
		underGrow3 = ((BitmapDrawable)resources.getDrawable(R.drawable.item_under_construction3)).getBitmap();
		
		growedCompleteBmp=((BitmapDrawable)resources.getDrawable(R.drawable.item_grow_completed)).getBitmap();
		backGoldBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.back_gold_building)).getBitmap();
		frontGoldBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.front_gold_building)).getBitmap();
		backSilverBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.back_silver_building)).getBitmap();
		frontSilverBuildingBmp=((BitmapDrawable)resources.getDrawable(R.drawable.front_silver_building)).getBitmap();
		gardenBmp=((BitmapDrawable)resources.getDrawable(R.drawable.garden)).getBitmap();
		playOffBmp=((BitmapDrawable)resources.getDrawable(R.drawable.play_off)).getBitmap();
		playOnBmp=((BitmapDrawable)resources.getDrawable(R.drawable.play_on)).getBitmap();
		frontNeighborsBmp=((BitmapDrawable)resources.getDrawable(R.drawable.neighbors_front)).getBitmap();
		backNeighborsBmp=((BitmapDrawable)resources.getDrawable(R.drawable.neighbors_back)).getBitmap();
		playGlowBmp=((BitmapDrawable)resources.getDrawable(R.drawable.play_glow)).getBitmap();
		towerGlowBig=((BitmapDrawable)resources.getDrawable(R.drawable.tower_glow)).getBitmap();
		towerGlowSmall=((BitmapDrawable)resources.getDrawable(R.drawable.tower_glow_small)).getBitmap();
		
		// Slots 1 to 5 are filled from fixed drawables, so this expects at least six areas; slot 0
		// stays null and the first page gets a null city bitmap.
		cityBmps=new Bitmap[areaNum];
		cityBmps[1]=((BitmapDrawable)resources.getDrawable(R.drawable.chinatown)).getBitmap();
		cityBmps[2]=((BitmapDrawable)resources.getDrawable(R.drawable.mustaches)).getBitmap();
		cityBmps[3]=((BitmapDrawable)resources.getDrawable(R.drawable.tropical)).getBitmap();
		cityBmps[4]=((BitmapDrawable)resources.getDrawable(R.drawable.antartica)).getBitmap();
		cityBmps[5]=((BitmapDrawable)resources.getDrawable(R.drawable.pirate)).getBitmap();
		
		notificationBmp=Util.getScaleBitmap(((BitmapDrawable)resources.getDrawable(R.drawable.notification_show)).getBitmap(), 0.21f); 
		CityPageView cityPageView;
		int towerNumber = 0;
		if (towers != null) {
			towerNumber = towers.size();
		}
		// One paint with the shared font, size 30 and brown colour is given to every page for its
		// text.
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(30);
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
		for (int i = 0; i < areaNum; i++) {
			cityPageView = new CityPageView(MainActivity.this, textPaint,redBuildingBmp,greenBuildingBmp,blueBuildingBmp,
					yellowBuildingBmp,orangeBuildingBmp,frontBuildingBmp,backBuildingBmp,placeForItemsBmp,buildBmp,
					lockedCityBmp,cloudBmp,cloudSmallBmp,underGrow0,underGrow1,underGrow2,underGrow3,growedCompleteBmp,
					backGoldBuildingBmp,frontGoldBuildingBmp,backSilverBuildingBmp,frontSilverBuildingBmp,gardenBmp,
					playOffBmp,playOnBmp,frontNeighborsBmp,backNeighborsBmp,cityBmps[i],playGlowBmp,towerGlowBig,towerGlowSmall,notificationBmp);
			cityPageView.resetData(user, areaList.get(i), i, towerNumber);
			cityPageView.setOperatorCity(this);
			areaViewList.add(cityPageView);
		}
		mPager.setAdapter(new ViewPagerAdapter(areaViewList));
		mPager.setOnPageChangeListener(new AreaOnpageChangelistener());
		// Cleared first so startThread, which only starts when flag is false, always starts a
		// loop.
		flag = false;
		startThread();
	}

	/**
	 * Builds one of three area dialogs for the page shown, replacing any open area dialog.
	 */
	@Override
	public void showOperatorCityDialogByType(int dialogType) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.dialog);
		View view;
		final Area area = areaList.get(currIndex);
		switch (dialogType) {
		case LOCKED_TO_UNLOCKED_CONTIDITION_DIALOG_TYPE:
			view = LayoutInflater.from(this).inflate(R.layout.dialog_box_view, null);
			dialog.setContentView(view);
			setViewTypface(view.findViewById(R.id.tvItemName), area.getName());
			// The unlock message names the area and its required tower count, taken from
			// getNeedTower.
			setViewTypface(view.findViewById(R.id.tvItemDes), getString(R.string.taps_locked_city_page, area.getName(),getString(R.string.area_unlock_requirement, String.valueOf(area.getNeedTower()))));
			ImageView ivItem = (ImageView) view.findViewById(R.id.ivItem);
			ivItem.setVisibility(View.VISIBLE);
			Bitmap cityBmp = Util.getScaleBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.locked_city)).getBitmap(), 0.5f);
			ivItem.setImageBitmap(cityBmp);
			view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					dialog.dismiss();
				}
			});
			Button btnMid = (Button) view.findViewById(R.id.btnMid);
			setViewTypface(view.findViewById(R.id.btnMid), getString(R.string.fine));
			btnMid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					dialog.dismiss();
					// A guest (loginType 1) is asked to log in after closing; a logged-in player
					// only closes the dialog.
					if (loginType == 1) {
						loginToQuestopia(false);
					}
				}
			});
			dialog.show();
			break;
		case CITY_DESCRIPTION_DIALOG:
			view = LayoutInflater.from(this).inflate(R.layout.dialog_box_view, null);
			dialog.setContentView(view);
			setViewTypface(view.findViewById(R.id.tvItemName), area.getName());
			ivItem = (ImageView) view.findViewById(R.id.ivItem);
			ivItem.setVisibility(View.VISIBLE);
			// The image is looked up by name as "circle_city" plus the area id, so each area id
			// needs a drawable with that name.
			int drawableId = resources.getIdentifier("circle_city" + area.getId(), "drawable", "com.dratavio.questopia");
			cityBmp = Util.getScaleBitmap(((BitmapDrawable) resources.getDrawable(drawableId)).getBitmap(), 0.5f);
			ivItem.setImageBitmap(cityBmp);
			setViewTypface(view.findViewById(R.id.tvItemDes), area.getDescription());
			view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					dialog.dismiss();
				}
			});
			setViewTypface(view.findViewById(R.id.btnMid), getString(R.string.get_it));
			view.findViewById(R.id.btnMid).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					dialog.dismiss();
					// Area id 2 is bought with gold through its own dialog. Other areas that need
					// requests open the get-item dialog; any other area only closes the dialog.
					if (area.getId() == 2) { // chinatown
						showBuyChinatownWithGoldDialog(area);
					} else if (area.getNeedRequest() > 0) {// 需要邀请好友
						showOperatorCityDialogByType(GET_ITEM_DIALOG);
					}
				}
			});
			dialog.show();
			break;
		case GET_ITEM_DIALOG:
			view = LayoutInflater.from(this).inflate(R.layout.get_item_dialog, null);
			dialog.setContentView(view);
			setViewTypface(view.findViewById(R.id.tvItemName), area.getName());
			setViewTypface(view.findViewById(R.id.tvItemDes), getString(R.string.get_free_by_asking_friends));
			final ImageView[] ivFriends = { (ImageView) view.findViewById(R.id.ivFriend1),
					(ImageView) view.findViewById(R.id.ivFriend2), (ImageView) view.findViewById(R.id.ivFriend3) };
			// Shows portraits of at most three ticket users, one per ImageView; the i == 2 break
			// stops the loop after the third.
			final ArrayList<User> ticketUsers = area.getTicketUsers();
			if (ticketUsers != null && !ticketUsers.isEmpty()) {
				final int size = ticketUsers.size();
				for (int i = 0; i < size; i++) {
					User peerUser = ticketUsers.get(i);
					final String imgUrl = peerUser.getImgUrl();
					final String userId = peerUser.getId();
					final int index = i;
					// Portrait lookup: the memory cache first, then the copy stored on the device;
					// when neither is found in memory a download also runs on the pool, updates
					// the view on its UI thread and stores the file for next time.
					final MemoryCache memoryCache = new MemoryCache();
					Bitmap portraitBmp = memoryCache.get(imgUrl);
					if (portraitBmp == null) {
						portraitBmp = Util.getBitmapFromDevice(userId);
						if (portraitBmp != null) {
							ivFriends[i].setImageBitmap(portraitBmp);
							memoryCache.put(imgUrl, portraitBmp);
						}
						// With no connection a toast is shown and the method returns here, before
						// dialog.show() is reached.
						if (!Utils.isConnect(this)) {
							Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
							return;
						}
						GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
							@Override
							public void run() {
								final Bitmap portraitBmp = Util.getBitmap(imgUrl);
								if (portraitBmp != null) {
									memoryCache.put(imgUrl, portraitBmp);
									ivFriends[index].post(new Runnable() {
										@Override
										public void run() {
											ivFriends[index].setImageBitmap(portraitBmp);
										}
									});
									Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PORTRAIT_PATH, portraitBmp, userId);
								}
							}
						}));
					} else {
						ivFriends[index].setImageBitmap(portraitBmp);
					}
					if (i == 2) {
						break;
					}
				}
			}
			view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					dialog.dismiss();
				}
			});
			Button btnAskFriends = (Button) view.findViewById(R.id.btnAskFriends);
			setViewTypface(btnAskFriends, getString(R.string.ask_friends));
			btnAskFriends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					dialog.dismiss();
					// Logged-in players send requests; guests are asked to log in.
					if (loginType == 0) {
						sendRequestToFriends(); // 发送到Invite Friends 界面
					} else {
						loginToQuestopia(false);
					}
				}
			});
			Button btnBuyWithMoney = (Button) view.findViewById(R.id.btnBuyWithMoney);
			// The money button appears only for a positive price. Its SKU is set up in the
			// purchase manager now, and the result of a buy comes back through onActivityResult.
			if (area.getPrice() > 0) {
				setViewTypface(btnBuyWithMoney, "$" + area.getPrice());
				additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(area.getPriceAndroid());
				puchaseManager.initPurchase(additionalSkuList);
				btnBuyWithMoney.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						GameSoundPlay.playSound(MainActivity.this, 4);
						dialog.dismiss();
						if (loginType == 0) {
							if (isCanMakePuchase) {
								puchaseManager.buyItem(area.getPriceAndroid());
							} else if (puchaseErrorMessage != null) {
								Toast.makeText(MainActivity.this, puchaseErrorMessage, Toast.LENGTH_LONG).show();
							}
						} else {
							loginToQuestopia(false);
						}
					}
				});
			} else {
				btnBuyWithMoney.setVisibility(View.GONE);
			}
			Button btnBuyWithGold = (Button) view.findViewById(R.id.btnBuyWithGold);
			// The gold button appears only for a positive coin price and shows that price on a
			// second line.
			if (area.getCoin() > 0) {
				setViewTypface(btnBuyWithGold, getString(R.string.buy_with_gold) + "\n" + String.valueOf(area.getCoin()));
				btnBuyWithGold.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GameSoundPlay.playSound(MainActivity.this, 4);
						dialog.dismiss();
						if (loginType == 0) {
							buyItemWithGoldTask(area);
						} else {
							loginToQuestopia(false);
						}
					}
				});
			} else {
				btnBuyWithGold.setVisibility(View.GONE);
			}
			dialog.show();
			break;
		}
	}

	/**
	 * Opens the requests dialog with an invite message for the current area. On success the
	 * recipient ids come back as "to[0]", "to[1]" and so on until a key is missing, and they are
	 * matched to known friends.
	 */
	private void sendRequestToFriends() {
		Bundle params = new Bundle();
		String message = getString(R.string.invite_unlock_item, user.getDisplayname(), areaList.get(currIndex).getName());
		params.putString("message", message);
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
							ArrayList<User> friends = application.getFriends();
							// Matching needs a non-empty friends list whose first entry has a
							// server id; otherwise the result is dropped.
							if (friends != null && !friends.isEmpty() && friends.get(0).getId() != null) {
								final String requestId = values.getString("request");
								ArrayList<User> fromUsers = new ArrayList<User>();
								if (requestId != null) {
									int i = 0;
									while (true) {
										// Extract the ids of the invited users from the returned bundle
										String key = "to[" + i + "]";
										String to = values.getString(key);
										if (to == null) {
											if (!fromUsers.isEmpty()) {
												invateFriendReminderServer(requestId, fromUsers);
											}
											break;
										}
										for (User user : friends) {
											// Each recipient is matched by third-party id, and
											// only friends with a non-blank server id are kept, so
											// the server is told only about users it knows.
											if (to.equals(user.getThirdPartyId())) {
												String userId = user.getId();
												if (userId != null && userId.trim().length() > 0) {
													fromUsers.add(user);
												}
												break;
											}
										}
										i++;
									}

								}
							}
						}
					}
				}).build();
		requestsDialog.show();
	}

	/**
	 * Tells the server about the invitations sent for the current area (sent as currIndex + 1) and
	 * shows any award that comes back.
	 */
	private void invateFriendReminderServer(String requestId, ArrayList<User> fromUsers) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			try {				
				SendAskMessageTask sendAskMessageTask = new SendAskMessageTask(this, user.getToken(), "en_US", 
						4, currIndex + 1, null, 1, requestId, 
						fromUsers, new AfterSendData() {
							@Override
							public void sendError(String errorCode) {

							}

							@Override
							public void afterSend(Award award) {
								if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
									new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {
										
										@Override
										public void dialogDissmiss() {
											
										}
										
										@Override
										public void clickButton2() {
											
										}
										
										@Override
										public void clickButton1() {
											
										}
									}).showAwardDialog(award);
								}
							}
				});
				GBExecutionPool.getExecutor().execute(sendAskMessageTask);
			} catch (Exception e) {				
				if (e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	/**
	 * Confirmation dialog for the area bought with gold; its message shows the area's coin price,
	 * and the button buys it or asks a guest to log in.
	 */
	private void showBuyChinatownWithGoldDialog(final Area area) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_box_view, null);
		dialog.setContentView(view);
		ImageView iv = (ImageView) view.findViewById(R.id.ivItem);
		iv.setVisibility(View.VISIBLE);
		int drawableId = resources.getIdentifier("circle_city" + area.getId(), "drawable", "com.dratavio.questopia");
		Bitmap cityBmp = Util.getScaleBitmap(((BitmapDrawable) resources.getDrawable(drawableId)).getBitmap(), 0.5f);
		iv.setImageBitmap(cityBmp);
		setViewTypface(view.findViewById(R.id.tvItemName), area.getName());
		setViewTypface(view.findViewById(R.id.tvItemDes),
				getString(R.string.taps_chinatown_city_page, String.valueOf(area.getCoin())));
		view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameSoundPlay.playSound(MainActivity.this, 4);
				dialog.dismiss();
			}
		});
		setViewTypface(view.findViewById(R.id.btnMid), getString(R.string.get_it));
		view.findViewById(R.id.btnMid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameSoundPlay.playSound(MainActivity.this, 4);
				dialog.dismiss();
				if (loginType == 0) {
					buyItemWithGoldTask(area);
				} else {
					loginToQuestopia(false);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Checks the coin balance locally before any server call. When it is too low, the
	 * not-enough-coins dialog replaces the purchase.
	 */
	private void buyItemWithGoldTask(final Area area) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			try {				
				if (user.getCoin() < area.getCoin()) {
					Util.showNotEnoughCoinsDialog(MainActivity.this);
				}else{
				BuyItemTask buyItemTask = new BuyItemTask(MainActivity.this, user.getToken(),
								"en_US", 0,area.getCoin(), 4, area.getId(), 
								new BuyItemTask.AfterBuyItem() {
												
							@Override
							public void hadBuyItem() {
                                // Each callback deducts the price locally, marks the area open and
                                // redraws the current page so the unlocked state shows without a
                                // reload.
                                int nowGold=user.getCoin()-area.getCoin();
                                user.setCoin(nowGold);
								area.setIsOpen(1);
								View view = areaViewList.get(currIndex);
								view.invalidate();
							}

							@Override
							public void afterBuyItem(int buyId, Award award) {
								int nowGold=user.getCoin()-area.getCoin();
                                user.setCoin(nowGold);
                                area.setIsOpen(1);
								View view = areaViewList.get(currIndex);
								view.invalidate();
								if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
									new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {
										
										@Override
										public void dialogDissmiss() {
										
										}
										
										@Override
										public void clickButton2() {
											
										}
										
										@Override
										public void clickButton1() {
											
										}
									}).showAwardDialog(award);
								}
							}
						});
				GBExecutionPool.getExecutor().execute(buyItemTask);
				}
			} catch (Exception e) {				
				if (e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	/**
	 * Records a completed store purchase of the area on the server. orderId is the JSON text built
	 * in onActivityResult, and it relies on the area dialog field having been created by the
	 * get-item dialog.
	 */
	private void buyItemWithMoneyTask(final Area area, String orderId) {
		GameSoundPlay.playSound(this, 4);
		dialog.dismiss();
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			try {				
				BuyItemTask buyItemTask = new BuyItemTask(
						MainActivity.this, 
						user.getToken(), 
						"en_US", 
						1, 										
						4, 
						area.getId(), 
						"USD",
						area.getPrice(), 
						"google_play", 
						orderId, 
						new BuyItemTask.AfterBuyItem() {
									
							@Override
							public void hadBuyItem() {							
								// The area opens locally on either callback; no coins change here
								// because the purchase was paid in the store.
								area.setIsOpen(1);
								View view = areaViewList.get(currIndex);
								view.invalidate();
							}

							@Override
							public void afterBuyItem(int buyId,Award award) {
								area.setIsOpen(1);
								View view = areaViewList.get(currIndex);
								view.invalidate();
								if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
									new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {
										
										@Override
										public void dialogDissmiss() {
										
										}
										
										@Override
										public void clickButton2() {
											
										}
										
										@Override
										public void clickButton1() {
											
										}
									}).showAwardDialog(award);
								}
							}
				});
				GBExecutionPool.getExecutor().execute(buyItemTask);
			} catch (Exception e) {				
				if (e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	/**
	 * Applies the shared font, brown colour and text. Buttons qualify because Button extends
	 * TextView, and views of other types are left untouched.
	 */
	private void setViewTypface(View v, String text) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			tv.setTypeface(typeface);
			tv.setTextColor(resources.getColor(R.color.brown));
			tv.setText(text);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A logged-in player with no user or token restarts the application instead of showing
		// stale data.
		if (loginType == 0&&(user == null || user.getToken() == null)) {
			Util.restartApplication(this);
		} else {
			cityTopAndBottomView.closeSettingButton();
			startBackgroundMusic();
			// Tower placement skips the idle timer because its own tutorial (type 13) is shown
			// from initView.
			if(selectedObject==null||!(selectedObject instanceof Tower)){
				startCountDownTimer(COUNTER_TIME_TYPE_NORAML);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopBackgroundMusic();
		// Popups are closed and the idle timer cancelled so no tutorial can open while the
		// activity is in the background.
		if(tutorialWindow!=null&&tutorialWindow.isShowing()){
			tutorialWindow.dismiss();
		}
		stopCountTimer();
	}

	/**
	 * Creates and loops a new player each time, when the sound preference is on (default true) and
	 * musicFlag allows it. stopBackgroundMusic releases the player, so every start needs a fresh
	 * one.
	 */
	private void startBackgroundMusic() {	
		if(questopiaPref.getBooleanValueDefaultValueTrue("isSoundOpen")){
			if(musicFlag){
				mediaPlayer = MediaPlayer.create(this, R.raw.sfx100_street_sound);
				mediaPlayer.setLooping(true);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mediaPlayer.start();
			}
			musicFlag=true;
		}
	}

	private void stopBackgroundMusic() {
		if (musicFlag&&(mediaPlayer != null)) {
			mediaPlayer.stop();	
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if ((usingDecorationWindow != null) && usingDecorationWindow.isShowing()) {
			usingDecorationWindow.dismiss();
		}
		// Leaving while placing an item ends placement mode: placed decorations are redrawn in
		// their slots, restoring a slot that was cleared when one was picked up, and paging and
		// slot markers return to normal.
		if(decorations!=null&&selectedObject!=null){
			for (Decoration decoration : decorations) {
				int areaId=decoration.getAreaId();
				int index=decoration.getIndex();
				boolean isExist;
				if(decoration.getIsWarehouse()==0){
					isExist=true;
					CityPageView cityPageView = (CityPageView) areaViewList.get(areaId-1);
					cityPageView.setIsExist(0, index, isExist, decoration.getGrowStatutus(),decoration.getName());
				}
			}
			selectedObject=null;
			itemView.setVisibility(View.GONE);
			mPager.setPagingEnabled(true);
			CityPageView cityPageView = (CityPageView) areaViewList.get(currIndex);
			cityPageView.setPlaceForItemsBmpShow(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(getServerTimeBroadcastReceiver);
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(finishSelfReceiver);
		// Ends the refresh loop after its current one-second pass.
		flag = false; 
		if ((usingDecorationWindow != null) && usingDecorationWindow.isShowing()) {
			usingDecorationWindow.dismiss();
			usingDecorationWindow = null;
		}
		if(usingDecorationPopView!=null){
			usingDecorationPopView=null;
		}
		puchaseManager.stopPucahse();
		stopCountTimer();
	}

	/**
	 * A "refresh" broadcast reloads the lists from the application and refills the existing pages.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isNeedLoadUI = false;
			resetView();
		}
	};

	/**
	 * Leaves placement mode and refills the pages from the application's current lists. Since
	 * isNeedLoadUI is false, the pages are reused rather than rebuilt.
	 */
	private void resetView() {
		selectedObject = null;
		itemView = (ImageView) findViewById(R.id.itemView);
		itemView.setVisibility(View.GONE);
		user = application.getCurrentUser();
		areaList = application.getAreas();
		towers = application.getTowers();
		decorationInfos = application.getDecorationInfo();
		decorations = application.getDecorations();
		isNeedLoadUI = false;
		initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the area map and is consumed, so this activity is not finished by the key.
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			startActivity(new Intent(this, AreaMapActivity.class));
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	/**
	 * Called by a page when a slot is tapped. A tower with a game opens answering, guessing or
	 * watching based on the game's state; an empty slot either places the selected tower or starts
	 * a new game in that slot.
	 */
	@Override
	public void operatorBuilding(Tower tower,int buildingNum) {
		if (tower != null) {
			Game game = tower.getGame();
			int gameStatus = game.getStatus();
			// Game status 0 or 2 shows the waiting dialog; any other status is routed by its
			// operate value, and operate values other than 1 and 2 do nothing.
			if (gameStatus != 0 && gameStatus != 2) {
				int operator = game.getOperate();
				if (operator == 1) {// Answer
					Intent intent = new Intent(this, SelectQuestionsActivity.class);
					intent.putExtra("gameId", game.getId());
					intent.putExtra("areaId", currIndex);
					startActivity(intent);
				} else if (operator == 2) {// Watch
					String guessText = game.getGuessText();
					// An empty guess text goes to guessing, otherwise to watching. The first time
					// each is reached, the how-to-play screen opens instead, with tutorial type 3
					// or 2, and the game and page index are passed the same way to both.
					if ((guessText == null) || guessText.trim().equals("")) {
						Intent intent=null;
						Bundle bundle=new Bundle();
						if(!questopiaPref.getBoolean("isFirstGuess")){
							intent = new Intent(this, HowToPlayActivity.class);
							bundle.putInt("tutorialType", 3);
						}
						else{
							intent = new Intent(this, GuessActivity.class);
						}
						bundle.putSerializable("game", game);			
						intent.putExtra("areaId", currIndex);
						intent.putExtras(bundle);
						startActivity(intent);
						}else{
							Intent intent=null;
							Bundle bundle=new Bundle();
							if(!questopiaPref.getBoolean("isFirstWatch")){
								intent = new Intent(this, HowToPlayActivity.class);
								bundle.putInt("tutorialType", 2);	
							}
							else{
								intent = new Intent(this, WatchActivity.class);
							}
							bundle.putSerializable("game", game);			
							intent.putExtra("areaId", currIndex);
							intent.putExtras(bundle);
							startActivity(intent);			
						
					}
				}
			} else {
				showDlg509();
			}
		} else {
			// In tower placement mode the tapped empty slot becomes the tower's new place (update
			// type 1, area currIndex + 1) instead of starting a game.
			if(selectedObject!=null&&(selectedObject instanceof Tower)){
				updateItemOrTower(1,currIndex+1, buildingNum,(CityPageView) areaViewList.get(currIndex));
				return;
			}
			Intent intent = null;
			// The first new game goes through the how-to-play screen (type 1). NO_GAME_ID tells
			// the next screen that no game exists yet for this building.
			if (!questopiaPref.getBoolean("isFirstPuchasBasehouse")) {
				intent = new Intent(this, HowToPlayActivity.class);
				intent.putExtra("tutorialType", 1);
			} else {
				intent = new Intent(this, SelectQuestionsActivity.class);
			}
			intent.putExtra("gameId", QuestopiaConstants.NO_GAME_ID);
			intent.putExtra("areaId", currIndex);
			intent.putExtra("buildingId", buildingNum);
			startActivity(intent);
		}
	}

	/**
	 * Display dialog 509
	 */
	private void showDlg509() {
		new QuestopiaDialog(this, new QuestopiaDialog.OnDialogInterface() {			
			@Override
			public void dialogDissmiss() {
				
			}
			
			@Override
			public void clickButton2() {
				
			}
			
			@Override
			public void clickButton1() {
				
			}
		}).showMessageDialog(true, getString(R.string.dlg509_title), true, getString(R.string.dlg509_body), false,
				R.drawable.still_waiting, getString(R.string.okay_button), null);
	}

	/**
	 * Tracks page changes: updates currIndex, the city name and sounds, and asks the handler for a
	 * background crossfade.
	 */
	class AreaOnpageChangelistener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int position, float f, int positionOffset) {
			
		}

		public void onPageSelected(int position) {
			// currIndex still holds the page being left, so its slot markers are hidden before the
			// index moves on.
			if (selectedObject != null) {
				CityPageView cityPageView = (CityPageView) areaViewList.get(currIndex);
				if(cityPageView.isPlaceForItemsBmpShow()){
					cityPageView.setPlaceForItemsBmpShow(false);
				}
			}
			Area currentArea = areaList.get(position);
			if(currentArea!=null&&currentArea.getIsOpen()!=1){
				startCountDownTimer(COUNTER_TIME_TYPE_IN_LOCK_CITY);
			}
			currIndex = position;
			cityTopAndBottomView.setCityName(areaList.get(currIndex).getName().trim());
			GameSoundPlay.playSound(MainActivity.this, 12);
			GameSoundPlay.playSound(MainActivity.this, enterCitySoundIds[position]);			
			// The crossfade starts 300 ms later and reads currIndex at that moment, so quick
			// swipes fade to the last page reached.
			handler.sendEmptyMessageDelayed(0, 300);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				final int drawableId=backgroundDrawableIds[currIndex];
				fadeOutAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_out_anim);
				fadeInAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_anim);
				// The second background fades in with the new image while the first fades out. At
				// the end of the fade the first background takes the same image and is shown
				// again, so the next fade starts from it.
				cityBackground2.setBackgroundResource(drawableId);
				cityBackground1.setAnimation(fadeOutAnim);
				cityBackground2.setAnimation(fadeInAnim);
				cityBackground2.setVisibility(View.VISIBLE);
				fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						cityBackground1.setVisibility(View.GONE);
						cityBackground1.setBackgroundResource(drawableId);
						cityBackground1.setVisibility(View.VISIBLE);
					}
				});
				break;
			case 1:			
				cityBackground2.setVisibility(View.GONE);
				cityBackground2.setBackgroundResource(0);
				break;
			}
		};
	};

	/**
	 * Loop refresh cityPageView
	 */
	public void startThread() {
		if (!flag) {
			flag = true;
			GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
				public void run() {
					// The area count is read once, so areas added later are not refreshed by this
					// loop.
					int areaNumber = areaList.size();
					while (flag) {
						for (int i = 0; i < 10; i++) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							for (int areaId = 0; areaId < areaNumber; areaId++) {
								if(areaList.get(areaId).getIsOpen()==1){
									CityPageView cityPageView = (CityPageView) areaViewList.get(areaId);
									cityPageView.startRefresh(i);
								}
							}
						}						
					}
				}
			}));
		}
	}

	/**
	 * Drags the overlay item on an open area. Down enlarges the view and shows slot markers, move
	 * follows the finger within the screen, and up shrinks it back and tries to drop it on the
	 * nearest slot. It always returns true so the move and up events keep arriving.
	 */
	private View.OnTouchListener movingEventListener = new View.OnTouchListener() {

		int lastX, lastY;
		int scaleWidth, scaleHeight;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(areaList.get(currIndex).getIsOpen()==1){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 隐藏弹出窗口
				if((usingDecorationWindow!=null)&&usingDecorationWindow.isShowing()){
					usingDecorationWindow.dismiss();
				}
				lastX = (int) event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
				lastY = (int) event.getRawY();
				// The view grows by 20% of its size on each side. Example: 100x80 gives 20 and 16
				// pixels per side, so 140x112 while dragged, and ACTION_UP removes the same
				// amounts.
				scaleWidth = (int) (v.getWidth() * 0.2);
				scaleHeight = (int) (v.getHeight() * 0.2);
				v.layout(v.getLeft() - scaleWidth, v.getTop() - scaleHeight, v.getRight() + scaleWidth, v.getBottom() + scaleHeight);
				CityPageView cityPageView = (CityPageView) areaViewList.get(currIndex);
				cityPageView.setPlaceForItemsBmpShow(true);
				break;
			case MotionEvent.ACTION_MOVE: // 触屏移动
				// Deltas use raw screen coordinates and the last position is updated after each
				// move, so the view follows the finger step by step.
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;
				int left = v.getLeft() + dx;
				int top = v.getTop() + dy;
				int right = v.getRight() + dx;
				int bottom = v.getBottom() + dy;

				// 设置不能出界
				if (left < 0) {
					left = 0;
					right = left + v.getWidth();
				}

				// Each edge is clamped to the saved screen size and the opposite edge is kept a
				// view-width or view-height away, so the view keeps its size at the border.
				if (right > screenWidth) {
					right = screenWidth;
					left = right - v.getWidth();
				}

				if (top < 0) {
					top = 0;
					bottom = top + v.getHeight();
				}

				if (bottom > screenHeight) {
					bottom = screenHeight;
					top = bottom - v.getHeight();
				}
				v.layout(left, top, right, bottom);
				lastX = (int) event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
				lastY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				v.layout(v.getLeft() + scaleWidth, v.getTop() + scaleHeight, v.getRight() - scaleWidth, v.getBottom() - scaleHeight);
				// The top-left of the shrunk view is the drop point passed on.
				plantTree(v.getLeft(),v.getTop());
				break;
			}
			}
			return true;
		}
	};

	/**
	 * Picks the free slot nearest to the dropped item and opens the three-action popup above it.
	 * When no candidate slot overlaps, nothing happens and the item stays where it was dropped.
	 */
	private void plantTree(int x,int y) {
		long minDifference = Long.MAX_VALUE;
		long currDifference;
		int index = -1;
		CityPageView cityPageView = (CityPageView) areaViewList.get(currIndex);
		int moveType=0;
		if(selectedObject instanceof Decoration){	
			moveType=0;
		}
		else if(selectedObject instanceof Tower){
			moveType=1;
		}
		// Type 0 asks the page for decoration slots and type 1 for tower slots.
		ArrayList<CityPageView.RectFAndIndex> rectFAndIndexs = cityPageView.getCanPlantRectFAndIndexByType(moveType);
		int rectFAndIndexsSize = rectFAndIndexs.size();
		for (int i = 0; i < rectFAndIndexsSize; i++) {
			RectF rectF = rectFAndIndexs.get(i).rectF;
			if (crossRect(x, y, itemView, rectF)) {
				int imgCenterX = x + itemView.getWidth() / 2;
				int imgCenterY = y + itemView.getHeight() / 2;
				int ivItemCenterX = (int) rectF.centerX();
				int ivItemCenterY = (int) rectF.centerY();
				// Nearness is the squared distance between the item centre and the slot centre.
				// Example: item at (100,200) sized 80x80 has centre (140,240); a slot centred at
				// (150,250) gives 100 + 100 = 200, and the lowest value wins.
				currDifference = (imgCenterX - ivItemCenterX) * (imgCenterX - ivItemCenterX)+ (imgCenterY - ivItemCenterY) * (imgCenterY - ivItemCenterY);
				if (currDifference < minDifference) {
					minDifference = currDifference;
					index = i;
				}
			}
		}
		if (index != -1) {
			final int itemIndex = rectFAndIndexs.get(index).index;
			usingDecorationPopView = (UsingDecorationPopView) mInflater.inflate(R.layout.using_decoration_popview, null);
			usingDecorationWindow = new PopupWindow(usingDecorationPopView, usingDecorationPopView.getViewWidth(),usingDecorationPopView.getViewHeight(), true);
			usingDecorationWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
			usingDecorationWindow.setBackgroundDrawable(new ColorDrawable());
			usingDecorationWindow.setFocusable(true);
			usingDecorationWindow.setOutsideTouchable(false);
			usingDecorationPopView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					mPager.setPagingEnabled(true);
					usingDecorationWindow.dismiss();
					itemView.setVisibility(View.GONE);
					Decoration decoration = (Decoration)selectedObject;
					// Put-back sends the decoration to the warehouse (area -1, index -1) only if
					// it has an area or an index; otherwise only the overlay is hidden.
					if((decoration.getAreaId()!=-1)||(decoration.getIndex()!=-1)){
						updateItemOrTower(0, -1, -1, cityPageView);
					}
					cityPageView.setPlaceForItemsBmpShow(false);
				}
			});

			usingDecorationPopView.getChildAt(1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					usingDecorationWindow.dismiss();
					itemBmp = Util.getItemBitmapByItemName(MainActivity.this,((Decoration)selectedObject).getName());
					// Resizes the overlay around its centre to the item bitmap's size, giving up
					// the slot-fitted size set below, so the player can drag again; a hidden
					// overlay is shown and wired for dragging instead.
					if (itemView.getVisibility() == View.VISIBLE && itemBmp != null) {				
						itemView.layout(
								itemView.getLeft() - (itemBmp.getWidth() - itemView.getWidth()) / 2,
								itemView.getTop() - (itemBmp.getHeight() - itemView.getHeight()) / 2,
								itemView.getRight() + (itemBmp.getWidth() - itemView.getWidth()) / 2,
								itemView.getBottom() + (itemBmp.getHeight() - itemView.getHeight()) / 2);
					} else {
						itemView = (ImageView) findViewById(R.id.itemView);
						itemView.setVisibility(View.VISIBLE);
						itemView.setOnTouchListener(movingEventListener);
					}
				}
			});

			int afterType=moveType;
			usingDecorationPopView.getChildAt(2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setPagingEnabled(true);
					GameSoundPlay.playSound(MainActivity.this, 4);
					usingDecorationWindow.dismiss();
					itemView.setVisibility(View.GONE);
					cityPageView.setPlaceForItemsBmpShow(false);
					Decoration decoration = (Decoration)selectedObject;
					// Confirming the slot the decoration already had only redraws it with status
					// 3; any other slot is sent to the server through updateItemOrTower.
					if((decoration.getAreaId()==currIndex+1)&&(decoration.getIndex()==itemIndex)){
						cityPageView.setIsExist(0, itemIndex, true, 3, decoration.getName());
					}
					else{
						updateItemOrTower(afterType,currIndex+1, itemIndex, cityPageView);
					}
				}
			});

			RectF rectF = rectFAndIndexs.get(index).rectF;
			// The popup is centred above the slot: x = slot left - popup width / 2 + slot width /
			// 2, rounded with +0.5, and y = slot top - popup height.
			int itemViewX = (int) (rectF.left - usingDecorationPopView.getViewWidth() / 2.0 + rectF.width() / 2.0f + 0.5);
			int itemViewY = (int) (rectF.top - usingDecorationPopView.getViewHeight());
			usingDecorationWindow.showAtLocation(areaViewList.get(currIndex), Gravity.LEFT | Gravity.TOP, itemViewX, itemViewY);
			// The overlay is fitted over the slot at 1.5 times the slot width, a quarter of the
			// slot width added on each side, with the height scaled by the same factor and the
			// bottom on the slot bottom. Example: slot 100x60 and item 80x120 give scale 1.875 and
			// height 225, so the item spans from slot left - 25 to slot right + 25 and from slot
			// bottom - 225 to slot bottom.
			float scaleValue = (1.5f * rectF.width()) / itemView.getWidth();
			float scaleHeight = scaleValue * itemView.getHeight();
				itemView.layout(
						(int) (rectF.left - rectF.width() * 0.25f + 0.5),
						(int) (rectF.top - (scaleHeight - rectF.height()) + 0.5),
						(int) (rectF.right + rectF.width() * 0.25f + 0.5), (int) (rectF.bottom + 0.5));
			if(!questopiaPref.getBoolean("isFirstShowUseDecorationDialog")){		
				showTutorialWindow(8,itemIndex,-1);
			}
		}
	}

	/**
	 * Overlap test on each axis: the combined span of the two boxes must be shorter than the sum
	 * of their sizes. The item box comes from ivItem's on-screen location; dragViewLeft and
	 * dragViewTop are not read. Example: item 120..170 and slot 100..160 give 170 - 100 = 70 < 50
	 * + 60, so they overlap horizontally.
	 */
	private boolean crossRect(int dragViewLeft, int dragViewTop, ImageView ivItem, RectF rectF) {
		int[] location = new int[2];
		ivItem.getLocationOnScreen(location);
		int ivLeft = location[0];
		int ivTop = location[1];
		int ivRight = ivLeft + ivItem.getWidth();
		int ivBottom = ivTop + ivItem.getHeight();
		float rectLeft = rectF.left;
		float rectRight = rectF.right;
		float rectTop = rectF.top;
		float rectBottom = rectF.bottom;
		if (ivLeft > rectLeft) {
			if (ivRight - rectLeft < ivItem.getWidth() + rectF.width()) {
				if (ivTop > rectTop) {
					if (ivBottom - rectTop < ivItem.getHeight() + rectF.height()) {
						return true;
					}
				} else {
					if (rectBottom - ivTop < ivItem.getHeight() + rectF.height()) {
						return true;
					}
				}
			}
		} else {
			if (rectRight - ivLeft < ivItem.getWidth() + rectF.width()) {
				if (ivTop > rectTop) {
					if (ivBottom - rectTop < ivItem.getHeight() + rectF.height()) {
						return true;
					}
				} else {
					if (rectBottom - ivTop < ivItem.getHeight() + rectF.height()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A page asks for the dust dialog for a growing decoration's slot.
	 */
	@Override
	public void showDustDialog(CityPageView.RectFAndIndex rectFAndIndex) {
		showMiracleDustDialog(rectFAndIndex);
	}

	/**
	 * A page reports that a slot's decoration has finished growing: the decoration is found by
	 * 1-based area id and index, marked status 3 on the page and on the server, and animation type
	 * 1 plays over the slot. Unknown slots are ignored.
	 */
	@Override
	public void reminderServerGrowed(CityPageView.RectFAndIndex rectFAndIndex) {
		int areaId= rectFAndIndex.areaId;
		int index=rectFAndIndex.index;
		Decoration selectDecoration=null;
		for (Decoration decoration : decorations) {
			if((decoration.getAreaId()==areaId+1)&&(decoration.getIndex()==index)){
				selectDecoration=decoration;
				break;
			}
		}
		if(selectDecoration!=null){
			reminderServerItemGrowComplete(selectDecoration,3,false);
			gifView.setPlayGifTypeAndLocation(1, rectFAndIndex.rectF);
			GameSoundPlay.playSound(this, 0);
		}
	}
	
	/**
	 * Hands the whole decoration list to GrowTimeCounterService so its countdowns match the latest
	 * placements.
	 */
	private void resetDecoractionsInService() {
		Intent intent=new Intent(this,GrowTimeCounterService.class);
		intent.putExtra("decorations", decorations);
		this.startService(intent);
	}


	/**
	 * Three-action popup for a decoration already on a slot. It opens only when nothing is being
	 * dragged, which is checked through the overlay's visibility.
	 */
	@Override
	public void showUsingDecorationWindow(CityPageView.RectFAndIndex rectFAndIndex) {
		if(itemView.getVisibility()!=View.VISIBLE){
			itemView = (ImageView) findViewById(R.id.itemView);
			CityPageView cityPageView = (CityPageView) areaViewList.get(currIndex);
			cityPageView.setPlaceForItemsBmpShow(true);
			final int itemIndex=rectFAndIndex.index;
			final int itemAreaId=rectFAndIndex.areaId;
			usingDecorationPopView = (UsingDecorationPopView) mInflater.inflate(R.layout.using_decoration_popview, null);
			usingDecorationWindow = new PopupWindow(usingDecorationPopView, usingDecorationPopView.getViewWidth(),usingDecorationPopView.getViewHeight(), true);
			usingDecorationWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
			usingDecorationWindow.setBackgroundDrawable(new ColorDrawable());
			usingDecorationWindow.setFocusable(true);
			usingDecorationWindow.setOutsideTouchable(false);
			usingDecorationPopView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					usingDecorationWindow.dismiss();
					mPager.setPagingEnabled(true);
					// The put-back action finds the decoration on its own page (itemAreaId) and
					// sends it to the warehouse; if nothing matches, only the markers are hidden.
					CityPageView cityPageView = (CityPageView) areaViewList.get(itemAreaId);
					cityPageView.setPlaceForItemsBmpShow(false);
					selectedObject=null;
					for (Decoration decoration : decorations) {
						if((decoration.getAreaId()==itemAreaId+1)&&(decoration.getIndex()==itemIndex)){
							selectedObject=decoration;
							break;
						}
					}
					if(selectedObject!=null){
						updateItemOrTower(0, -1, -1, cityPageView);
					}
				}
			});

			usingDecorationPopView.getChildAt(1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					usingDecorationWindow.dismiss();
					// Picking up empties the slot on the page, locks paging and loads the
					// decoration into the overlay, starting the same drag-and-drop flow as a
					// warehouse item.
					mPager.setPagingEnabled(false);		
					CityPageView cityPageView = (CityPageView) areaViewList.get(itemAreaId);		
					cityPageView.setIsExist(0, itemIndex, false,0, null);
					selectedObject=null;
					for (Decoration decoration : decorations) {
						if((decoration.getAreaId()==itemAreaId+1)&&(decoration.getIndex()==itemIndex)){
							selectedObject=decoration;
							break;
						}
					}
					itemBmp=Util.getItemBitmapByItemName(MainActivity.this,((Decoration)selectedObject).getName());
					itemView = (ImageView) findViewById(R.id.itemView);
					itemView.setVisibility(View.VISIBLE);							
					itemView.setImageBitmap(itemBmp);	
					itemView.setOnTouchListener(movingEventListener);
				}
			});

			usingDecorationPopView.getChildAt(2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					mPager.setPagingEnabled(true);
					usingDecorationWindow.dismiss();
					CityPageView cityPageView = (CityPageView) areaViewList.get(currIndex);
					cityPageView.setPlaceForItemsBmpShow(false);
				}
			});

			RectF rectF = rectFAndIndex.rectF;
			int itemViewX = (int) (rectF.left - usingDecorationPopView.getViewWidth() / 2.0 + rectF.width() / 2.0f + 0.5);
			int itemViewY = (int) (rectF.top - usingDecorationPopView.getViewHeight());
			usingDecorationWindow.showAtLocation(areaViewList.get(currIndex), Gravity.LEFT | Gravity.TOP, itemViewX, itemViewY);
		}
	}
	
	/**
	 * Applies a move locally, then sends it to the server. Type 0 moves the selected decoration
	 * (area -1 means to the warehouse), type 1 places the selected tower. Area ids here are
	 * 1-based.
	 */
	private void updateItemOrTower( int updateType,int areaId, int index,final CityPageView cityPageView) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			try {
				Decoration decoration;
				UpdateItemTask updateItemTask=null;
				if(updateType==0){
					decoration = (Decoration) selectedObject;
					int growStatus=decoration.getGrowStatutus();
					// A decoration never planted (status 0) starts growing when placed; the plant
					// tutorial (9) is shown once for it.
					if(growStatus==0){
						growStatus=1;
						if(!questopiaPref.getBoolean("isFirstPlaceCanPlantDecoration")){
							showTutorialWindow(9,index,-1);
						}
					}
					// Moving to the warehouse clears the slot the decoration had; placing draws it
					// in the new slot with its status.
					if(areaId==-1){
						cityPageView.setIsExist(updateType, decoration.getIndex(), false,0, null);
					}
					else{
						cityPageView.setIsExist(updateType, index, true, growStatus,decoration.getName());
					}
					// The stored copy with the same id is updated. Any decoration placed with
					// status 1, including one already growing that is only moved, gets serverTime
					// as its new begin time and the grow time of the decoration info matching its
					// type.
					for (Decoration decorationItem : decorations) {
						if(decorationItem.getId() == decoration.getId()){
							decorationItem.setAreaId(areaId);
							decorationItem.setIndex(index);
							if(areaId==-1){
								decorationItem.setIsWarehouse(1);
							}
							else{
								decorationItem.setIsWarehouse(0);
								decorationItem.setGrowStatutus(growStatus);
								if(growStatus==1){
									decorationItem.setBeginGrowTime(serverTime);
									decorationItem.setGrowStatutus(1);
									for (DecorationInfo decorationInfo : decorationInfos) {
										if(decorationItem.getType()==decorationInfo.getId()){
											decorationItem.setGrowTime(decorationInfo.getGrowTime());
											break;
										}
									}
								}
								
							}
							break;
						}
					}
					updateItemTask = new UpdateItemTask(MainActivity.this, user.getToken(), "en_US", decoration.getId(),2,areaId,index,growStatus,0,
							new UpdateItemTask.AfterUpdate() {
						
						@Override
						public void updateError(String errorCode) {
						   // A failed update reloads all data so the pages match the server again.
						   isNeedLoadUI=false;
						   refreshAllData(true);
						}
						
						@Override
						public void afterUpdate(long serverTime,Award award) {
							itemView.setVisibility(View.GONE);
							// After success the service gets the updated list, so the server-time
							// broadcasts count down from the new begin time.
							resetDecoractionsInService();
							if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
								new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {
									
									@Override
									public void dialogDissmiss() {
										
									}
									
									@Override
									public void clickButton2() {
										
									}
									
									@Override
									public void clickButton1() {
										
									}
								}).showAwardDialog(award);
							}
						}
					});
				}
				else if(updateType==1){
					mPager.setPagingEnabled(true);
					Tower towerSelectedObject = (Tower) selectedObject;
					// The tower is drawn in its slot and placement mode ends before the server
					// answers; a failure clears the slot and reloads everything.
					cityPageView.setIsExist(updateType, index, true,-1, null);
					for (Tower tower : towers) {
							if(tower.getId() == towerSelectedObject.getId()){
								tower.setAreaId(areaId);
								tower.setIndex(index);
								tower.setIsWarehouse(0);
								upTower(tower,areaId, index);
								break;
							}
					}
					itemView.setVisibility(View.GONE);
					selectedObject=null;
					updateItemTask = new UpdateItemTask(MainActivity.this, user.getToken(), "en_US",towerSelectedObject.getId(), 1, areaId, index, 0,0,
							new UpdateItemTask.AfterUpdate() {
						
						@Override
						public void updateError(String errorCode) {
							cityPageView.setIsExist(updateType, index, false,-1, null);
							isNeedLoadUI=false;
							refreshAllData(true);							
						}
						
						@Override
						public void afterUpdate(long serverTime, Award award) {
							if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
								new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {
									
									@Override
									public void dialogDissmiss() {
										
									}
									
									@Override
									public void clickButton2() {
										
									}
									
									@Override
									public void clickButton1() {
										
									}
								}).showAwardDialog(award);
							}
						}
					});
				}
				// Both branches send the task built above on the shared executor.
				GBExecutionPool.getExecutor().execute(updateItemTask);
			} catch (Exception e) {				
				if (e instanceof NullPointerException) {
					Util.restartApplication(this);
				}
			}
		}
	}

	/**
	 * Marks a decoration with the given grow status on its page and in memory, then on the server.
	 * Offline, nothing changes. When isUseDust is true, success also deducts the dust price
	 * locally and reports the spend to the server.
	 */
	private void reminderServerItemGrowComplete(final Decoration selectDecoration, final int decorationGrowStatus,final boolean isUseDust) {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {
			CityPageView cityPageView = (CityPageView) areaViewList.get(selectDecoration.getAreaId() - 1);
			cityPageView.setIsExist(0, selectDecoration.getIndex(), true,decorationGrowStatus, selectDecoration.getName());
			selectDecoration.setGrowStatutus(decorationGrowStatus);
			try {		
				 final UpdateItemTask updateItemTask=new UpdateItemTask(MainActivity.this, user.getToken(),	"en_US", selectDecoration.getId(),2,selectDecoration.getAreaId(),
							selectDecoration.getIndex(),decorationGrowStatus,0,new UpdateItemTask.AfterUpdate() {							
						@Override
						public void updateError(String errorCode) {							
							isNeedLoadUI=false;
							refreshAllData(true);
						}
						
						@Override
						public void afterUpdate(long serverTime, Award award) {
							resetDecoractionsInService();
							if(isUseDust){ 
								int nowUserCoin=user.getCoin()-USING_DUST_COST;
								user.setCoin(nowUserCoin);
								usingDustSpeedReminderToServer();
							}
							if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
								new QuestopiaDialog(MainActivity.this, new QuestopiaDialog.OnDialogInterface() {								
									@Override
									public void dialogDissmiss() {
										
									}
									
									@Override
									public void clickButton2() {
										
									}
									
									@Override
									public void clickButton1() {
										
									}
								}).showAwardDialog(award);
							}
						}
					});
				GBExecutionPool.getExecutor().execute(updateItemTask);

			} catch (Exception e) {
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
				}
			}
		}

	}
	
	/**
	 * Dust dialog for the decoration on a page slot (0-based page index and slot index). It shows
	 * the item image, name and remaining time, and its dust button starts the speed-up animation.
	 * A slot without a decoration shows nothing.
	 */
	private void showMiracleDustDialog(CityPageView.RectFAndIndex rectFAndIndex) {
		int areaId= rectFAndIndex.areaId;
		int index=rectFAndIndex.index;
		final Decoration selectDecoration=getDecorationByAreaIdAndIndex(areaId,index);
		if (selectDecoration != null) {
			usingDustDialog = new Dialog(this, R.style.dialog);
			View  view = LayoutInflater.from(this).inflate(R.layout.use_dust_box, null);
			usingDustDialog.setContentView(view);
			ImageView ivItem = (ImageView)view.findViewById(R.id.ivItem);
			final String itemName = selectDecoration.getName();
            try {
            	// The image is read from the assets folder as items/<name>.png. If it cannot be
            	// read the error is only logged and the dialog opens without an image.
            	InputStream itemStream = getAssets().open("items" + "/" + itemName + ".png");
            	try {
            		Bitmap  itemBmp = BitmapFactory.decodeStream(itemStream);
            		ivItem.setImageBitmap(itemBmp);
            	} finally {
            		itemStream.close();
            	}
			} catch (IOException e) {
				e.printStackTrace();
			}
            if(itemName!=null){
                setViewTypface(view.findViewById(R.id.tvTitle), itemName);
            }
            setViewTypface(view.findViewById(R.id.tvDustDes), getString(R.string.dust_des));
            // The counter keeps the decoration so the server-time receiver can refresh its time
            // while the dialog is open.
            counterView = (CounterView)view.findViewById(R.id.counterView);
            counterView.setText(selectDecoration.getRestTime());
            counterView.setDecoration(selectDecoration);
            view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameSoundPlay.playSound(MainActivity.this, 4);
					usingDustDialog.dismiss();
				}
			});
            view.findViewById(R.id.ivDust).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {						
					int user_2Coin=user.getCoin();
					// Too few coins shows the not-enough-coins dialog. With enough coins, the
					// animation starts only if none is already playing; otherwise the tap does
					// nothing.
					if(user_2Coin<USING_DUST_COST){
						Util.showNotEnoughCoinsDialog(MainActivity.this);
					}
					else if(!gifView.isPlayGif()){
                       	GameSoundPlay.playSound(MainActivity.this, 14);
                       	usingDustDialog.dismiss();
                       	gifView.setPlayGifTypeAndLocation(2,rectFAndIndex.rectF);
                       	miracleShowTime=0;
                       	gifView.setDecoration(selectDecoration);
					}
				}
			});
            usingDustDialog.show();
		}	
	}
	
	/**
	 * Reports the dust spend (USING_DUST_COST) to the server through DeleteItemTask. Any coins
	 * returned in the award are added to the local balance, and failures are ignored.
	 */
	private void usingDustSpeedReminderToServer() {
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, getString(R.string.no_network_info), Toast.LENGTH_SHORT).show();
		} else {		
			try {
				DeleteItemTask deleteItemTask = new DeleteItemTask(	MainActivity.this,user.getToken(), "en_US", 
						3, USING_DUST_COST, false,new AfterSendData() {						
							@Override
							public void sendError(String errorCode) {
							}
							 
							@Override
							public void afterSend(Award award) {
								if(award!=null&&(award.getCoin()>0 ||(award.getDecorations()!=null&&!award.getDecorations().isEmpty()))){
									if(award.getCoin()>0){
										int nowCoin=user.getCoin();
										nowCoin=nowCoin+award.getCoin();
										user.setCoin(nowCoin);
									}
								}
							}
						});
				GBExecutionPool.getExecutor().execute(deleteItemTask);
			} catch (Exception e) {		
				if(e instanceof NullPointerException){
					Util.restartApplication(this);
				}
			}
		}
	}

	

	/**
	 * Returns the first decoration whose 1-based area id matches the 0-based page index + 1 and
	 * whose slot matches, or null when none does.
	 */
	private Decoration getDecorationByAreaIdAndIndex(int areaId, int index) {
		Decoration resultDecoration=null;
		for (Decoration decoration : decorations) {
			if((decoration.getAreaId()==areaId+1)&&(decoration.getIndex()==index)){
				resultDecoration=decoration;
				break;
			}
		}
		return resultDecoration;
	}

	/**
	 * Stores whether the store can take purchases and any error text, for the money button.
	 */
	@Override
	public void getPuchaseresult(boolean isCanMakePuchase, String puchaseErrorMessage) {
		this.isCanMakePuchase = isCanMakePuchase;
		this.puchaseErrorMessage = puchaseErrorMessage;
	}

	/**
	 * Converts a successful store result into the order JSON sent by buyItemWithMoneyTask, keeping
	 * only productId and purchaseToken from the returned data. Results with other codes, or a
	 * purchase result that is not OK, go to the billing helper instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == PuchaseManager.PUCHASE_REQUEST_CODE) && (resultCode == RESULT_OK)) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (purchaseData != null) {
				try {
					JSONObject jsonObject = new JSONObject(purchaseData);
					String purchaseToken = jsonObject.optString("purchaseToken");
					String productId = jsonObject.optString("productId");
					JSONObject object = new JSONObject();
					object.put("productId", productId);
					object.put("purchaseToken", purchaseToken);
					// The purchase is credited to the area of the page shown now, which is the
					// page whose dialog started the purchase unless the page has changed since.
					buyItemWithMoneyTask(areaList.get(currIndex), object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			IabHelper iabHelper = puchaseManager.getIabHelper();
			if (iabHelper != null) {
				if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
					// not handled by in-app billing, pass it on
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					GBLogUtil.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
		}
	}

	/**
	 * Handles the top and bottom bar: 0 opens the area map, 2 the warehouse, with its one-time
	 * intro first, 3 shares for logged-in players or asks guests to log in, and 4 opens settings.
	 * Other types are ignored.
	 */
	@Override
	public void onViewClick(int type) {	
		if(type==2){
			GameSoundPlay.playSound(this, 4);
			if(!questopiaPref.getBoolean("isFirstToWareHouse")){
				Util.showFirstToWareHouse(this, questopiaPref);
			}
			else{
				Intent intent = new Intent(this, WareHouseActivity.class);
				startActivity(intent);
			}
		}
		else if(type==4){
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, SettingPageActivity.class);
			startActivity(intent);
		}
		else if(type==3){
			GameSoundPlay.playSound(this, 4);
			cityTopAndBottomView.closeSettingButton();
			if(loginType==0){
				Util.publishFeedDialog(this);
			}
			else{
				loginToQuestopia(false);
			}
		}
		else if(type==0){
			GameSoundPlay.playSound(this, 4);
			Intent intent = new Intent(this, AreaMapActivity.class);			
			startActivity(intent);
		}
		
	}

	/**
	 * When the base activity finishes loading all data, the pages are refreshed from it.
	 */
	@Override
	protected void afterGetAllData() {
		resetView();
	}

	@Override
	protected void initFacebookFriends() {		
		
	}
	
	/**
	 * Cancels the current idle timer; with no timer created yet it does nothing.
	 */
	private void stopCountTimer(){
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
	}
	/**
	 * Keeps at most one idle timer by cancelling the previous one first. The tick interval is set
	 * but ticks do nothing; only the finish time matters.
	 */
	private void startCountDownTimer(int totalTimeType) {
		stopCountTimer();
		if(totalTimeType==COUNTER_TIME_TYPE_NORAML){
			// The normal timer exists only until the build tutorial has been marked seen. When it
			// finishes it points at the first free tower slot, and skips the tutorial when there
			// is none.
			if(!questopiaPref.getBoolean("isTutorial2HadShow")){
				countDownTimer = new CountDownTimer(DELAY_TIME_NORMAL,1000) {
					@Override
					public void onTick(long arg0) {
						
					}
					
					@Override
					public void onFinish() {	
						initFirstCanBuildTowerPosition();
						if((tutorialPaperLocations!=null)&&(tutorialHandLocations!=null)){
							showTutorialWindow(11,-1,1);
						}
					}
				}.start();
			}
		}
		else{
			countDownTimer = new CountDownTimer(DELAY_TIME_IN_LOCK_CITY,1000) {
				@Override
				public void onTick(long arg0) {
					
				}
				
				@Override
				public void onFinish() {
					// The hint appears only if the page shown when the timer ends is still locked.
					Area currentArea = areaList.get(currIndex);
					if(currentArea.getIsOpen()!=1){
						tutorialWithOutHandMessage=getString(R.string.start_new_games_in_locked_city);
						showTutorialWindow(12, -1, -1);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Sets the tutorial paper and hand positions for the first free tower slot of the current
	 * page. The page's -1, or any slot index not listed, leaves both null, which callers check
	 * before showing a tutorial.
	 */
	private void initFirstCanBuildTowerPosition() {
		tutorialPaperLocations=null;
		tutorialHandLocations=null;
		firstCanBuildTowerIndex=((CityPageView)areaViewList.get(currIndex)).getFirstCanBuildTowerIndex();
		if(firstCanBuildTowerIndex!=-1){
			switch(firstCanBuildTowerIndex){
			case 0:
				tutorialPaperLocations=new int []{36,950};
				tutorialHandLocations=new int []{30,1050};
				break;
			case 1:
				tutorialPaperLocations=new int []{243,950};
				tutorialHandLocations=new int []{237,1050};
				break;
			case 2:
				tutorialPaperLocations=new int []{243,950};
				tutorialHandLocations=new int []{447,1050};
				break;
			case 3:
				tutorialPaperLocations=new int []{243,950};
				tutorialHandLocations=new int []{633,1050};
				break;
			case 4:
				tutorialPaperLocations=new int []{243,950};
				tutorialHandLocations=new int []{830,1050};
				break;
			}
		}
	
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch restarts the idle time: down cancels the timer and up starts the locked-city
		// or normal timer for the page shown. The event is then handled as usual.
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			stopCountTimer();
		}
		else if(ev.getAction()==MotionEvent.ACTION_UP){
			Area currentArea = areaList.get(currIndex);
			if(currentArea!=null&&currentArea.getIsOpen()!=1){//if is locked city start look time
				startCountDownTimer(COUNTER_TIME_TYPE_IN_LOCK_CITY);
			}
			else{
				startCountDownTimer(COUNTER_TIME_TYPE_NORAML);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * A page reports that a tower has grown. The animation and sound run on the UI thread and only
	 * when that page is shown, and the message is kept so towerGifPlayEnd can display it.
	 * Exceptions in this step are swallowed.
	 */
	@Override
	public void afterBuildingGrowed(final int areaId,final int buildingIndex,final int locationX,final int locationY,final String towerUpMessage) {
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        if(areaId==currIndex){
		        	try{
		        		GameSoundPlay.playSound(MainActivity.this, 0);
						gifView.playTowersGif(3, buildingIndex, locationX, locationY);
						tutorialWithOutHandMessage=towerUpMessage;
		        	}catch (Exception e) {

					}
				}
			}
		});
	}

	/**
	 * When the tower animation ends, its message is shown as a type 12 tutorial (skipped if blank)
	 * and the background music starts again.
	 */
	@Override
	public void towerGifPlayEnd() {
		showTutorialWindow(12, -1, -1);
		startBackgroundMusic();
	}

	/**
	 * Music stops while the tower animation plays and restarts in towerGifPlayEnd.
	 */
	@Override
	public void startBuildingGrowed() {
		stopBackgroundMusic();
	}
}
