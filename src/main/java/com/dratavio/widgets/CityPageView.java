/*
 * Renders one area of the city as a custom view and turns touches into callbacks on an
 * OperatorCity host. The view shows up to five tower slots that rise with the coins earned in each
 * slot's game, twenty decoration plots, drifting clouds, and a locked overlay for closed areas.
 * Every position is a fixed design coordinate that is scaled to the screen by widthRate and
 * heightRate. The host must call resetData before the view draws or is touched, then fill it with
 * setTower and setIsExist, and call startRefresh repeatedly to drive clouds, glow and growth
 * frames. When a tower's level rises, setTower sets target heights and a background thread steps
 * the drawn heights toward them while onDraw repaints from the same arrays.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Area;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.Game;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.task.AfterSendData;
import com.dratavio.questopia.task.DeleteGameTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Draws one city page with its towers, decorations and clouds, and handles taps on them.
 */
@SuppressLint({"DrawAllocation", "ViewConstructor"})
public class CityPageView extends View implements View.OnClickListener {
	
	// Scale factors read from preferences that map the design coordinates used throughout this
	// class to screen pixels; each matrix translates in design units and then scales by these, so
	// both position and bitmap size follow the screen.
	private float widthRate;
	private float heightRate;
	
	/**
	 * Maximum horizontal offset of the drifting clouds
	 */
	private static final int CLOUD_MOVE_NUM = 115;
	// Current cloud offset in design pixels, swung between 0 and CLOUD_MOVE_NUM by startRefresh;
	// the large cloud adds it and the small cloud subtracts it, so the two drift in opposite
	// directions.
	private double cloudNum;
	private boolean isCloudMoveToRight;
	// Toggled on every fifth refresh; while true, the glow bitmap is drawn over each playable
	// tower's button.
	private boolean isBlinkGlowPlayButtons;
	
	// Starting x of each slot's large and small cloud before cloudNum is applied.
	private int[] cloudFirstLocationX;
	private int[] cloudSmallFirstLocationX;

	private Context context;
	private Resources resources;
	private TextPaint textPaint;
	private MemoryCache memoryCache;
	private QuestopiaApplication application;
	
	// Tower shown in each of the five slots, or null; even slots use the front-variant bitmaps and
	// offsets, odd slots the back variant.
	private Tower[] towers;
	private Area area;
	private RectF[] portraitRects;
	private Bitmap[] portraitBmps;
	private Bitmap[] showUserNameBmps;
	private boolean[] isBuildingsExist;
	private boolean[] isItemsExist;
	private boolean[] isGardenExist;
	// Growth status per plot, one of the STATUS_ constants, which picks both the bitmap drawn and
	// what a tap on the plot does.
	private int[] itemsGrowStatus;
	// True for a slot whose game has status 1 and an operate value of 1 or 2; only these slots
	// draw a play button and respond to it.
	private boolean[] isGamesCanPlay;
	// Level per slot, clamped to 1.0–21.0 by setTower and set to 0 after a delete; thresholds 7,
	// 8, 10, 12 and 14 decide which overlays, glow, clouds, neighbors and garden are drawn.
	private double[] buildingLevels;
	private Bitmap[] buildingBmps;
	private String[] itemNames;
	
	public static final int TYPE_CAN_UP_TOWER = 1;
	public static final int TYPE_CAN_PLANT_ITEM = 0;
	// Number of tower slots and the length of every per-slot array; tap indices from this value
	// upward mean the delete area of slot (index minus this value).
	public static final int TOTAL_BUILDING_SIZE = 5;
	// Number of decoration plots, laid out by initItemsRectF in two rows of ten.
	private static final int ITEM_NUM = 20;
	
	// Number of equal height steps the base tower climbs between level 1 and level 7.
	private static final int BUILDING_LEVEL = 6;
	// Level at which the base tower is fully raised; the silver overlay then rises over the next
	// seven levels up to 14, and the gold one from 14 to 21.
	private static final int SILVER_BUILDING_LEVEL = 7;
	
	// STATUS_GROWED draws the item's own image and opens the decoration window on a long press;
	// the other two draw growth-frame bitmaps and open their own dialogs on a tap.
	public static final int STATUS_GROWING = 1;
	public static final int STATUS_GROWED_BUT_NOT_CHANG = 2;
	public static final int STATUS_GROWED = 3;
	
	// Milliseconds a finger must stay down before a move event counts as a long press, for both
	// plots and delete areas.
	private static final long TAP_LONG_TIME = 1000;
	
	private OperatorCity operatorCity;
	// Callbacks to the host, set through setOperatorCity; each call site checks for null first.
	public interface OperatorCity {
		public void operatorBuilding(Tower tower, int buildingNum);
		public void showOperatorCityDialogByType(int type);
		public void afterBuildingGrowed(int areaId, int index,int x_in_move, int y_in_move, String towerUpMessage);
		public void startBuildingGrowed();
		public void showDustDialog(RectFAndIndex rectFAndIndex);
		public void reminderServerGrowed(RectFAndIndex rectFAndIndex);
		public void showUsingDecorationWindow(RectFAndIndex rectFAndIndex);
	}
	
	// Number of towers the user has, compared with the area's required count when a locked area is
	// tapped.
	private int towersNum;
	private int areaId = 0;
	private int growedBmpNum;
	private RectF dstRectf;
	// Time of the last ACTION_DOWN on a plot or tower area, shared by both long-press checks.
	private long startTime;
	// Cleared once a long press has opened a window or dialog, so the rest of that gesture opens
	// nothing else; ACTION_UP sets it back to true.
	private boolean isCanTapView;
	// When true, onDraw draws placeForItemsBmp over the plot area; the host sets it through
	// setPlaceForItemsBmpShow.
	private boolean isPlaceForItemsBmpShow;
	
	private Rect srcRect;
	// Growth-stage frames: indices 0–3 cycle while an item grows, and 3 and 4 alternate once it is
	// grown but unchanged.
	private Bitmap[] underGrowStateBmps;
	private Bitmap backBuildingBmp;
	private Bitmap frontBuildingBmp;
	private Bitmap placeForItemsBmp;
	private Bitmap buildBmp;
	private Bitmap lockedCityBmp;
	private Bitmap cloudBmp;
	private Bitmap cloudSmallBmp;
	private Bitmap backGoldBuildingBmp;
	private Bitmap backSilverBuildingBmp;
	private Bitmap frontGoldBuildingBmp;
	private Bitmap frontSilverBuildingBmp;
	private Bitmap notificationBmp;
	private Bitmap gardenBmp;
	private Bitmap playOnBmp;
	private Bitmap playOffBmp;
	private Bitmap frontNeighborsBmp;
	private Bitmap backNeighborsBmp;
	private Bitmap cityBmp;
	private Bitmap playGlowBmp;
	private Bitmap towerGlowBig;
	private Bitmap towerGlowSmall;
	
	// Slot picked by the last delete long press, or -1.
	private int deleteId = -1;
	
	// Slot whose play button is currently pressed and drawn with playOnBmp, or -1 for none.
	private int playTapNum;
	public static final int TYPE_GARDEN_IS_SHOW = 2;

	// Per-slot y positions in design units, where smaller means higher: first* is where a level-1
	// tower sits, last* is the fully raised top, *LocationYs are drawn now, and *EndLocationYs are
	// the targets the growth animation moves toward.
	private int[] firstBuildingLocationYs;
	private int[] firstSilverBuildingLocationYs;
	
	private int[] buildingLocationYs;
	private int[] silverBuildingLocationYs;
	private int[] goldBuildingLocationYs;
	private int[] lastBuildingLocationYs;
	private int[] buildingLocationXs;
	private int[] silverBuildingLocationXs;
	private int[] playButtonLocationXs;
	private int[] gardenLocationXs;
	private int[] gardenLocationYs;
	private RectF[] playRectFs;
	
	private int[] buildingEndLocationYs;
	private int[] silverBuildingEndLocationYs;
	private int[] goldBuildingEndLocationYs;
	
	// Tap area over each tower's body: a long press there asks to delete the tower's game, and a
	// short tap opens the tower.
	private RectF[] deleteRect;
	// Rows at the bottom of each tower bitmap that are left out of the rising distance, so the
	// span a tower climbs is its height minus this amount.
	private int[] bottomInVisibleHeight;
	
	// Hit rectangles in screen pixels for the plots and for the empty build spots.
	private RectF[] itemsRectF;
	private RectF[] buildingRectF;
	
	private final static int TAP_IN_NONE = -1;
	
