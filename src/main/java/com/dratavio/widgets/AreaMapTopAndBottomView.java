/*
 * Draws the map screen's top and bottom bars from bitmaps placed at fixed design coordinates, each
 * scaled to the screen by width and height rates read from preferences, and turns touches into tap
 * types. The constructor loads every bitmap and precomputes hit rectangles in screen pixels.
 * onDraw repaints in layer order. onTouchEvent highlights a target on press and reports its tap
 * type to the OnViewClick listener on release. A release on the setting button starts
 * MenuAnimThread on the shared executor, which slides the menu between two Y positions and flips
 * isMenuShow when it arrives; while a slide runs, touches are left to the base View.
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
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint("DrawAllocation")
public class AreaMapTopAndBottomView extends View {

	private Bitmap topBar;
	private Bitmap frameBmp;
	private Bitmap portraitBmp;
	private Bitmap bottomBar;
	private Bitmap settingBmp;
	private Bitmap settingBmpNormal;
	private Bitmap settingBmpSelected;
	private Bitmap shareOffBmp;
	private Bitmap shareOnBmp;
	private Bitmap goldOffBmp;
	private Bitmap goldOnBmp;
	/**
	 * Digit images indexed by digit value, so digitBmps[7] is the image drawn for the character
	 * '7'.
	 */
	private Bitmap[] digitBmps;
	private Bitmap menuBmp;
	private Bitmap coverBmp;

	/**
	 * Decimal text of the last value passed to setCoins; while it is null no digits are drawn.
	 */
	private String coinsStr;

	private RectF wareHouseRectF;
	private RectF shareRectF;
	private RectF shareButtonRectF;
	private RectF settingRectF;
	private RectF goldRectF;
	private RectF settingButtonRectF;

	/**
	 * Tap type of the target currently pressed, or TAP_IN_NONE; onDraw uses it to pick pressed
	 * images and the menu highlight.
	 */
	private int buttonTapNum;

	public static final int TAP_TYPE_IN_WARE_HOURSE_RECT = 2;
	public static final int TAP_TYPE_IN_SHARE_RECT = 3;
	public static final int TAP_TYPE_IN_SETTING_RECT = 4;
	public static final int TAP_TYPE_GOLDEN = 5;
	public static final int TAP_TYPE_SHARE_BUTTON = 6;

	private static final int TAP_IN_NONE = -1;

	/**
	 * Menu state shared with MenuAnimThread: isMenuShow is flipped only by the worker when a slide
	 * reaches its end, isAnimStop is false while a slide runs, flag keeps the worker loop going,
	 * and menuLocationY is the menu's current Y in design units.
	 */
	private boolean isMenuShow;
	private int menuTop;
	private int menuBottom;
	private int menuLocationY;
	/**
	 * Per-pass slide step in design units; it grows by one each pass up to 10.
	 */
	private int speedVar;
	private boolean isAnimStop;
	private volatile boolean flag;

	private MenuAnimThread menuAnimThread;
	private Matrix matrix;
	private Context context;
	private OnViewClick onViewClick;

	private Resources resources;
	private QuestopiaPref questopiaPref;
	/**
	 * Ratios from design coordinates to screen pixels, read from preferences; every draw and hit
	 * rectangle multiplies by them.
	 */
	private float widthRate;
	private float heightRate;

	public AreaMapTopAndBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		resources = getResources();
		topBar = ((BitmapDrawable) resources.getDrawable(R.drawable.logo_top_cardboard_x0_y0)).getBitmap();
		frameBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.picture_frame_x651_y108)).getBitmap();
		portraitBmp = Util.base64ToBitmap(context);
		bottomBar = ((BitmapDrawable) resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
		settingBmpNormal = ((BitmapDrawable) resources.getDrawable(R.drawable.setings_button_on_x765_y1672)).getBitmap();

		settingBmpSelected = ((BitmapDrawable) resources.getDrawable(R.drawable.setings_button_off_x765_y1672)).getBitmap();
		// The off image shows while the menu is hidden; opening the menu switches to
		// settingBmpNormal.
		settingBmp = settingBmpSelected;

		shareOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.share_off)).getBitmap();
		shareOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.share_on)).getBitmap();
		goldOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_off_question)).getBitmap();
		goldOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_on_question)).getBitmap();

		digitBmps = new Bitmap[10];
		int drawableId = 0;
		for (int i = 0; i < digitBmps.length; i++) {
			// Looks up digit_0 through digit_9 by name, so each of the ten images must exist under
			// that name in the package's drawables.
			drawableId = resources.getIdentifier("digit_" + i, "drawable", "com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable) resources.getDrawable(drawableId)).getBitmap();
		}

		menuBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.menu_x776_y1355)).getBitmap();
		coverBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.selection)).getBitmap();

		//初始化各个按钮的区域
		settingButtonRectF = new RectF();
		// Hit rectangles are kept in screen pixels, the design position and bitmap size times the
		// rates, so they compare directly with MotionEvent coordinates; with widthRate 0.5 the
		// left edge 765 becomes 382.5.
		settingButtonRectF.left = 765 * widthRate;
		settingButtonRectF.right = (765 + settingBmp.getWidth()) * widthRate;
		settingButtonRectF.top = 1672 * heightRate;
		settingButtonRectF.bottom = (1672 + settingBmp.getHeight()) * heightRate;

		wareHouseRectF = new RectF();
		wareHouseRectF.left = 810.5f * widthRate;
		wareHouseRectF.right = (810.5f + coverBmp.getWidth()) * widthRate;
		wareHouseRectF.top = 1393.5f * heightRate;
		wareHouseRectF.bottom = (1393.5f + coverBmp.getHeight()) * heightRate;

		shareRectF = new RectF();
		shareRectF.left = 810.5f * widthRate;
		shareRectF.right = (810.5f + coverBmp.getWidth()) * widthRate;
		shareRectF.top = 1490.45f * heightRate;
		shareRectF.bottom = (1490.45f + coverBmp.getHeight()) * heightRate;

		settingRectF = new RectF();
		settingRectF.left = 810.5f * widthRate;
		settingRectF.right = (810.5f + coverBmp.getWidth()) * widthRate;
		settingRectF.top = 1594.45f * heightRate;
		settingRectF.bottom = (1594.45f + coverBmp.getHeight()) * heightRate;

		// The gold button and the top share button lie outside the menu, so their rectangles are
		// tested whether or not the menu is shown.
		goldRectF = new RectF(0, 1698 * heightRate, goldOffBmp.getWidth() * widthRate, (1698 + goldOffBmp.getHeight()) * heightRate);

		shareButtonRectF = new RectF(780 * widthRate, 24 * heightRate, (780 + shareOffBmp.getWidth()) * widthRate, (24 + shareOffBmp.getHeight()) * heightRate);
		//------------------------------------------------------------------------------------------------

		menuTop = 1355;
		// Design Y of the menu when fully open (menuTop) and fully hidden (menuBottom); the view
		// starts with the menu hidden.
		menuBottom = 1660;
		menuLocationY = menuBottom;

		buttonTapNum = TAP_IN_NONE;

		isMenuShow = false;
		isAnimStop = true;

		matrix = new Matrix();
	}
	
	/**
	 * Reloads the portrait bitmap and schedules a redraw so onDraw picks it up.
	 */
	public void resetView() {
		portraitBmp = Util.base64ToBitmap(context);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Turns on bitmap filtering and anti-aliasing for the scaled and rotated drawing below.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		if (portraitBmp != null) {
			// Each placement builds the matrix in design units (rotate, shrink, move) and applies
			// the screen scale last so the translation is scaled too; the portrait is drawn before
			// its frame so the frame lies on top.
			matrix.reset();
			matrix.postRotate(-5);
			matrix.postScale(0.9f, 0.9f);
			matrix.postTranslate(710, 185);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(portraitBmp, matrix, null);
		}

		matrix.reset();
		matrix.postRotate(-5);
		matrix.postTranslate(641, 115);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(frameBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topBar, matrix, null);

		// 分享按钮标志
		matrix.reset();
		matrix.postTranslate(780, 24);
		matrix.postScale(widthRate, heightRate);

		if (buttonTapNum == TAP_TYPE_SHARE_BUTTON) {
			canvas.drawBitmap(shareOnBmp, matrix, null);
		} else {
			canvas.drawBitmap(shareOffBmp, matrix, null);
		}

		// menu image
		matrix.reset();
		// The menu is drawn before the bottom bar, so the bar paints over any part of the menu
		// below its top edge; lowering menuLocationY reveals more of it.
		matrix.postTranslate(776, menuLocationY);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(menuBmp, matrix, null);

		// The highlight image is drawn over the pressed menu item only while the menu is fully
		// shown.
		if (isMenuShow) {
			if (buttonTapNum == TAP_TYPE_IN_WARE_HOURSE_RECT) {
				matrix.reset();
				matrix.postTranslate(810.5f, 1393.5f);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(coverBmp, matrix, null);
			} else if (buttonTapNum == TAP_TYPE_IN_SHARE_RECT) {
				matrix.reset();
				matrix.postTranslate(810.5f, 1490.45f);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(coverBmp, matrix, null);
			} else if (buttonTapNum == TAP_TYPE_IN_SETTING_RECT) {
				matrix.reset();
				matrix.postTranslate(810.5f, 1594.45f);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(coverBmp, matrix, null);
			}
		}

		matrix.reset();
		matrix.postTranslate(0, 1689);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomBar, matrix, null);

		matrix.reset();
		matrix.postTranslate(765, 1672);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(settingBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(0, 1698);
		matrix.postScale(widthRate, heightRate);

		if (buttonTapNum == TAP_TYPE_GOLDEN) {
			canvas.drawBitmap(goldOnBmp, matrix, null);
		} else {
			canvas.drawBitmap(goldOffBmp, matrix, null);

			// Digits are skipped while the gold button is pressed. Each character at index i sits
			// 40 design units right of the previous one, starting at 30: coins 305 put 3 at x 30,
			// 0 at 70 and 5 at 110.
			if (coinsStr != null) {
				int coinLength = coinsStr.length();
				int num = 0;
				for (int i = coinLength - 1; i >= 0; i--) {
					matrix.reset();
					matrix.postTranslate(30 + i * 40, 1719);
					matrix.postScale(widthRate, heightRate);
					num = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
					canvas.drawBitmap(digitBmps[num], matrix, null);
				}
			}
		}
	}

	public void setCoins(int coins) {
		coinsStr = String.valueOf(coins);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a slide runs, every touch goes to the base View, so neither the buttons nor the
		// menu react.
		if (!isAnimStop) {
			return super.onTouchEvent(event);
		}

		float eventX = event.getX();
		float eventY = event.getY();

		if (isTapSettingButton(eventX, eventY)) {

			// Every action on the setting button is consumed so that the release arrives here, but
			// only the release starts a slide; the button image switches at once, before the slide
			// ends.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				GameSoundPlay.playSound(context, 5);
				// show or hide menu
				if (isMenuShow) {
					settingBmp = settingBmpSelected;
				} else {
					settingBmp = settingBmpNormal;
				}

				flag = true;
				isAnimStop = false;
				menuAnimThread = new MenuAnimThread();
				GBExecutionPool.getExecutor().execute(menuAnimThread);
				break;
			}

			invalidate();
			return true;
		} else {
			int tapType = tapButtonType(eventX, eventY);
			// A touch that has moved off every target clears the pressed highlight and is handed
			// to the base View.
			if (tapType == TAP_IN_NONE && buttonTapNum > TAP_IN_NONE) {
				buttonTapNum = TAP_IN_NONE;
				invalidate();
				return super.onTouchEvent(event);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Consuming the press lets this view receive the move and release events that
				// follow.
				if (tapType > TAP_IN_NONE) {
					// touch down effect
					buttonTapNum = tapType;
					invalidate();
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// The reported type is the target where the finger lifts, which can differ from
				// the one pressed; with no listener set, the tap is consumed without a callback.
				buttonTapNum = TAP_IN_NONE;
				invalidate();
				if (tapType > TAP_IN_NONE) {
					if (onViewClick != null) {
						GameSoundPlay.playSound(context, 4);
						onViewClick.onViewClick(tapType);
					}
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (tapType > TAP_IN_NONE) {
					return true;
				}
				break;
			}
			return super.onTouchEvent(event);
		}
	}

	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}

	/**
	 * This does nothing when the menu is hidden or a slide is running. Otherwise it starts the same closing slide as a
	 * tap on the setting button.
	 */
	public void closeSettingButton() {
		if (isMenuShow && isAnimStop) {
			GameSoundPlay.playSound(context, 5);
			settingBmp = settingBmpSelected;
			flag = true;
			isAnimStop = false;
			menuAnimThread = new MenuAnimThread();
			GBExecutionPool.getExecutor().execute(menuAnimThread);
		}
	}

	private boolean isTapSettingButton(float eventX, float eventY) {
		return settingButtonRectF.contains(eventX, eventY);
	}

	/**
	 * Menu items are tested first and only while isMenuShow is true; the first matching rectangle
	 * wins.
	 */
	private int tapButtonType(float eventX, float eventY) {
		if (isMenuShow && wareHouseRectF.contains(eventX, eventY)) {
			return TAP_TYPE_IN_WARE_HOURSE_RECT;
		} else if (isMenuShow && shareRectF.contains(eventX, eventY)) {
			return TAP_TYPE_IN_SHARE_RECT;
		} else if (isMenuShow && settingRectF.contains(eventX, eventY)) {
			return TAP_TYPE_IN_SETTING_RECT;
		} else if (goldRectF.contains(eventX, eventY)) {
			return TAP_TYPE_GOLDEN;
		} else if (shareButtonRectF.contains(eventX, eventY)) {
			return TAP_TYPE_SHARE_BUTTON;
		}
		return TAP_IN_NONE;
	}

	/**
	 * Moves menuLocationY by speedVar on each pass, about every 5 ms, toward menuBottom when the
	 * menu is shown and toward menuTop when it is hidden, posting a redraw on each pass.
	 */
	class MenuAnimThread extends Thread {
		@Override
		public void run() {
			while (flag) {
				if (isMenuShow) {
					menuLocationY = menuLocationY + speedVar;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// At or past the limit the menu is clamped there, isMenuShow flips, touches
					// reopen and the loop ends. speedVar is set to 1, but the increment below
					// still runs, so the next slide begins with a step of 2: closing from 1355
					// takes steps 2 through 10, then tens, and its last step overshoots to 1669
					// before being clamped to 1660.
					if (menuLocationY >= menuBottom) {
						menuLocationY = menuBottom;
						isAnimStop = true;
						isMenuShow = false;
						flag = false;
						speedVar = 1;
					}
					postInvalidate();
					if (speedVar < 10) {
						speedVar++;
					}
				} else {
					menuLocationY = menuLocationY - speedVar;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (menuLocationY <= menuTop) {
						menuLocationY = menuTop;
						isAnimStop = true;
						isMenuShow = true;
						flag = false;
						speedVar = 1;
					}
					postInvalidate();
					if (speedVar < 10) {
						speedVar++;
					}
				}
			}
		}
	}
		
	/**
	 * Ends a running slide's loop at its next check, without snapping the menu to either limit.
	 */
	public void destroyView() {
		flag = false;
		menuAnimThread = null;
	}
}
