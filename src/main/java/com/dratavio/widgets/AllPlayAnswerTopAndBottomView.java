/*
 * Draws a question screen from fixed design coordinates scaled by preference ratios: a top card
 * with the wrapped question text, and a bottom bar. The bar holds a gold button with a coin count
 * drawn from digit bitmaps, and one button that shows either next or submit. Setters store text,
 * coins and the submit flag, then invalidate. setTypeface builds the only text paint, so it must
 * run before question text can be drawn. Touches are hit-tested against two fixed rectangles and
 * show pressed images. On release, TAP_IN_GOLD_BUTTON, TAP_IN_NEXT_BUTTON or TAP_IN_SUB_BUTTON
 * goes to the listener, but only when the release lands on the button that was pressed.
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
import com.dratavio.questopia.utils.QuestopiaPref;

/**
 * onDraw creates a draw filter and a StaticLayout on each pass; the annotation silences the lint
 * warning about allocating during drawing.
 */
@SuppressLint("DrawAllocation")
public class AllPlayAnswerTopAndBottomView extends View {
    /** 點到金幣按鈕 */
    public static final int TAP_IN_GOLD_BUTTON = 0;
    /** 點到下一階段按鈕 */
    public static final int TAP_IN_NEXT_BUTTON = 1;
    /** 點到確定按鈕 */
    public static final int TAP_IN_SUB_BUTTON = 2;
    /** 沒有點到任何按鈕時 */
    private static final int TAP_IN_NONE = -1;
    /** 資源文件 */
    private Resources resources;
    /** 上半部的卡片紙 */
    private Bitmap topCardboardBmp;
    /** 下半部的卡片紙 */
    private Bitmap bottomCardboardBmp;
    /** 金幣的按鈕off圖 */
    private Bitmap goldOffBmp;
    /** 金幣的按鈕on圖 */
    private Bitmap goldOnBmp;
    /** 金幣的按鈕bmp */
    private Bitmap goldBmp;
    /** 下一階段的按鈕off圖 */
    private Bitmap nextOffBmp;
    /** 下一階段的按鈕on圖 */
    private Bitmap nextOnBmp;
    /** 下一階段的按鈕bmp */
    private Bitmap nextBmp;
    /** 確定的按鈕off圖 */
    private Bitmap subOffBmp;
    /** 確定的按鈕on圖 */
    private Bitmap subOnBmp;
    /** 確定的按鈕bmp */
    private Bitmap subBmp;
    /** 數字的bmp */
    private Bitmap[] digitBmps;
    /** 寬的顯示比例 */
    private float widthRate;
    /** 高的顯示比例 */
    private float heightRate;
    /** 矩陣 */
    private Matrix matrix;
    /** 金幣範圍 */
    private RectF goldRectF;
    /** 下一階段範圍 */
    private RectF nextRectF;
    /** 上一次點到的類型 */
    private int lastType;
    /** 按下時點到的類型 */
    private int downType = TAP_IN_NONE;
    /** 跟畫筆有關的靜態框 */
    private StaticLayout sl;
    /** 畫筆 */
    private TextPaint textPaint;
    /** 題目 */
    private String questionContent;
    /**
     * Decimal text of the coin count, drawn digit by digit; while it is null, no count is shown.
     */
    private String coinsStr;
    /** 是否可送出答案 */
    private boolean isCanSubmit;
    /**
     * Receives the gold, next or submit code; while null, taps only change the images.
     */
    private OnViewClick onViewClick;
    /** 是否顯示金幣數字 */
    private boolean isCoinNumShow;