	// Design pixels a tower rises per level: the base per step over levels 1–7, and the overlays
	// per level over each later run of seven.
	private float[] eachLevelHeight;
	private float[] eachSilverLevelHeight;
	private int[] neighborsLocationXs;
	private int[] neighborsLocationYs;
	private Matrix matrix;
	private Paint mPaint;
	
	// Expects at least 31 bitmaps in the fixed order assigned below; fewer throw
	// ArrayIndexOutOfBoundsException. Layout arrays and hit rectangles are derived once here from
	// the bitmap sizes, but resetData must still run before drawing or touch handling.
	public CityPageView(Context context, TextPaint textPaint, Bitmap...bitmaps) {
		super(context);
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		this.memoryCache = new MemoryCache();
		this.resources = context.getResources();
		this.context = context;
		this.textPaint = textPaint;
		
		portraitRects = new RectF[TOTAL_BUILDING_SIZE];
		portraitBmps = new Bitmap[TOTAL_BUILDING_SIZE];
		
		showUserNameBmps = new Bitmap[TOTAL_BUILDING_SIZE];
		buildingBmps = new Bitmap[TOTAL_BUILDING_SIZE];
		
		buildingBmps[0] = bitmaps[0];
		buildingBmps[1] = bitmaps[1];
		buildingBmps[2] = bitmaps[2];
		buildingBmps[3] = bitmaps[3];
		buildingBmps[4] = bitmaps[4];
		frontBuildingBmp = bitmaps[5];
		backBuildingBmp  = bitmaps[6];
		placeForItemsBmp = bitmaps[7];
		buildBmp = bitmaps[8];
		lockedCityBmp = bitmaps[9];
		cloudBmp = bitmaps[10];
		cloudSmallBmp = bitmaps[11];
		
		underGrowStateBmps = new Bitmap[TOTAL_BUILDING_SIZE];
		underGrowStateBmps[0] = bitmaps[12];
		underGrowStateBmps[1] = bitmaps[13];
		underGrowStateBmps[2] = bitmaps[14];
		underGrowStateBmps[3] = bitmaps[15];
		underGrowStateBmps[4] = bitmaps[16];
		
		backGoldBuildingBmp = bitmaps[17];
		frontGoldBuildingBmp = bitmaps[18];
		backSilverBuildingBmp = bitmaps[19];
		frontSilverBuildingBmp = bitmaps[20];
		
		gardenBmp = bitmaps[21];
		
		playOffBmp = bitmaps[22];
		playOnBmp = bitmaps[23];
		
		frontNeighborsBmp = bitmaps[24];
		backNeighborsBmp = bitmaps[25];
		
		cityBmp = bitmaps[26];
		
		playGlowBmp = bitmaps[27];
		
        towerGlowBig = bitmaps[28];
        towerGlowSmall = bitmaps[29];
		
		notificationBmp = bitmaps[30];
		
		firstBuildingLocationYs = new int[TOTAL_BUILDING_SIZE];
		firstSilverBuildingLocationYs = new int[TOTAL_BUILDING_SIZE];
		
		buildingLocationYs = new int[TOTAL_BUILDING_SIZE];
		silverBuildingLocationYs = new int[TOTAL_BUILDING_SIZE];
		goldBuildingLocationYs = new int[TOTAL_BUILDING_SIZE];
		
		// Fully raised top y per slot, alternating 458 and 580 between even and odd slots; every
		// level position below is measured from these.
		lastBuildingLocationYs = new int[]{458, 580, 458, 580, 458};
		buildingLocationXs = new int[]{15, 240, 430, 640, 820};
		silverBuildingLocationXs = new int[]{15, 242, 429, 642, 823};
		playButtonLocationXs = new int[]{76, 283, 493, 682, 875};
		gardenLocationXs = new int[]{50, 258, 462, 658, 852};
		gardenLocationYs = new int[]{485, 600, 485, 600, 485};
		
		buildingEndLocationYs = new int[TOTAL_BUILDING_SIZE];
		silverBuildingEndLocationYs = new int[TOTAL_BUILDING_SIZE];
		goldBuildingEndLocationYs = new int[TOTAL_BUILDING_SIZE];
		
		bottomInVisibleHeight = new int[]{130, 100, 130, 100, 130};
		deleteRect = new RectF[TOTAL_BUILDING_SIZE];
		
		eachLevelHeight = new float[TOTAL_BUILDING_SIZE];
		eachSilverLevelHeight = new float[TOTAL_BUILDING_SIZE];
		
		neighborsLocationXs = new int[TOTAL_BUILDING_SIZE];
		neighborsLocationYs = new int[TOTAL_BUILDING_SIZE];
		
		// Derives each slot's level-1 y and per-level step from its bitmap height. For slot 0 with
		// a 700-high bitmap: first = 458+700-277-130 = 751, and eachLevelHeight = 293/6 ≈ 48.8, so
		// level 7 gives 751-293 = 458, exactly the raised top.
		for (int i = 0; i < TOTAL_BUILDING_SIZE; i++) {
			
			// Overlays rise through the whole counted height in seven levels. With a 700-high
			// bitmap the step is 570/7 ≈ 81.4, starting from 458+570 = 1028, so the overlay's y
			// reaches 458 at level 14 (silver) or level 21 (gold).
			eachSilverLevelHeight[i] = (buildingBmps[i].getHeight() - bottomInVisibleHeight[i]) / (float) SILVER_BUILDING_LEVEL;
			
			firstBuildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - bottomInVisibleHeight[i];
			firstSilverBuildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - bottomInVisibleHeight[i];
			
			silverBuildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - bottomInVisibleHeight[i];
			goldBuildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - bottomInVisibleHeight[i];
			
			if (i % 2 == 0) {
				
				// The base tower climbs only its height minus 277 (even) or 234 (odd); the same
				// offsets bound the portrait frame and the delete area.
				eachLevelHeight[i] = (buildingBmps[i].getHeight() - 277 - bottomInVisibleHeight[i]) / (float) BUILDING_LEVEL;
				
				firstBuildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - 277 - bottomInVisibleHeight[i];
				buildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - 277 - bottomInVisibleHeight[i];
				
				// Neighbors bitmap position, fixed relative to the raised top; it is drawn from
				// level 10 onward.
				neighborsLocationXs[i] = buildingLocationXs[i] + 84;
				neighborsLocationYs[i] = lastBuildingLocationYs[i] + 322;
				
			}else{
				
				eachLevelHeight[i] = (buildingBmps[i].getHeight() - 234 - bottomInVisibleHeight[i]) / (float) BUILDING_LEVEL;
				
				firstBuildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - 234 - bottomInVisibleHeight[i];
				buildingLocationYs[i] = lastBuildingLocationYs[i] + buildingBmps[i].getHeight() - 234 - bottomInVisibleHeight[i];
				
				neighborsLocationXs[i] = buildingLocationXs[i] + 72;
				neighborsLocationYs[i] = lastBuildingLocationYs[i] + 275;
				
			}
			
		}
		
		// Hit areas for empty build spots, sized to buildBmp and converted to screen pixels;
		// getCanPlantRectFAndIndexByType hands these to the host.
		buildingRectF = new RectF[TOTAL_BUILDING_SIZE];
		buildingRectF[0] = new RectF(66 * widthRate, 1270 * heightRate, (buildBmp.getWidth() + 66) * widthRate, (buildBmp.getHeight() + 1270) * heightRate);
		buildingRectF[1] = new RectF(283 * widthRate, 1240 * heightRate, (buildBmp.getWidth() + 283) * widthRate, (buildBmp.getHeight() + 1240) * heightRate);
		buildingRectF[2] = new RectF(484 * widthRate, 1270 * heightRate, (buildBmp.getWidth() + 484) * widthRate, (buildBmp.getHeight() + 1270) * heightRate);
		buildingRectF[3] = new RectF(682 * widthRate, 1240 * heightRate, (buildBmp.getWidth() + 682) * widthRate, (buildBmp.getHeight() + 1240) * heightRate);
		buildingRectF[4] = new RectF(872 * widthRate, 1270 * heightRate, (buildBmp.getWidth() + 872) * widthRate, (buildBmp.getHeight() + 1270) * heightRate);
		
		// Initial play-button hit areas, 80 above the level-1 y; setTower moves each one to 20
		// above its tower's target height.
		playRectFs = new RectF[TOTAL_BUILDING_SIZE];
		playRectFs[0] = new RectF(76 * widthRate, (buildingLocationYs[0] - 80) * heightRate, (playOffBmp.getWidth() + 76) * widthRate, (buildingLocationYs[0] - 80 + playOffBmp.getHeight()) * heightRate);
		playRectFs[1] = new RectF(283 * widthRate, (buildingLocationYs[1] - 80) * heightRate, (playOffBmp.getWidth() + 283) * widthRate, (buildingLocationYs[1] - 80 + playOffBmp.getHeight()) * heightRate);
		playRectFs[2] = new RectF(493 * widthRate, (buildingLocationYs[2] - 80) * heightRate, (playOffBmp.getWidth() + 493) * widthRate, (buildingLocationYs[2] - 80 + playOffBmp.getHeight()) * heightRate);
		playRectFs[3] = new RectF(682 * widthRate, (buildingLocationYs[3] - 80) * heightRate, (playOffBmp.getWidth() + 682) * widthRate, (buildingLocationYs[3] - 80 + playOffBmp.getHeight()) * heightRate);
		playRectFs[4] = new RectF(875 * widthRate, (buildingLocationYs[4] - 80) * heightRate, (playOffBmp.getWidth() + 875) * widthRate, (buildingLocationYs[4] - 80 + playOffBmp.getHeight()) * heightRate);
		
		// Only slots 1–4 are assigned, so slot 0's large cloud starts at x 0.
		int[] cloudFirstLocationX_tem = new int[TOTAL_BUILDING_SIZE];
		cloudFirstLocationX_tem[1] = 217;
		cloudFirstLocationX_tem[2] = 418;
		cloudFirstLocationX_tem[3] = 616;
		cloudFirstLocationX_tem[4] = 806;
		cloudFirstLocationX = cloudFirstLocationX_tem;
		
		cloudSmallFirstLocationX = new int[]{125, 337, 538, 736, 926};
		
		isCloudMoveToRight = true;
		matrix = new Matrix();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Tint painted over the whole view when the area is closed.
		mPaint.setColor(context.getResources().getColor(R.color.locked_color));
		// onClick is reached through View's default touch handling, which onTouchEvent hands
		// events to only for closed areas.
		setOnClickListener(this);
	}
	
