/*
 * Draws a message-box button with an optional blinking glow and an unread-count badge, plus an
 * all-play panel with a countdown and status text. Every item is placed in design coordinates
 * scaled by width and height ratios read from preferences. Setters store state and call
 * invalidate, and onDraw renders from those fields. setAllPlayStatus must run before
 * setCounterTime, because the countdown is only formatted once a status string exists, and it also
 * loads the panel bitmaps and the button hit area. Touches are hit-tested against two rectangles,
 * swap each button between off and on bitmaps, and on release report a button code to the
 * OnViewClick listener. A background thread toggles the glow every 500 ms while a tower is flagged
 * as in the warehouse.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Tower;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.ArrayList;

/**
 * onDraw creates a draw filter, a paint and layouts on each pass; the annotation silences the lint
 * warning about allocating during drawing.
 */
@SuppressLint("DrawAllocation")
public class AllPlayAndMessageButtonView extends View {
    /** 當沒有遊戲狀態時 遊戲狀態變數 */
    private static final int NO_GAME_STATUS = -1;
    /** 點到所有玩家按鈕 */
    public static final int TAP_IN_ALL_PLAY_BUTTON = 0;
    /** 點到留言版 */
    public static final int TAP_IN_MESSAGE_BUTTON = 1;
    /** 沒有點到任何按鈕時 */
    private static final int TAP_IN_NONE = -1;
    /** 資源文件 */
    private Resources resources;
    /** 字體 */
    private Typeface typeface;
    /** 所有玩家卡片紙的bmp */
    private Bitmap allPlayCarboardBmp;
    /** 模式按鈕的bmp */
    private Bitmap modeButtonBmp;
    /** 時間背景的bmp */
    private Bitmap timeBarBmp;
    /** 所有玩家的off按鈕bmp */
    private Bitmap allPlayButtonOffBmp;
    /** 所有玩家的on按鈕bmp */
    private Bitmap allPlayButtonOnBmp;
    /** 所有玩家按鈕bmp */
    private Bitmap allPlayButtonBmp;
    /** 留言本off圖 */
    private Bitmap messageOffBmp;
    /** 留言本on圖 */
    private Bitmap messageOnBmp;
    /** 留言本的bmp */
    private Bitmap messageBmp;
    /** 留言本光圈的bmp */
    private Bitmap messageBoxGlowBmp;
    /** 寬的顯示比例 */
    private float widthRate;
    /** 高的顯示比例 */
    private float heightRate;
    /** 數字的bmp */
    private Bitmap numBmp;
    /** 矩陣 */
    private Matrix matrix;
    /** 留言本範圍 */
    private RectF messageRectF;
    /** 所有玩家範圍 */
    private RectF allPlayButtonRectF;
    /** 上一次點到的類型 */
    private int lastType;
    /** 跟畫筆有關的靜態框 */
    private StaticLayout sl;
    /** 畫筆 */
    private TextPaint textPaint;
    /**
     * Countdown text in dd:hh:mm:ss form, built by setCounterTime; while it is null, onDraw skips
     * the countdown.
     */
    private String counterTimeStr;
    /**
     * Raw game status code, NO_GAME_STATUS (-1) after construction or reset; onDraw shows the
     * panel only when it is above 1, and getPlayStatusStr maps it to text.
     */
    private int allPlayGameStatus;
    /** 遊戲參加狀態 */
    private int allPlayGameUserStatus;
    /** 所有玩家狀態字串 */
    private String playStatusStr;
    /** 留言數量 */
    private int messageNum;
    /** 是否有塔在warehouse 若有則閃爍郵箱 */
    private volatile boolean isHadTowerInWareHouse;
    /** 是否閃爍郵箱 */
    private volatile boolean isBlinkMailBox;
    /** 目前負責閃爍郵箱的執行緒 */
    private volatile Thread blinkThread;
    /**
     * Receives TAP_IN_ALL_PLAY_BUTTON or TAP_IN_MESSAGE_BUTTON on release; while null, taps only
     * change the images.
     */
    private OnViewClick onViewClick;