    public AllPlayAnswerTopAndBottomView(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.resources = context.getResources();
	QuestopiaPref questopiaPref = new QuestopiaPref(context);
	// 寬和高的比例
	this.widthRate = questopiaPref.getFloat("widthRate");
	this.heightRate = questopiaPref.getFloat("heightRate");

	// 取得上半部的卡片紙顯示圖
	topCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.top_cardboard_question)).getBitmap();
	// 取得下半部的卡片紙顯示圖
	bottomCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.bottom_cardboard_collect_reward)).getBitmap();

	// 取得金幣的顯示圖
	goldBmp = goldOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_off_question)).getBitmap();
	goldOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_on_question)).getBitmap();

	// 取得下一階段的顯示圖
	nextBmp = nextOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.next_button_off)).getBitmap();
	nextOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.next_button_on)).getBitmap();

	// 取得確定的顯示圖
	subBmp = subOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.submit_button_off)).getBitmap();
	subOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.submit_button_on)).getBitmap();

	// Loads digit_0 through digit_9 by name from the package's drawables, so index i holds the
	// image for digit i.
	digitBmps = new Bitmap[10];
	for (int i = 0; i < 10; i++) {
	    int id = resources.getIdentifier("digit_" + i, "drawable", "com.dratavio.questopia");
	    digitBmps[i] = ((BitmapDrawable) resources.getDrawable(id)).getBitmap();
	}

	// 金幣的範圍
	goldRectF = new RectF(0f, 1698f * heightRate, goldBmp.getWidth() * widthRate, (goldBmp.getHeight() + 1698) * heightRate);
	// 下一階段的範圍
	nextRectF = new RectF(759f * widthRate, 1692f * heightRate, (nextBmp.getWidth() + 759) * widthRate, (nextBmp.getHeight() + 1692)
		* heightRate);

	matrix = new Matrix();

	// Starts by showing next; setCanSubmit switches the same slot and hit area to submit.
	isCanSubmit = false;

	isCoinNumShow = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	// 設定消除鋸齒
	canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

	// 純粹是把物件重製而不會再記憶體中創建新的物件
	matrix.reset();
	// 設定位移
	matrix.postTranslate(0f, 0f);
	// 設定縮放比例
	matrix.postScale(widthRate, heightRate);
	// 顯示上半部卡片紙
	canvas.drawBitmap(topCardboardBmp, matrix, null);

	matrix.reset();
	// 設定位移
	matrix.postTranslate(0f, 1671f);
	// 設定縮放比例
	matrix.postScale(widthRate, heightRate);
	// 顯示下半部卡片紙
	canvas.drawBitmap(bottomCardboardBmp, matrix, null);

	matrix.reset();
	// 設定位移
	matrix.postTranslate(0f, 1698f);
	// 設定縮放比例
	matrix.postScale(widthRate, heightRate);
	// 顯示金幣
	canvas.drawBitmap(goldBmp, matrix, null);

	// 顯示金幣數量
	if ((coinsStr != null) && isCoinNumShow) {
	    // Character i is placed at 30 + 40*i design units. For example, 125 draws 1 at 30, 2 at 70
	    // and 5 at 110, all at y 1719 before scaling. Each character must be a decimal digit,
	    // because it indexes digitBmps.
	    int numSize = coinsStr.length();
	    for (int i = numSize - 1; i >= 0; i--) {
		matrix.reset();
		// 設定位移
		matrix.postTranslate(30 + i * 40, 1719f);
		// 設定縮放比例
		matrix.postScale(widthRate, heightRate);
		int num = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
		// 顯示金幣數字
		canvas.drawBitmap(digitBmps[num], matrix, null);
	    }
	}

	// Next and submit share one position and one hit rectangle, nextRectF; isCanSubmit only picks
	// which image is drawn and which code a tap sends.
	matrix.reset();
	// 設定位移
	matrix.postTranslate(759f, 1692f);
	// 設定縮放比例
	matrix.postScale(widthRate, heightRate);
	// 顯示下一階段 or 確定
	if (isCanSubmit) {
	    canvas.drawBitmap(subBmp, matrix, null);
	} else {
	    canvas.drawBitmap(nextBmp, matrix, null);
	}

	// 顯示題目文字
	if (questionContent != null) {
	    // 設置內容狀態的StaticLayout 可以換行
	    final int W = (int) (1020f * widthRate + 0.5);
	    // The wrap width is 1020 design units rounded to pixels, and the translate centres the
	    // block vertically on y 380. textPaint comes from setTypeface.
	    sl = new StaticLayout(questionContent, textPaint, W, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
	    // 執行文字框的位移
	    canvas.translate(30f * widthRate, 380f * heightRate - sl.getHeight() / 2);
	    // 畫出內容的文字
	    sl.draw(canvas);
	}
    }

    /** 設定金幣數量 */
    public void setCoins(int coins) {
	coinsStr = String.valueOf(coins);
	invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// 取得點擊座標的x和y
	final float x = event.getX();
	final float y = event.getY();

	// 取得目前按鈕的分類
	int type = tapButtonType(x, y);
	// A touch outside both buttons is not consumed. If the previous event was on a button, all
	// three images go back to off and the coin count reappears.
	if (type == TAP_IN_NONE) {
	    // 如果上次點擊的類型不為沒點到任何按鈕
	    if (lastType != TAP_IN_NONE) {
		// 重新繪製圖形
		nextBmp = nextOffBmp;
		subBmp = subOffBmp;
		goldBmp = goldOffBmp;
		// 是否顯示金幣數字
		isCoinNumShow = true;
		invalidate();
	    }
	    // 記錄這次沒有點到任何按鈕
	    lastType = type;
	    // 沒點到按鈕時不處理此事件
	    return false;
	} else {
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
		// There is no break here: DOWN records where the gesture began, then falls through to MOVE
		// so the press shows at once.
		downType = type;
	    case MotionEvent.ACTION_MOVE:
		// Both next and submit switch to on, so whichever image is showing looks pressed. Pressing
		// gold hides the coin digits.
		if (type == TAP_IN_NEXT_BUTTON) {
		    // 將下一階段按鈕設定成on圖
		    nextBmp = nextOnBmp;
		    // 設定確定為on圖
		    subBmp = subOnBmp;
		    // 重新繪製圖形
		    invalidate();
		} else if (type == TAP_IN_GOLD_BUTTON) {
		    // 將金幣按鈕設定成on圖
		    goldBmp = goldOnBmp;
		    // 是否顯示金幣數字
		    isCoinNumShow = false;
		    invalidate();
		}
		break;

	    case MotionEvent.ACTION_UP:
		// All images return to off before the checks, so the release looks the same whether or not
		// a click fires.
		nextBmp = nextOffBmp;
		subBmp = subOffBmp;
		goldBmp = goldOffBmp;
		invalidate();
		// A click needs DOWN and UP on the same button; for example, pressing gold and releasing
		// on next fires nothing.
		if (type == TAP_IN_NEXT_BUTTON && downType == type) {
		    // 將下一階段設定成off圖
		    nextBmp = nextOffBmp;
		    // 設定確定為off圖
		    subBmp = subOffBmp;
		    // 重新繪製圖形
		    invalidate();
		    // 觸發點擊事件
		    if (onViewClick != null) {
			if (isCanSubmit) {
			    // 送出答案
			    onViewClick.onViewClick(TAP_IN_SUB_BUTTON);
			} else {
			    // 下一階段
			    onViewClick.onViewClick(TAP_IN_NEXT_BUTTON);
			}
		    }
		} else if (type == TAP_IN_GOLD_BUTTON && downType == type) {
		    // 將金幣按鈕設定成off圖
		    goldBmp = goldOffBmp;
		    // 重新繪製圖形
		    invalidate();
		    // 觸發金幣點擊事件
		    if (onViewClick != null)
			onViewClick.onViewClick(TAP_IN_GOLD_BUTTON);

		}
		// 是否顯示金幣數字
		isCoinNumShow = true;
		break;

	    // A cancelled gesture clears every pressed image and reports no click.
	    case MotionEvent.ACTION_CANCEL:
		nextBmp = nextOffBmp;
		subBmp = subOffBmp;
		goldBmp = goldOffBmp;
		isCoinNumShow = true;
		invalidate();
		break;
	    }
	    // 設定上一次點到的類型 點到什麼類型的按鈕
	    lastType = type;
	}
	return true;
    }

    /** 把點擊事件傳到外面 */
    public void setOnViewClick(OnViewClick OnViewClick) {
	this.onViewClick = OnViewClick;
    }

    /** 設定字體 */
    public void setTypeface(Typeface typeface) {
	// Each call replaces the paint. The text size is 50 design units scaled by widthRate, which
	// the constructor has already loaded.
	textPaint = new TextPaint();
	// 打開抗鋸齒,抗鋸齒會使繪製圖形速度變慢
	textPaint.setAntiAlias(true);
	// 設定字體大小
	textPaint.setTextSize(50f * widthRate);
	// 設定字體
	textPaint.setTypeface(typeface);
	// 設定畫筆的顏色
	textPaint.setColor(resources.getColor(R.color.brown));
    }

    /** 透過點擊的位置取得目前所點的按鈕分類 */
    private int tapButtonType(float x, float y) {
	// Both rectangles are fixed at construction from the off bitmaps' sizes; next is tested first,
	// so it wins where they overlap.
	if (nextRectF.contains(x, y)) {
	    // 點到下一階段按鈕
	    return TAP_IN_NEXT_BUTTON;
	} else if (goldRectF.contains(x, y)) {
	    // 點到金幣
	    return TAP_IN_GOLD_BUTTON;
	} else {
	    // 點到其他地方
	    return TAP_IN_NONE;
	}
    }

    /** 設定問題 */
    public void setText(String question) {
	this.questionContent = question;
	invalidate();
    }

    /** 設定是否可送出答案 */
    public void setCanSubmit(boolean isCanSubmit) {
	this.isCanSubmit = isCanSubmit;
	invalidate();
    }
}