	// Prepares the view for one area; onDraw and onTouchEvent dereference area and the per-slot
	// and per-plot arrays allocated here. Every slot and plot starts empty, with no playable game
	// and no delete area, until setTower and setIsExist fill them.
	public void resetData(User user, Area area, int areaId, int towersNum){
		
		this.area = area;
		this.areaId = areaId;
		this.towersNum = towersNum;
		
		cloudNum = 0;
		growedBmpNum = 0;
		playTapNum = -1;
		
		isCanTapView = true;
		initItemsRectF();
		
		isItemsExist = new boolean[ITEM_NUM];
		itemNames = new String[ITEM_NUM];
		itemsGrowStatus = new int[ITEM_NUM];
		isGamesCanPlay = new boolean[TOTAL_BUILDING_SIZE];
		isGardenExist = new boolean[TOTAL_BUILDING_SIZE];
		isBuildingsExist = new boolean[TOTAL_BUILDING_SIZE];
		buildingLevels = new double[TOTAL_BUILDING_SIZE];
		towers = new Tower[TOTAL_BUILDING_SIZE];
		deleteRect = new RectF[TOTAL_BUILDING_SIZE];
		isPlaceForItemsBmpShow = false;
	}
	
	// Advances all animation by one tick and repaints through postInvalidate, so it can be called
	// from any thread. Clouds move 2.5 design pixels per call and reverse at 0 and CLOUD_MOVE_NUM,
	// so each sweep takes 46 calls.
	public void startRefresh(int refreshCount){
		
		if (isCloudMoveToRight) {
			cloudNum = cloudNum + 2.5;
			if (cloudNum >= CLOUD_MOVE_NUM) {
				cloudNum = CLOUD_MOVE_NUM;
				isCloudMoveToRight = false;
			}
		}else{
			cloudNum = cloudNum - 2.5;
			if (cloudNum <= 0) {
				cloudNum = 0;
				isCloudMoveToRight = true;
			}
		}
		
		// Toggles the glow when refreshCount is a multiple of 5, 0 included.
		if (refreshCount % 5 == 0) {
			isBlinkGlowPlayButtons = isBlinkGlowPlayButtons ? false : true;
		}
		
		// The growth frame advances only on calls where refreshCount is exactly 9, cycling 0, 1,
		// 2, 3, 0.
		if (refreshCount == 9) {
			growedBmpNum ++;
			if (growedBmpNum >= 4) {
				growedBmpNum = 0;
			}
		}
		
		postInvalidate();
	}
	
	// Paints back to front: for each existing tower its base, overlays, glow, neighbors, portrait,
	// garden and play button; then the city background, foreground and area strip, the plot
	// marker, plots, build spots, clouds and name labels; last, the locked overlay. Later draws
	// cover earlier ones.
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Turns on anti-aliasing and bitmap filtering for every draw on this canvas, which smooths
		// the scaled bitmaps.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |  Paint.FILTER_BITMAP_FLAG));
		
		for (int i = 0 ; i < TOTAL_BUILDING_SIZE; i++) {
			
			if (isBuildingsExist[i]) {
				
				// Translating before scaling means the design-unit offset is scaled together with
				// the bitmap.
				matrix.reset();
				matrix.postTranslate(buildingLocationXs[i], buildingLocationYs[i]);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(buildingBmps[i], matrix, null);
				
				// The silver overlay appears above level 7: it is drawn whole once fully raised,
				// and partly revealed while still rising.
				if (buildingLevels[i] > SILVER_BUILDING_LEVEL) {
					
					if (silverBuildingLocationYs[i] == lastBuildingLocationYs[i]) {
						
						matrix.reset();
						matrix.postTranslate(silverBuildingLocationXs[i], silverBuildingLocationYs[i]);
						matrix.postScale(widthRate, heightRate);
						if (i % 2 == 0) {
							canvas.drawBitmap(frontSilverBuildingBmp, matrix, null);
						}else{
							canvas.drawBitmap(backSilverBuildingBmp, matrix, null);
						}
						
					}else{
						
						// Rows from startHeight down to endHeight are cut from the overlay and
						// drawn at the current y, so each row lands where it sits in the fully
						// raised overlay, and the overlay appears to grow upward. For slot 0 with
						// a 700-high bitmap, end = 570; at y 800, start = 342 and rows 342–570 are
						// drawn at y 800.
						int startHeight = silverBuildingLocationYs[i] - lastBuildingLocationYs[i];
						int endHeight = firstSilverBuildingLocationYs[i] - lastBuildingLocationYs[i];
						
						// At the level-7 start position start equals end and nothing is drawn;
						// this check also keeps createBitmap from getting a zero or negative
						// height.
						if (endHeight > startHeight) {
							
							matrix.reset();
							matrix.postTranslate(silverBuildingLocationXs[i], silverBuildingLocationYs[i]);
							
							Bitmap bmp = null;
							if (i % 2 == 0) {
								bmp = Bitmap.createBitmap(frontSilverBuildingBmp, 0, startHeight, frontSilverBuildingBmp.getWidth(), endHeight - startHeight);
							}else{
								bmp = Bitmap.createBitmap(backSilverBuildingBmp, 0, startHeight, backSilverBuildingBmp.getWidth(), endHeight - startHeight);
							}
							
							matrix.postScale(widthRate, heightRate);
							canvas.drawBitmap(bmp, matrix, null);
						}
						
					}
					
				}
				
				// The gold overlay appears above level 14 and uses the silver x positions and the
				// same reveal; it is drawn after silver, so it covers it.
				if (buildingLevels[i] > 14) {
					
					if (goldBuildingLocationYs[i] == lastBuildingLocationYs[i]) {
						
						matrix.reset();
						matrix.postTranslate(silverBuildingLocationXs[i], goldBuildingLocationYs[i]);
						matrix.postScale(widthRate, heightRate);
						if (i % 2 == 0) {
							canvas.drawBitmap(frontGoldBuildingBmp, matrix, null);
						}else{
							canvas.drawBitmap(backGoldBuildingBmp, matrix, null);
						}
					}else{
						
						int startHeight = goldBuildingLocationYs[i] - lastBuildingLocationYs[i];
						// endHeight uses the silver starting y because gold shares the silver
						// overlay's geometry.
						int endHeight = firstSilverBuildingLocationYs[i] - lastBuildingLocationYs[i];
						
						if (endHeight > startHeight) {
							
							matrix.reset();
							matrix.postTranslate(silverBuildingLocationXs[i], goldBuildingLocationYs[i]);
							
							Bitmap bmp = null;
							if (i % 2 == 0) {
								bmp = Bitmap.createBitmap(frontGoldBuildingBmp, 0, startHeight, frontGoldBuildingBmp.getWidth(), endHeight - startHeight);
							}else{
								bmp = Bitmap.createBitmap(backGoldBuildingBmp, 0, startHeight, backGoldBuildingBmp.getWidth(), endHeight - startHeight);
							}
							
							matrix.postScale(widthRate, heightRate);
							canvas.drawBitmap(bmp, matrix, null);
						}
						
					}
					
				}
				
				// Glow from level 7, placed relative to the current base y so it follows the tower
				// while it rises.
				if (buildingLevels[i] >= SILVER_BUILDING_LEVEL) {
					matrix.reset();
					if (i % 2 == 0) {
					    matrix.postTranslate(buildingLocationXs[i] - 2.5f, buildingLocationYs[i] - 40);
					    matrix.postScale(widthRate, heightRate);
					    canvas.drawBitmap(towerGlowBig, matrix, null);
					} else {
                        matrix.postTranslate(buildingLocationXs[i], buildingLocationYs[i] - 33);
                        matrix.postScale(widthRate, heightRate);
                        canvas.drawBitmap(towerGlowSmall, matrix, null);
                    }
					
				}
				
				if (buildingLevels[i] >= 10) {
					
					matrix.reset();
					matrix.postTranslate(neighborsLocationXs[i], neighborsLocationYs[i]);
					matrix.postScale(widthRate, heightRate);
					if (i % 2 == 0) {
						canvas.drawBitmap(frontNeighborsBmp, matrix, null);
					}else{
						canvas.drawBitmap(backNeighborsBmp, matrix, null);
					}
				}
				
				// The portrait frame is recomputed on every frame from the current base y, so the
				// portrait moves with the tower during the animation.
				if (portraitBmps[i] != null) {
					Rect src = new Rect(0, 0, portraitBmps[i].getWidth(), portraitBmps[i].getHeight());
					initPortraitRectF(i);
					canvas.drawBitmap(portraitBmps[i], src, portraitRects[i], null);
				}
				
				if (buildingLevels[i] >= 12) {
					matrix.reset();
					matrix.postTranslate(gardenLocationXs[i], gardenLocationYs[i]);
					matrix.postScale(widthRate, heightRate);
					canvas.drawBitmap(gardenBmp, matrix, null);
				}
				
				// The play button sits 20 above the current base y; playOnBmp marks the button
				// under a pressed finger.
				if (isGamesCanPlay[i]) {
					matrix.reset();
					matrix.postTranslate(playButtonLocationXs[i], buildingLocationYs[i] - 20);
					matrix.postScale(widthRate, heightRate);
					
					if (playTapNum == i) {
						canvas.drawBitmap(playOnBmp, matrix, null);
					}else{
						canvas.drawBitmap(playOffBmp, matrix, null);
					}
					
					if (isBlinkGlowPlayButtons) {
						matrix.reset();
						matrix.postTranslate(playButtonLocationXs[i] - 13, buildingLocationYs[i] - 33);
						matrix.postScale(widthRate, heightRate);
						canvas.drawBitmap(playGlowBmp, matrix, null);
					}
					
				}
				
			}
		}
		
