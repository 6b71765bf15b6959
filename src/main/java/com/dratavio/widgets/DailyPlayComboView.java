/*
 * Shows a five-day panel: five icons in a fixed layout, a weekday label under each, and a collect
 * button over today's icon that blinks until tapped. setDayArray picks today's slot, greys the
 * later icons, sets the tap area, builds the labels from the server time and starts a thread that
 * swaps the button image every 500 ms. onDraw renders that state. onTouchEvent turns a release on
 * the button into a sound, an end to blinking and a call to GetBricksComplete. All sizes are
 * design units times the QuestopiaPref ratios, reduced to 85%.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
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
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

import java.util.Calendar;

@SuppressLint("DrawAllocation")
public class DailyPlayComboView extends View {
	private Bitmap collectOffButtonBmp;	//collect按钮未闪烁的图片
	/**
	 * Volatile because the glow thread writes it while onDraw reads it on the UI thread.
	 */
	private volatile Bitmap collectButtonBmp;	//collect按钮的图片
	private Bitmap collectGlowButtonBmp;	//collect按钮发光的图片
	
	private float widthRate;
	private float heightRate;
	public static int[] CONTINUE_LOGIN_COINS = { 3, 6, 9, 21 };
	
	//表示今天天数的区块
	private RectF todayRectF;
	private boolean isTapTodayCollectButton;		//触控事件标识
	/**
	 * Loop condition of the glow thread; once a collect tap or setCollectButtonBlink clears it,
	 * the thread ends after its current 500 ms sleep.
	 */
	private volatile boolean isCollectButtonBlink;
	
	private Typeface typeface;
	private Typeface typefaceBold;
	private TextPaint textPaint;
	private StaticLayout staticLayout;
	
	private int brownColor;
	private int grayColor;
	private String titleStr;
	private Context context;
	
	/**
	 * One row per day slot holding left, top, right and bottom of the collect button, already
	 * multiplied by the rates.
	 */
	private float[][] dstRectFs;
	private Rect srcRect;
	private RectF dstRectF;
	
	private Bitmap[] goldBmps;
	/**
	 * Icon positions in design units; drawBitmap scales them, unlike dayStrDxy and dstRectFs,
	 * which hold scaled values.
	 */
	private float[][] goldBmpLocations;
	
	private float[][] dayStrDxy;
	private String[] arrays;
	private String[] dayArray;
	/**
	 * Stays -1 until setDayArray runs; while it is -1, onDraw skips the button.
	 */
	private int todayNum = -1;
	
	private Matrix matrix;
	private static final int TOTAL_DAYS = 5;

	private GetBricksComplete getBricksComplete;
	
	public DailyPlayComboView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(0x00000000);
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/Constantia.ttf");
		
		typefaceBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/Constantia_Bold.ttf");
		
		Resources resources = getResources();
		arrays = resources.getStringArray(R.array.day_array);
		
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		widthRate *= 0.85f;
		heightRate *= 0.85f;
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(typeface);
		
		brownColor = resources.getColor(R.color.brown);
		grayColor = Color.GRAY;
		
		goldBmps = new Bitmap[TOTAL_DAYS];
		goldBmps[0] = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_3))
				.getBitmap();
		goldBmps[1] = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_6))
				.getBitmap();
		goldBmps[2] = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_9))
				.getBitmap();
		goldBmps[3] = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_21))
				.getBitmap();
		goldBmps[4] = ((BitmapDrawable) resources.getDrawable(R.drawable.mystery_box))
				.getBitmap();

		collectOffButtonBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.collect)).getBitmap();
		collectButtonBmp = collectOffButtonBmp;
		collectGlowButtonBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.collect_glow)).getBitmap();
		
		// The source rect covers the whole released image and is reused for the glow image, so
		// both are drawn as if they had that size.
		srcRect = new Rect(0, 0, collectButtonBmp.getWidth(),
				collectButtonBmp.getHeight());

		dayStrDxy = new float[][] {
				{ 160 * widthRate, 80 * heightRate },
				{ 570 * widthRate, 80 * heightRate },
				{ 215 * widthRate, 440 * heightRate }, 
				{ 575 * widthRate, 415 * heightRate },
				{ 415 * widthRate, 810 * heightRate } };

		// The button is drawn at 70% of its bitmap size, in design units, before the rates apply.
		float collectButtonBmpW = collectButtonBmp.getWidth() * 0.7f;
		float collectButtonBmpH = collectButtonBmp.getHeight() * 0.7f;
		dstRectFs = new float[][] {
				{ 150 * widthRate, 315 * heightRate, 
					(150 + collectButtonBmpW) * widthRate,
					(315 + collectButtonBmpH) * heightRate },
				{ 570 * widthRate, 315 * heightRate,
					(570 + collectButtonBmpW)* widthRate,
					(315 + collectButtonBmpH) * heightRate },
				{ 150 * widthRate, 665 * heightRate, 
					(150 + collectButtonBmpW) * widthRate,
					(665 + collectButtonBmpH) * heightRate },
				{ 570 * widthRate, 665 * heightRate,
					(570 + collectButtonBmpW)* widthRate,
					(665 + collectButtonBmpH) * heightRate },
				{ 465 * widthRate, 925 * heightRate,
					(465 + collectButtonBmpW)* widthRate,
					(925 + collectButtonBmpH) * heightRate } };

		goldBmpLocations = new float[][]{
				{20, 120}, {410, 120},
				{20, 460}, {410, 460},
				{197, 820}};
		
		matrix = new Matrix();
		
		isTapTodayCollectButton = false;
		isCollectButtonBlink = false;
		
		titleStr = resources.getString(R.string.daily_play_combo);
	}
	
	public void setGetBricksComplete(GetBricksComplete getBricksComplete) {
		this.getBricksComplete = getBricksComplete;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

		//绘制标题
		textPaint.setTypeface(typefaceBold);
		textPaint.setColor(brownColor);
		textPaint.setTextSize(70 * widthRate);
		staticLayout = new StaticLayout(titleStr, textPaint, 
				(int) (790 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		staticLayout.draw(canvas);
		
		//绘制5个Icon
		for (int i = 0; i < TOTAL_DAYS; i++) {
			drawBitmap(goldBmps[i], goldBmpLocations[i][0], goldBmpLocations[i][1], canvas);
		}

		//绘制当前Icon上面的按钮
		if (todayNum != -1) {
			// Built from todayNum at the first draw after it is set, then reused; the glow thread
			// also uses it to limit its redraw area.
			if(dstRectF == null) {
				dstRectF = new RectF(dstRectFs[todayNum][0],
						dstRectFs[todayNum][1], dstRectFs[todayNum][2],
						dstRectFs[todayNum][3]);
			}
			canvas.drawBitmap(collectButtonBmp, srcRect,
					dstRectF, null);
		}

		//绘制5个Icon下面的星期信息
		if (dayArray != null) {
			for (int i = 0; i < TOTAL_DAYS; i++) {
				int colorBrown = brownColor;
				// Slots after today are grey; today and earlier slots are brown.
				if (i > todayNum) {
					colorBrown = grayColor;
				}
				drawDateStr(dayStrDxy[i][0], dayStrDxy[i][1], dayArray[i],
						canvas, colorBrown);
			}
		}
	}
	
	/**
	 * 绘制奖励按钮外发光的动画
	 */
	private void startGlowAnimation() {
		isCollectButtonBlink = true;
		// Alternates the glow and released images and redraws only the button area; before the
		// first draw dstRectF is null, so no redraw is posted.
		new Thread(new Runnable() {
			public void run() {
				int glow = QuestopiaConstants.BLINK_STATUS_NONE;
				while (isCollectButtonBlink) {
					if (glow == QuestopiaConstants.BLINK_STATUS_NONE) {
						collectButtonBmp = collectGlowButtonBmp;
						glow = QuestopiaConstants.BLINK_STATUS_GLOW;
					} else {
						collectButtonBmp = collectOffButtonBmp;
						glow = QuestopiaConstants.BLINK_STATUS_NONE;
					}
					if (null != dstRectF) {
						postInvalidate((int) (dstRectF.left + 0.5),
								(int) (dstRectF.top + 0.5), (int) (dstRectF.right + 0.5),
								(int) (dstRectF.bottom + 0.5));
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	private void drawBitmap(Bitmap bmp, float left, float top, Canvas canvas) {
		matrix.reset();
		matrix.postTranslate(left, top);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bmp, matrix, null);
	}
	
	/**
	 * Adds 145 and 411 to the slot's unscaled icon position without applying the rates; index 4
	 * gives (342, 1231).
	 */
	public PointF getGoldLocation(int index){
		return new PointF(goldBmpLocations[index][0] + 145, 
				goldBmpLocations[index][1] + 411);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Redraws and consumes the event only when the finger crosses into or out of today's
			// button; a press outside returns false, so the rest of that gesture is not delivered
			// here.
			if (isTapTodayCollectButton != isTapInTodayButton(x, y)) {
				isTapTodayCollectButton = isTapInTodayButton(x, y);
				invalidate();
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			// Only a release inside the button counts: it plays sound 4, stops the blinking, then
			// notifies the listener if one is set.
			isTapTodayCollectButton = isTapInTodayButton(x, y);
			if (isTapTodayCollectButton) {
				GameSoundPlay.playSound(context, 4);
				isCollectButtonBlink = false;
				if(getBricksComplete != null) {
					getBricksComplete.complete();
				}
				isTapTodayCollectButton = false;
				invalidate();
				return true;
			}
			return false;
		default:
			return false;
		}

	}

	private boolean isTapInTodayButton(float x, float y) {
		if (todayRectF != null) {
			return todayRectF.contains(x, y);
		}
		return false;
	}
	
	/**
	 * todayNum must be 0 to 4; any other value throws when dstRectFs is indexed.
	 */
	public void setDayArray(int todayNum, long serverTime) {
		this.todayNum = todayNum;
		
		//设置今天之后的金币为灰色
		for(int i = todayNum + 1; i < TOTAL_DAYS; i++) {
			// Replaces the later bitmaps in place, so their earlier images are not kept.
			goldBmps[i] = Util.createSepiaToningEffect(
					goldBmps[i], 2, 0.5, 0.5, 0.5);
		}
		
		//最近的日期按钮区块大小
		todayRectF = new RectF(dstRectFs[todayNum][0],
				dstRectFs[todayNum][1], dstRectFs[todayNum][2],
				dstRectFs[todayNum][3]);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(serverTime);
		// DAY_OF_WEEK runs 1 to 7, so weekDay is 0 to 6.
		int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		dayArray = new String[TOTAL_DAYS];
		int[] daysStrNum = null;
		// Today's slot takes day_array entry 7 and the next slot entry 8. Earlier slots take
		// weekDay minus their distance, written as weekDay + 7 - distance mod 7, and later slots
		// take weekDay plus distance. With todayNum 2 and weekDay 3 the indices are {1, 2, 7, 8,
		// 5}, so day_array needs at least 9 entries.
		switch (todayNum) {
		case 0:
			daysStrNum = new int[] { 7, 8, (weekDay + 2) % 7,
					(weekDay + 3) % 7, (weekDay + 4) % 7 };
			break;
		case 1:
			daysStrNum = new int[] { (weekDay + 6) % 7, 7, 8,
					(weekDay + 2) % 7, (weekDay + 3) % 7 };
			break;
		case 2:
			daysStrNum = new int[] { (weekDay + 5) % 7, (weekDay + 6) % 7, 7,
					8, (weekDay + 2) % 7 };
			break;
		case 3:
			daysStrNum = new int[] { (weekDay + 4) % 7, (weekDay + 5) % 7,
					(weekDay + 6) % 7, 7, 8 };
			break;
		case 4:
			daysStrNum = new int[] { (weekDay + 3) % 7, (weekDay + 4) % 7,
					(weekDay + 5) % 7, (weekDay + 6) % 7, 7 };
			break;
		}
		if (null != daysStrNum) {
			for (int i = 0; i < TOTAL_DAYS; i++) {
				dayArray[i] = arrays[daysStrNum[i]];
			}
		}

		invalidate();
		
		startGlowAnimation();
	}
	
	private void drawDateStr(float dx, float dy, String dayStr, Canvas canvas, int color) {
		textPaint.setColor(color);
		textPaint.setTextSize(40 * widthRate);
		staticLayout = new StaticLayout(dayStr, textPaint, 
				(int)(300 * widthRate + 0.5), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// Translating back leaves the canvas unchanged, so each label is placed from the origin
		// rather than from the previous label.
		canvas.translate(dx, dy);
		staticLayout.draw(canvas);
		canvas.translate(-dx, -dy);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the specs; the panel is 790 x 1098 design units at the reduced rates, rounded to
		// the nearest pixel.
		setMeasuredDimension((int) (790 * widthRate + 0.5),
				(int) (1098 * heightRate + 0.5));
	}

	public interface GetBricksComplete {
		void complete();
	}

	public void setCollectButtonBlink(boolean isCollectButtonBlink) {
		this.isCollectButtonBlink = isCollectButtonBlink;
	}
}