    public AllPlayAndMessageButtonView(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.resources = context.getResources();
	QuestopiaPref questopiaPref = new QuestopiaPref(context);
	// 寬和高的比例
	this.widthRate = questopiaPref.getFloat("widthRate");
	this.heightRate = questopiaPref.getFloat("heightRate");

	// 取得留言本的off顯示圖(預設)
	messageBmp = messageOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.message_box_off)).getBitmap();
	// 取得留言本的on顯示圖
	messageOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.message_box_on)).getBitmap();
	// 留言本光圈
	messageBoxGlowBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.message_box_glow)).getBitmap();

	// 留言本的範圍
	messageRectF = new RectF(-10f * widthRate, 560f * heightRate, (messageBmp.getWidth() - 10) * widthRate,
		(messageBmp.getHeight() + 560) * heightRate);

	// One Matrix is reused by onDraw for every bitmap: each draw resets it, translates in design
	// units and then scales, so an offset (x, y) lands at (x*widthRate, y*heightRate).
	matrix = new Matrix();

	// Until setAllPlayStatus runs, the panel stays hidden and allPlayButtonRectF stays null, so
	// only the message box can be tapped.
	allPlayGameStatus = NO_GAME_STATUS;

	// Blinking starts only when setHadTowerInWareHouse first sees a warehouse tower.
	isHadTowerInWareHouse = false;
	isBlinkMailBox = false;
    }

    /** 設定是否有塔在warehouse */
    public void setHadTowerInWareHouse(ArrayList<Tower> arrayListTower) {
	// Looks for the first tower whose getIsWarehouse() is 1; a null or empty list counts as no
	// tower.
	boolean isHadTower = false;
	if (arrayListTower != null) {
	    // 取得warehouse狀態的塔
	    for (Tower tower : arrayListTower) {
		if (tower.getIsWarehouse() == 1) {
		    isHadTower = true;
		    break;
		}
	    }
	}
	// A thread starts only on the change from no tower to some tower, so repeated calls that still
	// find warehouse towers start no extra threads.
	if (isHadTower) {
	    // 有塔在warehouse
	    if (!isHadTowerInWareHouse) {
		// 相同則不進去
		isHadTowerInWareHouse = isHadTower;
		startBlinkMailBox();
	    }
	} else {
	    // 沒有塔在warehouse
	    synchronized (this) {
		// Both flags are cleared under the view's lock, which the blink thread also takes before
		// it toggles. The thread therefore cannot turn the glow back on after this point; it sees
		// the flag false and exits.
		isBlinkMailBox = false;
		isHadTowerInWareHouse = isHadTower;
	    }
	}

    }

    /** 開始閃爍郵箱 */
    private void startBlinkMailBox() {
	// The loop runs only while the flag is set and this thread is still the one stored in
	// blinkThread. A newer thread therefore replaces an older one, and the older one ends at its
	// next check.
	blinkThread = new Thread(new Runnable() {
	    @Override
	    public void run() {
		while (isHadTowerInWareHouse && blinkThread == Thread.currentThread()) {
		    try {
			// An interrupt only cuts the 500 ms wait short; the loop then rechecks its conditions
			// under the lock.
			Thread.sleep(500);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    synchronized (AllPlayAndMessageButtonView.this) {
			if (!isHadTowerInWareHouse || blinkThread != Thread.currentThread())
			    break;
			isBlinkMailBox = !isBlinkMailBox;
		    }
		    // postInvalidate is used instead of invalidate because this runs off the UI thread.
		    postInvalidate();
		}

	    }
	});
	blinkThread.start();
    }

    public void setTypeface(Typeface typeface) {
	this.typeface = typeface;
    }

    /** 設定counter時間 */
    public void setCounterTime(long counterTimeTemp) {
	// 遊戲狀態必須在設定後
	if (playStatusStr != null) {
	    // Negative remaining time is shown as zero.
	    if (counterTimeTemp < 0)
		counterTimeTemp = 0;
	    counterTimeStr = "";
	    // Milliseconds are floored to whole seconds and then split. For example, 93784000 ms is
	    // 93784 s: second 4, minute 1563 % 60 = 3, hour 26 % 24 = 2, day 1, shown as 01:02:03:04.
	    // The day count does not wrap, so 100 days or more gives three digits.
	    long temp = counterTimeTemp / 1000;
	    int second = (int) (temp % 60);
	    int minute = (int) ((temp / 60) % 60);
	    int hour = (int) ((temp / 60 / 60) % 24);
	    int day = (int) (temp / 60 / 60 / 24);
	    String secondStr = second < 10 ? "0" + second : String.valueOf(second);
	    String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
	    String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
	    String dayStr = day < 10 ? "0" + day : String.valueOf(day);

	    counterTimeStr += dayStr + ":";
	    counterTimeStr += hourStr + ":";
	    counterTimeStr += minuteStr + ":";
	    counterTimeStr += secondStr;

	    invalidate();
	}
    }

    /** 重設遊戲狀態 */
    public void resetAllPlayGameStatus() {
	// Only the code is cleared; playStatusStr and the bitmaps stay. onDraw still hides the panel
	// because -1 is not above 1, and setCounterTime keeps formatting because playStatusStr is
	// still set.
	allPlayGameStatus = NO_GAME_STATUS;
	invalidate();
    }

    /** 設定遊戲狀態 */
    public void setAllPlayStatus(int allPlayGameStatus, int allPlayGameUserStatus) {
	this.allPlayGameStatus = allPlayGameStatus;
	this.allPlayGameUserStatus = allPlayGameUserStatus;
	// The string is derived from both codes, so both must be assigned before this call.
	playStatusStr = getPlayStatusStr();
	// 取得所有玩家的卡片紙顯示圖
	allPlayCarboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.all_play_cardboard)).getBitmap();
	// 取得所有玩家的按鈕
	allPlayButtonBmp = allPlayButtonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.all_play_button_off)).getBitmap();
	// The bitmaps are reloaded from resources on every call, and the button is reset to its off
	// image, so a pressed look does not survive a status update.
	allPlayButtonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.all_play_button_on)).getBitmap();

	// 取得所有玩家的模式按鈕
	modeButtonBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.mode_button)).getBitmap();

	// 取得所有玩家時間的背景
	timeBarBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.time_bar)).getBitmap();

	// 所有玩家按鈕的範圍
	allPlayButtonRectF = new RectF(252f * widthRate, 366f * heightRate, (allPlayButtonBmp.getWidth() + 252) * widthRate, (allPlayButtonBmp
		.getHeight() + 366) * heightRate);

	invalidate();
    }

    /** 取得遊戲狀態的字串 */
    private String getPlayStatusStr() {
	String playStatusStr = null;
	// Status 1 gives null. Status 2 gives the join text unless the user status is 2. Any other
	// status, including NO_GAME_STATUS, gives the match text only when the user status is 2, and
	// null otherwise. A null string hides the panel in onDraw.
	if (allPlayGameStatus == 1) {
	    // 此狀態不顯示文字
	} else if (allPlayGameStatus == 2) {
	    // 取得參加階段玩家的狀態
	    if (allPlayGameUserStatus != 2) {
		playStatusStr = resources.getString(R.string.join);
	    }
	} else {
	    // 配對中
	    if (allPlayGameUserStatus == 2) {
		playStatusStr = resources.getString(R.string.match);
	    }
	}
	return playStatusStr;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	// 設定消除鋸齒
	canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

	// 純粹是把物件重製而不會再記憶體中創建新的物件
	matrix.reset();
	// 設定位移
	matrix.postTranslate(-39f, 570f);
	// 設定縮放比例
	matrix.postScale(widthRate, heightRate);
	// 顯示留言本
	canvas.drawBitmap(messageBmp, matrix, null);

	// On ticks where the blink thread has set isBlinkMailBox, the glow is drawn over the message
	// box, slightly above and to the left of it.
	if (isBlinkMailBox) {
	    matrix.reset();
	    matrix.postTranslate(-41f, 556f);
	    matrix.postScale(widthRate, heightRate);
	    canvas.drawBitmap(messageBoxGlowBmp, matrix, null);
	}

	// 若有留言數字才顯示
	if ((messageNum > 0) && (numBmp != null)) {
	    // 顯示數字的x位置
	    float numX = (messageBmp.getWidth() - 59) * widthRate;
	    // 顯示數字的y位置
	    float numY = 550f * heightRate;
	    // 顯示數字
	    canvas.drawBitmap(numBmp, numX, numY, null);
	}

	// 若所有玩家有狀態才顯示
	if ((allPlayGameStatus > 1) && (playStatusStr != null)) {

	    // Reached only for a non-null status string with a code above 1. By getPlayStatusStr, that
	    // means status 2 with a user status other than 2, or a status of 3 or more with user
	    // status 2.
	    matrix.reset();
	    matrix.postTranslate(30f, 270f);
	    matrix.postScale(widthRate, heightRate);
	    canvas.drawBitmap(timeBarBmp, matrix, null);

	    matrix.reset();
	    matrix.postTranslate(0f, 348f);
	    matrix.postScale(widthRate, heightRate);
	    canvas.drawBitmap(allPlayCarboardBmp, matrix, null);

	    matrix.reset();
	    matrix.postTranslate(48f, 384f);
	    matrix.postScale(widthRate, heightRate);
	    canvas.drawBitmap(modeButtonBmp, matrix, null);

	    matrix.reset();
	    // The offset (252, 366) is the same one used for allPlayButtonRectF, so after scaling the
	    // drawn button and its hit area coincide.
	    matrix.postTranslate(252f, 366f);
	    matrix.postScale(widthRate, heightRate);
	    canvas.drawBitmap(allPlayButtonBmp, matrix, null);
	    // 設置包含基本繪圖訊息的對象
	    textPaint = new TextPaint();
	    // 打開抗鋸齒,抗鋸齒會使繪製圖形速度變慢
	    textPaint.setAntiAlias(true);
	    // 設定畫筆顏色
	    textPaint.setColor(resources.getColor(R.color.brown));
	    // 顯示秒數時間
	    if (counterTimeStr != null) {
		// 設定字體大小
		textPaint.setTextSize(45f * widthRate);
		// 設置內容狀態的StaticLayout 可以換行
		final int W = (int) (325f * widthRate + 0.5);
		// The width rounds to the nearest pixel; for example, widthRate 0.5 gives (int)(162.5 +
		// 0.5) = 163. The translate then centres the text block vertically on 305 design units.
		sl = new StaticLayout(counterTimeStr, textPaint, W, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		// 執行文字框的位移
		canvas.translate(50f * widthRate, 305f * heightRate - sl.getHeight() / 2);
		// 畫出內容的文字
		sl.draw(canvas);
	    }

	    // 顯示文字 避免還沒初始化的遊戲狀態帶入
	    // 若狀態字串為等待
	    if (playStatusStr.equals(resources.getString(R.string.waiting))) {
		// 設定字體
		textPaint.setTypeface(typeface);
		// 設定字體大小
		textPaint.setTextSize(35f * widthRate);

		// 設置內容狀態的StaticLayout 可以換行
		final int W = (int) (160f * widthRate + 0.5);
		// Canvas translations accumulate within this method, so when the countdown was drawn this
		// offset adds to the countdown's. Waiting text uses size 35 with a 145 offset; other text
		// uses size 50 with a 135 offset.
		sl = new StaticLayout(playStatusStr, textPaint, W, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		// 執行文字框的位移
		canvas.translate(0, 145f * heightRate);
	    } else {
		// 設定字體
		textPaint.setTypeface(typeface);
		// 設定字體大小
		textPaint.setTextSize(50f * widthRate);

		// 設置內容狀態的StaticLayout 可以換行
		final int W = (int) (160f * widthRate + 0.5);
		sl = new StaticLayout(playStatusStr, textPaint, W, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
		// 執行文字框的位移
		canvas.translate(0, 135f * heightRate);
	    }
	    // 畫出內容的文字
	    sl.draw(canvas);

	}
    }

    /** 留言數量 */
    public void setMessageNum(int messageNum) {
	// numBmp must hold the plain badge before getNewBitmap runs, because that method copies numBmp
	// as its background; afterwards the field holds the numbered copy. A count of zero or less
	// still builds a badge, but onDraw does not draw it.
	this.messageNum = messageNum;
	// 取得留言數字的顯示圖
	numBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.badge_label)).getBitmap();
	// 創建mutable的bmp 因為要在上面加數字
	numBmp = getNewBitmap(messageNum);
	invalidate();
    }

    /** 取得顯示數字的新圖片 傳入數字並顯示在圖片上 */
    private Bitmap getNewBitmap(int num) {
	// 創一個新的mutable圖片 mutable允許加入數字
	Bitmap newBitmap = Bitmap.createBitmap(numBmp.getWidth(), numBmp.getHeight(), Bitmap.Config.ARGB_8888);
	// 創畫布並把新圖放上去
	Canvas canvas = new Canvas(newBitmap);
	// 把舊圖畫在新圖上
	canvas.drawBitmap(numBmp, 0, 0, null);
	// 設置包含基本繪圖訊息的對象
	textPaint = new TextPaint();
	// 打開抗鋸齒,抗鋸齒會使繪製圖形速度變慢
	textPaint.setAntiAlias(true);
	// 設定字體大小
	textPaint.setTextSize(20f);
	// 設定畫筆的顏色
	textPaint.setColor(resources.getColor(R.color.brown));
	// 設置內容狀態的StaticLayout 可以換行
	StaticLayout sl = new StaticLayout(String.valueOf(num), textPaint, newBitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
	// 執行文字框的位移
	canvas.translate(-1f, (newBitmap.getHeight() - sl.getHeight()) / 2);
	// 畫出內容的文字
	sl.draw(canvas);

	// The result is a same-size ARGB_8888 copy of the badge. The number is centred across the full
	// width, shifted 1 px left, and centred vertically by integer halving of the spare height. Its
	// text size of 20 is not scaled by widthRate, and the textPaint field is replaced as a side
	// effect.
	return newBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// 取得點擊座標的x和y
	final float x = event.getX();
	final float y = event.getY();

	// 取得目前按鈕的分類
	int type = tapButtonType(x, y);
	// Returning false outside both buttons on ACTION_DOWN means the view gets no further events
	// for that gesture. When a later event leaves the buttons, both off images are restored once.
	if (type == TAP_IN_NONE) {
	    // 如果上次點擊的類型不為沒點到任何按鈕
	    if (lastType != TAP_IN_NONE) {
		// 重新繪製圖形
		allPlayButtonBmp = allPlayButtonOffBmp;
		messageBmp = messageOffBmp;
		invalidate();
	    }
	    // 記錄這次沒有點到任何按鈕
	    lastType = type;
	    // 沒點到按鈕時不處理此事件
	    return false;
	} else {
	    // DOWN and MOVE show the pressed image. UP restores the off image and reports whichever
	    // button is under the finger, whatever was pressed on DOWN.
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_MOVE:
		if (type == TAP_IN_ALL_PLAY_BUTTON) {
		    // 將所有玩家按鈕設定成on圖
		    allPlayButtonBmp = allPlayButtonOnBmp;
		    // 重新繪製圖形
		    invalidate();
		} else if (type == TAP_IN_MESSAGE_BUTTON) {
		    // 將留言本設定成on圖
		    messageBmp = messageOnBmp;
		    // 重新繪製圖形
		    invalidate();
		}
		break;

	    case MotionEvent.ACTION_UP:
		if (type == TAP_IN_ALL_PLAY_BUTTON) {
		    // 將所有玩家按鈕設定成off圖
		    allPlayButtonBmp = allPlayButtonOffBmp;
		    // 重新繪製圖形
		    invalidate();
		    // 觸發點擊事件
		    if (onViewClick != null)
			onViewClick.onViewClick(TAP_IN_ALL_PLAY_BUTTON);
		} else if (type == TAP_IN_MESSAGE_BUTTON) {
		    // 將留言本設定成off圖
		    messageBmp = messageOffBmp;
		    // 重新繪製圖形
		    invalidate();
		    // 觸發點擊事件
		    if (onViewClick != null)
			onViewClick.onViewClick(TAP_IN_MESSAGE_BUTTON);
		}
		break;
	    }
	    // 設定上一次點到的類型 點到什麼類型的按鈕
	    lastType = type;
	}
	return true;
    }

    /** 透過點擊的位置取得目前所點的按鈕分類 */
    private int tapButtonType(float x, float y) {
	// allPlayButtonRectF is null until setAllPlayStatus runs. It is tested first, so where the two
	// rectangles overlap the all-play button wins.
	if ((allPlayButtonRectF != null) && allPlayButtonRectF.contains(x, y)) {
	    // 點到所有玩家button
	    return TAP_IN_ALL_PLAY_BUTTON;
	} else if (messageRectF.contains(x, y)) {
	    // 點到留言本
	    return TAP_IN_MESSAGE_BUTTON;
	} else {
	    // 點到其他地方
	    return TAP_IN_NONE;
	}
    }

    /** 把點擊事件傳到外面 */
    public void setOnViewClick(OnViewClick OnViewClick) {
	this.onViewClick = OnViewClick;
    }

    /**
     * Clearing the flag makes the blink thread exit within one 500 ms tick.
     */
    public void destroyView() {
	isHadTowerInWareHouse = false;
    }
}