		//background of city
		matrix.reset();
		matrix.postTranslate(0, 1446);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(backBuildingBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(0, 1480);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(frontBuildingBmp, matrix, null);
		
		// The city strip's vertical offset depends on areaId 1–5; any other id leaves the
		// translation at 0 before scaling.
		if (cityBmp != null) {
			matrix.reset();
			if (areaId == 1) {
				matrix.postTranslate(0, 1383); // 1480 - 97
			}else if (areaId == 2) {
				matrix.postTranslate(0, 1455); //1480 - 25
			}else if (areaId == 3) {
				matrix.postTranslate(0, 1437); //1480 - 43
			}else if (areaId == 4) {
				matrix.postTranslate(0, 1480); //1480 - 0
			}else if (areaId == 5) {
				matrix.postTranslate(0, 1398); //1480 - 82
			}
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(cityBmp, matrix, null);
		}
		
		if (isPlaceForItemsBmpShow) {
			
			matrix.reset();
			matrix.postTranslate(41, 1435);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(placeForItemsBmp, matrix, null);
		}
		
		//items
		RectF item = null;
		String itemName = null;
		Bitmap itemBmp = null;
		// Grown plots draw the item's own image, growing plots the current growth frame, and
		// grown-but-unchanged plots alternate frames 4 and 3.
		for (int i = 0; i < ITEM_NUM; i++) {
			if (isItemsExist[i]) {
				
				item = itemsRectF[i];
				
				if (itemsGrowStatus[i] == STATUS_GROWED) {
					
					itemName = itemNames[i];
					
					if (itemName != null) {
						// Looks in the memory cache first, then in assets/items/<name>.png; a
						// failed load leaves itemBmp null, skips the draw and is tried again on
						// the next frame because nothing was cached.
						itemBmp = memoryCache.get(itemName);
						if (itemBmp == null) {
							try {
								InputStream itemStream = resources.getAssets().open("items/"+itemName+".png");
								try {
									itemBmp = BitmapFactory.decodeStream(itemStream);
								} finally {
									itemStream.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (itemBmp != null) {
								memoryCache.put(itemName, itemBmp);
							}
						}
						if (itemBmp != null) {
							// The item image is scaled to 1.5 times the plot width, overhangs a
							// quarter width on each side and rests on the plot bottom, with its
							// height set by its aspect ratio. A 78×72 plot and a 100×150 image
							// give scale 1.17 and height 175.5, so it spans 19.5 beyond each side
							// and 103.5 above the plot top.
							float scaleWidth = (item.width() * 1.5f) / itemBmp.getWidth();
							float afterScaleHeight = scaleWidth * itemBmp.getHeight();
							srcRect = new Rect(0, 0, itemBmp.getWidth(), itemBmp.getHeight());
							dstRectf = new RectF(item.left - (item.width() * 0.25f), item.top - (afterScaleHeight - item.height()), item.right + ((item.width() * 0.25f)), item.bottom);
							canvas.drawBitmap(itemBmp, srcRect, dstRectf, null);
						}
					}

				}else if (itemsGrowStatus[i] == STATUS_GROWING) {
					
					// The growth frame is drawn at its own pixel size, centred horizontally and
					// resting on the plot bottom; detal is the spare width, split between both
					// sides.
					float detal = (item.right - item.left) - underGrowStateBmps[growedBmpNum].getWidth();
					srcRect = new Rect(0, 0, underGrowStateBmps[growedBmpNum].getWidth(), underGrowStateBmps[growedBmpNum].getHeight());
					dstRectf = new RectF(item.left + (detal/2), item.bottom - underGrowStateBmps[growedBmpNum].getHeight(),  item.right - (detal/2), item.bottom);
					canvas.drawBitmap(underGrowStateBmps[growedBmpNum], srcRect, dstRectf, null);
					
				}else if (itemsGrowStatus[i] == STATUS_GROWED_BUT_NOT_CHANG) {
					
					Bitmap growedBmp = null;
					// Even counts show frame 4 stretched 12·heightRate below the plot bottom, and
					// odd counts show frame 3 resting on it, giving a two-frame pulse.
					if (growedBmpNum%2 == 0) {
						growedBmp = underGrowStateBmps[4];
					}else{
						growedBmp = underGrowStateBmps[3];
					}
					
					float detal = (item.right - item.left) - growedBmp.getWidth();
					srcRect = new Rect(0, 0, growedBmp.getWidth(), growedBmp.getHeight());
					
					if (growedBmpNum%2 == 0) {
						dstRectf = new RectF(item.left + (detal/2), item.bottom - growedBmp.getHeight(),  item.right - (detal/2), item.bottom + (12 * heightRate));
					}else{
						dstRectf = new RectF(item.left + (detal/2), item.bottom - growedBmp.getHeight(),  item.right - (detal/2), item.bottom);
					}
					canvas.drawBitmap(growedBmp, srcRect, dstRectf, null);
				}
			}
		}
		//build spots, clouds and opponent name labels
		for (int i = 0; i < TOTAL_BUILDING_SIZE; i++) {
			// An empty slot shows the build spot inside its hit rectangle.
			if (!isBuildingsExist[i]) {
				srcRect = new Rect(0, 0, buildBmp.getWidth(), buildBmp.getHeight());
				canvas.drawBitmap(buildBmp, srcRect, buildingRectF[i], null);
			}
			else{
				
				// Clouds appear from level 8 at the fixed heights 810 and 960, shifted by cloudNum
				// in opposite directions.
				if (buildingLevels[i] >= 8) {
					matrix.reset();
					matrix.postTranslate((float)(cloudFirstLocationX[i] + cloudNum), 810);
					matrix.postScale(widthRate, heightRate);
					canvas.drawBitmap(cloudBmp, matrix, null);
					
					matrix.reset();
					matrix.postTranslate((float)(cloudSmallFirstLocationX[i] - cloudNum), 960);
					matrix.postScale(widthRate, heightRate);
					canvas.drawBitmap(cloudSmallBmp, matrix, null);
				}
			
				// The label is rotated 25 degrees counter-clockwise about its own origin before
				// being moved near the tower's horizontal centre, just below its current top, so
				// it pivots on its corner rather than around the view origin.
				if (showUserNameBmps[i] != null) {
					matrix.reset();
					matrix.postRotate(-25);
					matrix.postTranslate(buildingLocationXs[i] + (buildingBmps[i].getWidth()/2) - 30, buildingLocationYs[i] + 10);
					matrix.postScale(widthRate, heightRate);
					canvas.drawBitmap(showUserNameBmps[i], matrix, null);
				}
			}
		}
		
		// A closed area gets a full-view tint plus the locked bitmap; onTouchEvent sends its
		// touches to default handling instead of to the slots.
		if (area.getIsOpen() != 1) {
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
			
			matrix.reset();
			matrix.postTranslate(0, 303);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(lockedCityBmp, matrix, null);
		}
	}
	
	// Sets the portrait frame in screen pixels relative to the current base y: 142×142 at offset
	// (55,135) for even slots, and 118×120 at offset (47,114) for odd slots.
	private void initPortraitRectF(int i){
		
		switch (i % 2) {
		case 0:
			portraitRects[i] = new RectF((buildingLocationXs[i] + 55) * widthRate, (buildingLocationYs[i] + 135) * heightRate, (buildingLocationXs[i] + 197) * widthRate, (buildingLocationYs[i] + 277) * heightRate);
			break;
		case 1:
			portraitRects[i] = new RectF((buildingLocationXs[i] + 47) * widthRate, (buildingLocationYs[i] + 114) * heightRate, (buildingLocationXs[i] + 165) * widthRate, (buildingLocationYs[i] + 234) * heightRate);
			break;
		default:
			break;
		}
	}
	
	// Plot rectangles in screen pixels: plots 0–9 form the upper row and 10–19 the lower row, at
	// the same x positions.
	private void initItemsRectF(){
		itemsRectF = new RectF[ITEM_NUM];
		itemsRectF[0] = new RectF(42 * widthRate, 1464 * heightRate, 120 * widthRate, 1536 * heightRate);
		itemsRectF[1] = new RectF(153 * widthRate, 1464 * heightRate, 228 * widthRate, 1536 * heightRate);
		itemsRectF[2] = new RectF(260 * widthRate, 1440 * heightRate, 330 * widthRate, 1500 * heightRate);
		itemsRectF[3] = new RectF(354 * widthRate, 1440 * heightRate, 420 * widthRate, 1500 * heightRate);
		itemsRectF[4] = new RectF(460 * widthRate, 1464 * heightRate, 534 * widthRate, 1536 * heightRate);
		itemsRectF[5] = new RectF(567 * widthRate, 1464 * heightRate, 645 * widthRate, 1536 * heightRate);
		itemsRectF[6] = new RectF(660 * widthRate, 1440 * heightRate, 726 * widthRate, 1500 * heightRate);
		itemsRectF[7] = new RectF(753 * widthRate, 1440 * heightRate, 820 * widthRate, 1500 * heightRate);
		itemsRectF[8] = new RectF(846 * widthRate, 1464 * heightRate, 924 * widthRate, 1536 * heightRate);
		itemsRectF[9] = new RectF(954 * widthRate, 1464 * heightRate, 1030 * widthRate, 1536 * heightRate);
		itemsRectF[10] = new RectF(42 * widthRate, 1626 * heightRate, 120 * widthRate, 1704 * heightRate);
		itemsRectF[11] = new RectF(153 * widthRate, 1626 * heightRate, 228 * widthRate, 1704 * heightRate);
		itemsRectF[12] = new RectF(260 * widthRate, 1578 * heightRate, 330 * widthRate, 1644 * heightRate);
		itemsRectF[13] = new RectF(354 * widthRate, 1578 * heightRate, 420 * widthRate, 1644 * heightRate);
		itemsRectF[14] = new RectF(460 * widthRate, 1626 * heightRate, 534 * widthRate, 1704 * heightRate);
		itemsRectF[15] = new RectF(567 * widthRate, 1626 * heightRate, 645 * widthRate, 1704 * heightRate);
		itemsRectF[16] = new RectF(660 * widthRate, 1578 * heightRate, 726 * widthRate, 1644 * heightRate);
		itemsRectF[17] = new RectF(753 * widthRate, 1578 * heightRate, 820 * widthRate, 1644 * heightRate);
		itemsRectF[18] = new RectF(846 * widthRate, 1626 * heightRate, 924 * widthRate, 1704 * heightRate);
		itemsRectF[19] = new RectF(954 * widthRate, 1626 * heightRate, 1030 * widthRate, 1704 * heightRate);
		
	}
	
	// Places a tower in a slot and derives everything drawn for it from its game: name label,
	// level from coins clamped to 1–21, target heights, play state, delete area and portrait. If
	// the stored last level is positive and lower, drawing starts at the old height and a thread
	// raises it. The last level is then overwritten, so calling again with the same tower does not
	// animate.
	public void setTower(int index, Tower tower){
		
		showUserNameBmps[index] = null;
		portraitBmps[index] = null;
		
		this.towers[index] = tower;
		isBuildingsExist[index] = true;
		
		Game game = tower.getGame();
		showUserNameBmps[index] = getPeerUserNameBmp(game.getPeerUser().getDisplayname());
		
		double level = getTowerLevelsByCoins(game.getCoinEarned());
		
		if (level < 1) {
			level = 1.0f;
		}else if (level > 21) {
			level = 21.0f;
		}
		
		buildingLevels[index] = level;
		
		double lastLevel = tower.getLastLevel();
		
		// All six y values are zeroed first; any not set by the level branch below stay 0, and
		// onDraw does not read them because it draws the matching overlay only above level 7 or
		// 14.
		buildingLocationYs[index] = goldBuildingLocationYs[index] = silverBuildingLocationYs[index] = buildingEndLocationYs[index] = silverBuildingEndLocationYs[index] = goldBuildingEndLocationYs[index] = 0;
		String towerUpMessage = "";
		
		// Chooses the message passed to afterBuildingGrowed, and only for a tower that has been
		// seen before; the first matching case wins. Example: lastLevel 9.0 to level 9.5 fails the
		// level-7, level-8, below-9 and level-10 cases and gets up_to_level_12.
		if (lastLevel > 0) {
			
			if (level < 7) {
				towerUpMessage = context.getString(R.string.up_to_level_7);
				
			}else if (level >= 7 && lastLevel < 7) {
				towerUpMessage = context.getString(R.string.reach_level_7);
			}else if (level >= 8 && lastLevel < 8) {
				towerUpMessage = context.getString(R.string.reach_level_8);
			}else if (level < 9) {
				towerUpMessage = context.getString(R.string.up_to_level_9);
			}else if (level >= 10 && lastLevel < 10) {
				towerUpMessage = context.getString(R.string.reach_level_10);
			}else if (level < 12) {
				towerUpMessage = context.getString(R.string.up_to_level_12);
			}else if (level >= 12 && lastLevel < 12) {
				towerUpMessage = context.getString(R.string.reach_level_12);
			}else if (level < 14) {
				towerUpMessage = context.getString(R.string.up_to_level_14);
			}else {
				towerUpMessage = context.getString(R.string.level_14_to_21);
			}
		}
		
		if (level <= SILVER_BUILDING_LEVEL) {
			
			// The 0.5 is added before the int cast to round the result. With first 751 and step
			// 48.8, level 5.3 gives 751 − 48.8·4.3 ≈ 541.16, which becomes 541.
			buildingLocationYs[index] = buildingEndLocationYs[index] = (int)(firstBuildingLocationYs[index] - eachLevelHeight[index] * (level - 1) + 0.5);
			
			if (lastLevel > 0) {
				
				// Starting from the previous level's height makes the animation cover only the
				// gain.
				if (level > lastLevel) {
					buildingLocationYs[index] = (int)(firstBuildingLocationYs[index] - eachLevelHeight[index] * (lastLevel - 1) + 0.5);
				}
			}
			
		}else if (level > SILVER_BUILDING_LEVEL && level <= 14) {
			
			// The base is fully raised at step six, and the silver target is measured from level
			// minus 7.
			buildingLocationYs[index] = buildingEndLocationYs[index] = (int)(firstBuildingLocationYs[index] - eachLevelHeight[index] * BUILDING_LEVEL + 0.5);
			silverBuildingLocationYs[index] = silverBuildingEndLocationYs[index] = (int)(firstSilverBuildingLocationYs[index] - eachSilverLevelHeight[index] * (level - SILVER_BUILDING_LEVEL) + 0.5);
			
			if (lastLevel > 0) {
				
				if (level > lastLevel) {
					
					// A tower that was below 7 starts its silver from the empty overlay, while its
					// base jumps straight to full height without animating.
					if (lastLevel < 7) {
						lastLevel = 7;
					}
					
					silverBuildingLocationYs[index] = (int)(firstSilverBuildingLocationYs[index] - eachSilverLevelHeight[index] * (lastLevel - 7) + 0.5);
				}
			}
			
		}else{
			
			// Base and silver are both at full height, and the gold target is measured from level
			// minus 14.
			buildingLocationYs[index] = buildingEndLocationYs[index] = (int)(firstBuildingLocationYs[index] - eachLevelHeight[index] * BUILDING_LEVEL + 0.5);
			silverBuildingLocationYs[index] = silverBuildingEndLocationYs[index] = (int)(firstSilverBuildingLocationYs[index] - eachSilverLevelHeight[index] * (SILVER_BUILDING_LEVEL) + 0.5);
			goldBuildingLocationYs[index] = goldBuildingEndLocationYs[index] = (int)(firstSilverBuildingLocationYs[index] - eachSilverLevelHeight[index] * (level - 14) + 0.5);
			
			if (lastLevel > 0) {
				
				if (level > lastLevel) {
					
					if (lastLevel < 14) {
						lastLevel = 14;
					}
					
					goldBuildingLocationYs[index] = (int)(firstSilverBuildingLocationYs[index] - eachSilverLevelHeight[index] * (lastLevel - 14) + 0.5);
				}
			}
			
		}
		
		// Stored so that the next call sees this level as lastLevel.
		tower.setLastLevel(level);
		
		// The play hit area follows the target height, 20 above it, which is where onDraw puts the
		// button once the animation ends.
		playRectFs[index].top = (buildingEndLocationYs[index] - 20) * heightRate;
		playRectFs[index].bottom = (buildingEndLocationYs[index] - 20  + playOffBmp.getHeight()) * heightRate;
		
		// The delete area runs from the current top, which may still be the pre-animation height,
		// down to the frame bottom, using the same offsets as the portrait.
		if (index % 2 == 0) {
			deleteRect[index] = new RectF((buildingLocationXs[index] + 42) * widthRate, buildingLocationYs[index] * heightRate, (buildingLocationXs[index] + 190) * widthRate, (firstBuildingLocationYs[index] + 277) * heightRate);
		}else{
			deleteRect[index] = new RectF((buildingLocationXs[index] + 34) * widthRate, buildingLocationYs[index] * heightRate, (buildingLocationXs[index] + 162) * widthRate, (firstBuildingLocationYs[index] + 234) * heightRate);
		}
		
		int operator = game.getOperate();
		
		if (game.getStatus() == 1) {
			
			if (operator == 1 || operator == 2) {
				
				isGamesCanPlay[index] = true;
			}
		}
		
		// Always true because the portrait was cleared above, so the portrait is looked up again
		// on every call.
		if (portraitBmps[index] == null) {
			
			
			User peerUser = tower.getGame().getPeerUser();
			
			String facebookId = peerUser.getThirdPartyId();
			
			String imgUrl = null;
			
			// A non-blank third-party id selects a URL built from it; otherwise the peer's stored
			// image URL is used.
			if (facebookId != null && facebookId.trim().length() > 0) {
				imgUrl = Util.getImgUrlByFacebookId(facebookId);
			}else{
				imgUrl = peerUser.getImgUrl();
			}
			
			refreshPortrait(index, imgUrl, peerUser.getId());
			initPortraitRectF(index);
			
		}
		
		// An animation runs only when a drawn y is still below its target, which setTower sets up
		// only when the level rose above a positive lastLevel.
		if (buildingLocationYs[index] > buildingEndLocationYs[index]
				|| silverBuildingLocationYs[index] > silverBuildingEndLocationYs[index]
				|| goldBuildingLocationYs[index] > goldBuildingEndLocationYs[index]) {
			
			upOrDownTower(index, towerUpMessage);
			
			if (operatorCity != null) {
				operatorCity.startBuildingGrowed();
			}
			
			GameSoundPlay.playSound(context, 13);
		}
		
	}
	
	// Raises the slot on a new thread in up to three phases: the base, then silver above level 7,
	// then gold above 14. Each phase moves one design pixel every 40 ms and repaints after every
	// step, so a 100-pixel rise takes about four seconds. It writes the arrays onDraw reads. When
	// all phases are done it reports afterBuildingGrowed with the message chosen in setTower.
	private void upOrDownTower(final int index, final String towerUpMessage){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while (buildingLocationYs[index] > buildingEndLocationYs[index]) {
					
					buildingLocationYs[index] --;
					
					// When the base reaches its target, the y is clamped and the play hit area
					// moves to the final height.
					if (buildingLocationYs[index] <= buildingEndLocationYs[index]) {
						
						buildingLocationYs[index] = buildingEndLocationYs[index];
						playRectFs[index].top = (buildingEndLocationYs[index] - 20) * heightRate;
						playRectFs[index].bottom = (buildingEndLocationYs[index] - 20  + playOffBmp.getHeight()) * heightRate;
					}
					
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					postInvalidate();
				}
				
				// The silver phase runs only after the base phase has finished, and clamps the y
				// if it overshoots.
				if (buildingLevels[index] > SILVER_BUILDING_LEVEL) {
					
					while (silverBuildingLocationYs[index] > silverBuildingEndLocationYs[index]) {

						silverBuildingLocationYs[index] --;
						
						if (silverBuildingLocationYs[index] < silverBuildingEndLocationYs[index]) {
							silverBuildingLocationYs[index] = silverBuildingEndLocationYs[index];
						}
						
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						postInvalidate();
					}
				}
				
				if (buildingLevels[index] > 14) {
					
					while (goldBuildingLocationYs[index] > goldBuildingEndLocationYs[index]) {

						goldBuildingLocationYs[index] --;
						
						if (goldBuildingLocationYs[index] < goldBuildingEndLocationYs[index]) {
							goldBuildingLocationYs[index] = goldBuildingEndLocationYs[index];
						}
						
						try {
							Thread.sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						postInvalidate();
					}
				}
				
				if (operatorCity != null) {	
					// x is the slot's x minus half the tower bitmap width, and y is the target
					// top, both in design units.
					operatorCity.afterBuildingGrowed(areaId, index, buildingLocationXs[index] - buildingBmps[index].getWidth()/2, buildingEndLocationYs[index], towerUpMessage);
				}
			}
		}).start();
	}
	
	// Builds the name label: names over 15 characters become the first 12 plus "...", so a
	// 20-character name shows as 15 characters. The text is centred on a copy of the notification
	// background, and the textPaint field is replaced by a new 20-pixel brown paint.
	private Bitmap getPeerUserNameBmp(String peerUserName){
		
		if (peerUserName.length() > 15) {
			peerUserName = peerUserName.substring(0, 12) + "...";
		}
		
		// A new bitmap is created on every call, and the background is drawn from a mutable copy
		// of notificationBmp.
		Bitmap bmp = Bitmap.createBitmap(notificationBmp.getWidth(), notificationBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		
		Bitmap bm = notificationBmp.copy(notificationBmp.getConfig(), true);
		
		canvas.drawBitmap(bm, 0, 0, null);
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(20f);
		textPaint.setColor(resources.getColor(R.color.brown));
		
		StaticLayout sl = new StaticLayout(peerUserName, textPaint, bmp.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		
		// Shifts down by half the spare height to centre the text vertically, and one pixel left.
		canvas.translate(-1, (bmp.getHeight() - sl.getHeight())/2);
		sl.draw(canvas);
		return bmp;
	}
	
	// Plots take priority over towers: an event inside an existing plot is handled and consumed by
	// the plot branch for down, move and up. Other touches go through isTapInBuilding, where
	// indices below TOTAL_BUILDING_SIZE mean a play button or empty build spot and higher ones a
	// delete area. Unmatched events return false.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (area.getIsOpen() != 1) {
			return super.onTouchEvent(event);
		}
		
		float x = event.getX();
		float y = event.getY();
		
		int tapBuildingIndex = isTapInBuilding(x, y);
		
		int tapItemIndex = isTapInItems(x, y);
		
		if (tapItemIndex > -1) {
			
			// Returning true on DOWN keeps the following move and up events coming to this view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startTime = System.currentTimeMillis();
				return true;
				
			}else if(event.getAction() == MotionEvent.ACTION_MOVE){
				
				if (operatorCity != null && isCanTapView) {
					
					long currentTime = System.currentTimeMillis();
					// A long press on a grown item opens the decoration window once per gesture,
					// because isCanTapView is cleared until the next up.
					if (currentTime - startTime > TAP_LONG_TIME) {
						
						RectFAndIndex rectFAndIndex = new RectFAndIndex();
						rectFAndIndex.areaId = areaId;
						rectFAndIndex.index = tapItemIndex;
						rectFAndIndex.rectF = itemsRectF[tapItemIndex];
						
						if (itemsGrowStatus[tapItemIndex] == STATUS_GROWED) {
							
							GameSoundPlay.playSound(context, 4);
							operatorCity.showUsingDecorationWindow(rectFAndIndex);
							isCanTapView = false;
						}
					}
				}
				
				return true;
				
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				
				// On release: a growing plot opens the dust dialog and a grown-but-unchanged plot
				// the reminder, while a grown plot acts only on a long press.
				isCanTapView = true;
				
				if (operatorCity != null) {
					
					RectFAndIndex rectFAndIndex = new RectFAndIndex();
					rectFAndIndex.areaId = areaId;
					rectFAndIndex.index = tapItemIndex;
					rectFAndIndex.rectF = itemsRectF[tapItemIndex];
					
					if (itemsGrowStatus[tapItemIndex] == STATUS_GROWING) {
						
						GameSoundPlay.playSound(context, 4);
						operatorCity.showDustDialog(rectFAndIndex);
						
					}else if (itemsGrowStatus[tapItemIndex] == STATUS_GROWED_BUT_NOT_CHANG) {
						
						GameSoundPlay.playSound(context, 4);
						operatorCity.reminderServerGrowed(rectFAndIndex);
					}
				}
				
				return true;
			}
			
		}else{
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// DOWN on a play button highlights it; DOWN on a build spot or delete area only
				// starts the timer, and both consume the gesture.
				tapBuildingIndex = isTapInBuilding(x, y);
				
				if (tapBuildingIndex > -1) {
					startTime = System.currentTimeMillis();
					
					if (tapBuildingIndex < TOTAL_BUILDING_SIZE) {
						if (isGamesCanPlay[tapBuildingIndex]) {
							playTapNum = tapBuildingIndex;
							invalidate();
						}
					}
					
					return true;
				}
				
				break;

			case MotionEvent.ACTION_UP:
				
				// On release: a play button or empty build spot opens that slot, and a delete area
				// opens its tower unless a long press already asked to delete it.
				tapBuildingIndex = isTapInBuilding(x, y);
				
				if (tapBuildingIndex > -1) {
					
					playTapNum = -1;
					if (tapBuildingIndex < TOTAL_BUILDING_SIZE) {
						if (isGamesCanPlay[tapBuildingIndex]) {
							
							GameSoundPlay.playSound(context, 4);
							invalidate();
							
							operatorBuilding(tapBuildingIndex);
							
						}else if (!isBuildingsExist[tapBuildingIndex]) {
							
							GameSoundPlay.playSound(context, 4);
							operatorBuilding(tapBuildingIndex);
						}
					}else{
						
						if (isCanTapView) {
							GameSoundPlay.playSound(context, 4);
							// Maps a delete-area index back to its slot; for example, 7 becomes
							// slot 2.
							tapBuildingIndex = tapBuildingIndex % TOTAL_BUILDING_SIZE;
							operatorBuilding(tapBuildingIndex);
						}
						
					}
					isCanTapView = true;
					return true;
				}else{
					isCanTapView = true;
				}
				
				break;

			case MotionEvent.ACTION_MOVE:
				
				// While moving: staying on a play button keeps it highlighted, holding on a delete
				// area past TAP_LONG_TIME asks to delete that tower, and leaving every area clears
				// the highlight.
				tapBuildingIndex = isTapInBuilding(x, y);
				
				if (tapBuildingIndex > -1) {
					
					if (tapBuildingIndex < TOTAL_BUILDING_SIZE) {

						if (isGamesCanPlay[tapBuildingIndex]) {
							playTapNum = tapBuildingIndex;
							invalidate();
						}
						
					}else{
						
						if (isCanTapView) {
							
							long currentTime = System.currentTimeMillis();
							if (currentTime - startTime > TAP_LONG_TIME) {
								
								tapBuildingIndex = tapBuildingIndex % TOTAL_BUILDING_SIZE;
								
								Tower tower = towers[tapBuildingIndex];
								
								if (tower != null) {
									
									Game game = tower.getGame();
									GameSoundPlay.playSound(context, 4);
									
									deleteId = tapBuildingIndex;
									
									// Only the dialog's second button starts the deletion, so
									// deleteId stays set until the user confirms.
									showIsDeleteDialog(game.getId());
									isCanTapView = false;
								}
								
							}
						}
					}
				}else{
					playTapNum = -1;
					invalidate();
				}
				
				break;
			case MotionEvent.ACTION_CANCEL:
				playTapNum = -1;
				invalidate();
				break;
			default:
				break;
			}
		}
		
		return false;
	}
	
	// Shows cancel as the first button and delete as the second; cancelling or dismissing does
	// nothing.
	private void showIsDeleteDialog(final int gameId){
		QuestopiaDialog dialog = new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			
			@Override
			public void clickButton1() {
				
			}

			@Override
			public void clickButton2() {
				deleteGame(gameId);
			}

			@Override
			public void dialogDissmiss() {
				
			}
		});
		
		dialog.showMessageDialog(true, null, false, context.getString(R.string.delete_game), false, 0,
				context.getString(R.string.cancel), context.getString(R.string.delete));
	}
	
	// The slot named by deleteId when the delete starts is kept for the callback. On
	// success, or on either listed error code, the slot is emptied. Any other error leaves it
	// unchanged.
	private void deleteGame(int gameId){
		final int slotId = deleteId;
		
		// The application object is fetched the first time it is needed and kept for later
		// deletes.
		if (application == null) {
			application = (QuestopiaApplication) context.getApplicationContext();
		}
		
		String token = application.getCurrentUser().getToken();
		DeleteGameTask deleteGameTask = new DeleteGameTask(context, token, "en_US", gameId, new AfterSendData() {
			
			@Override
			public void afterSend(Award award) {

				if (slotId >= 0) {
					resetBuildingAfterDelete(slotId);
					deleteId = -1;
				}
				
				// The award dialog is shown only when the award carries coins or a non-empty
				// decoration list.
				if (award != null) {
					
					if (award.getCoin() > 0 || (award.getDecorations() != null && !award.getDecorations().isEmpty())) {
						
						QuestopiaDialog dialog = new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
							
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
						dialog.showAwardDialog(award);
						
					}
					
				}
				
			}
			
			@Override
			public void sendError(String errorCode) {

				if (errorCode.equalsIgnoreCase("GB3105118") || errorCode.equalsIgnoreCase("GB3105113")) {
					if (slotId >= 0) {
						resetBuildingAfterDelete(slotId);
						deleteId = -1;
					}
				}
			}
		});
		GBExecutionPool.getExecutor().execute(deleteGameTask);
	}
	
	// Returns a slot to its empty state: base and overlay y go back to the level-1 positions the
	// constructor computes, flags and level are cleared, and the delete area is emptied. The tower
	// is flagged deleted, and when its game's status is 2 it is also removed from the
	// application-wide list. The parameter shadows the field of the same name.
	private void resetBuildingAfterDelete(int deleteId){

		silverBuildingLocationYs[deleteId] = lastBuildingLocationYs[deleteId] + buildingBmps[deleteId].getHeight() - bottomInVisibleHeight[deleteId];
		goldBuildingLocationYs[deleteId] = lastBuildingLocationYs[deleteId] + buildingBmps[deleteId].getHeight() - bottomInVisibleHeight[deleteId];
		
		if (deleteId % 2 == 0) {
			buildingLocationYs[deleteId] = lastBuildingLocationYs[deleteId] + buildingBmps[deleteId].getHeight() - 277 - bottomInVisibleHeight[deleteId];
		}else{
			buildingLocationYs[deleteId] = lastBuildingLocationYs[deleteId] + buildingBmps[deleteId].getHeight() - 234 - bottomInVisibleHeight[deleteId];
		}
		
		isBuildingsExist[deleteId] = false;
		buildingLevels[deleteId] = 0;
		isGamesCanPlay[deleteId] = false;
		
		// An empty RectF contains no point, so isTapInBuilding no longer matches this slot's
		// delete area.
		deleteRect[deleteId] = new RectF();
		
		Tower tower = towers[deleteId];
		
		tower.setIsDelete(1);
		
		//set the tower state to deleted, and delete it from the tower list
		
		if (tower.getGame().getStatus() == 2) {
			
			QuestopiaApplication app = (QuestopiaApplication)context.getApplicationContext();
			// This local list shadows the towers field only inside this block; the statement after
			// the block clears the field's slot.
			ArrayList<Tower> towers = app.getTowers();
			towers.remove(tower);
		}
		
		towers[deleteId] = null;
		
		invalidate();
		
	}
	
	// Checks slots in order and, within a slot, the play button before the empty build spot and
	// the delete area; the first hit wins. It returns the slot index, the slot plus
	// TOTAL_BUILDING_SIZE for a delete area (slot 3 gives 8), or TAP_IN_NONE.
	private int isTapInBuilding(float x, float y){
		
		for (int i = 0; i < TOTAL_BUILDING_SIZE; i++) {
			
			if (isGamesCanPlay[i]) {
				
				if (playRectFs[i].contains(x, y)) {
					return i;
				}
				
			}
			
			if (!isBuildingsExist[i]) {
				if (buildingRectF[i].contains(x, y)) {
					return i;
				}
				
			}
			
			if (deleteRect[i] != null) {
				if (deleteRect[i].contains(x, y)) {
					return i + TOTAL_BUILDING_SIZE;
				}
			}
		}

		return TAP_IN_NONE;
		
	}
	
	// Returns the first existing plot containing the point, or TAP_IN_NONE; empty plots never
	// match.
	private int isTapInItems(float x, float y){
		
		for (int i = 0; i < ITEM_NUM; i++) {
			
			if (isItemsExist[i]) {
				if (itemsRectF[i].contains(x, y)) {
					return i;
				}
			}

		}

		return TAP_IN_NONE;
	}
	
	// Looks up the portrait in the memory cache by URL, then on device storage by user id, and on
	// a cache miss also downloads it on the shared executor. A device copy is cached under the
	// URL. A downloaded bitmap is written to storage and the cache, then shown.
	private void refreshPortrait(final int index, final String imgUrl,final String userId ) {
		
		portraitBmps[index] = memoryCache.get(imgUrl);
		
		if (portraitBmps[index] != null) {
			
			postInvalidate();
			
		}else{
			
			portraitBmps[index] = Util.getBitmapFromDevice(userId);
			
			if (portraitBmps[index] != null) {
				
				memoryCache.put(imgUrl, portraitBmps[index]);
				postInvalidate();
				
			}
			
			final Tower tower = towers[index];
			GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					Bitmap bmp = Util.getBitmap(imgUrl);
					
					if (bmp != null) {
						
						Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PORTRAIT_PATH, bmp, userId);
						memoryCache.put(imgUrl, bmp);
						// The slot is updated only if it still holds the tower captured before the
						// download, so a tower placed since then keeps its own portrait.
						if (towers[index] == tower) {
							portraitBmps[index] = bmp;
						}
						postInvalidate();
					}
				}
			}));
		}
		
	}
	
	// Hands the host the slot's tower, which is null for an empty build spot.
	private void operatorBuilding(int buildingNum){
		
		Tower tower = towers[buildingNum];
		
		if (operatorCity != null) {
			operatorCity.operatorBuilding(tower, buildingNum);
		}
	}
	
	// Acts only for closed areas: dialog type 1 when the area needs more towers than the user has,
	// and type 2 otherwise.
	@Override
	public void onClick(View v) {
		
		if (area.getIsOpen() != 1) {
			
			GameSoundPlay.playSound(context, 4);
			
			if (area.getNeedTower() > towersNum) {

				if (operatorCity != null) {
					operatorCity.showOperatorCityDialogByType(1);
				}
				
			}else{
				
				if (operatorCity != null) {
					operatorCity.showOperatorCityDialogByType(2);
				}
			}
		}
	}
	
	// Record passed to the host: the area, the plot or slot index, and its hit rectangle in screen
	// pixels.
	public class RectFAndIndex {
		
		public int areaId;
		public int index;
		public RectF rectF;
	}
	
	public void setPlaceForItemsBmpShow(boolean isPlaceForItemsBmpShow){
		this.isPlaceForItemsBmpShow = isPlaceForItemsBmpShow;
	}
	
	public boolean isPlaceForItemsBmpShow(){
		return isPlaceForItemsBmpShow;
	}
	
	// Returns the free plots for TYPE_CAN_PLANT_ITEM, the empty build spots for TYPE_CAN_UP_TOWER,
	// and an empty list for any other type; areaId is left at 0 in these records.
	public ArrayList<RectFAndIndex> getCanPlantRectFAndIndexByType(int type){
		
		ArrayList<RectFAndIndex> rectFAndIndexs = new ArrayList<RectFAndIndex>();
		
		if (type == TYPE_CAN_PLANT_ITEM) {
			
			for (int i = 0; i < ITEM_NUM; i++) {
				if (!isItemsExist[i]) {
					RectFAndIndex rectFAndIndex = new RectFAndIndex();
					rectFAndIndex.index = i;
					rectFAndIndex.rectF = itemsRectF[i];
					rectFAndIndexs.add(rectFAndIndex);
				}
			}
			
			return rectFAndIndexs;
			
		}else if (type == TYPE_CAN_UP_TOWER) {
			
			for (int i = 0; i < TOTAL_BUILDING_SIZE; i++) {
				if (!isBuildingsExist[i]) {
					RectFAndIndex rectFAndIndex = new RectFAndIndex();
					rectFAndIndex.index = i;
					rectFAndIndex.rectF = buildingRectF[i];
					rectFAndIndexs.add(rectFAndIndex);
				}
			}
			
			return rectFAndIndexs;
		}
		
		return rectFAndIndexs;
	}
	
	// The item name is stored only when a plot is marked existing, so clearing a plot keeps its
	// old name until it is replaced; TYPE_GARDEN_IS_SHOW only records its flag.
	public void setIsExist(int type, int index, boolean isExist, int status, String itemName){
		
		if (type == TYPE_CAN_PLANT_ITEM) {
			isItemsExist[index] = isExist;
			itemsGrowStatus[index] = status;
			
			if (isExist) {
				itemNames[index] = itemName;
			}
			
		}else if (type == TYPE_CAN_UP_TOWER) {
			isBuildingsExist[index] = isExist;
		}
		else if (type == TYPE_GARDEN_IS_SHOW) {
			isGardenExist[index] = isExist;
		}
		
	}
	
	public void setOperatorCity(OperatorCity operatorCity){
		this.operatorCity = operatorCity;
	}

	// Below 5 coins the level stays 1. With 5 coins the log term is exactly 1, plus 0.005,
	// formatted as "1.0"; with 50 coins it is ln 4 / ln 1.3 ≈ 5.284, plus 0.005 gives 5.289,
	// formatted as "5.3". If parsing the formatted text fails, level keeps its unrounded value.
	private double getTowerLevelsByCoins(int earedCoin) {
		double level = 1;
		
		// level = ln(coins * 3 / 50 + 1) / ln(1.3), rounded to one decimal
		
		if (earedCoin >= 5) {
			
			level = Math.log((earedCoin*3*1.0)/50.0+1.00)/Math.log(1.3) + 0.005;
			
			String levelStr = "1.0";
			
			try {
				
				DecimalFormat df = new DecimalFormat("#.0");
				levelStr = df.format(level);
				
				level = Double.valueOf(levelStr);
				
			}catch (Exception e) {
				
				try {
					level = Double.parseDouble(levelStr);
				}catch (Exception e1) {
					
				}
			}
			
		}
		
		return level;
	}
	
	// Returns the first empty slot in an open area, or -1 when the area is closed or every slot
	// holds a tower.
	public int getFirstCanBuildTowerIndex(){
		
		if (area.getIsOpen() == 1) {
			
			int size = isBuildingsExist.length;
			for (int i = 0; i < size; i++) {
				if (!isBuildingsExist[i]) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
}
