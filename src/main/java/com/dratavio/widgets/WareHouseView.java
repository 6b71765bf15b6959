/*
 * Draws a warehouse header: a background bitmap, a back button, a gold button and the coin count
 * as digit bitmaps, all placed at fixed design coordinates and scaled by width and height rates
 * read from preferences. The constructor loads every bitmap and builds the button hit rectangles
 * in scaled pixels. onDraw and onTouchEvent share the current button bitmaps and the flag that
 * shows the coin digits. Pressing a button swaps in its "on" image, and holding the gold button
 * hides the digits. On release over a button, the listener receives that button's tap type.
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

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class WareHouseView extends View {

	private static final int TAP_TYPE_IN_NONE = -1;
	public static final int TAP_TYPE_IN_GOLD_BUTTON = 0;
	public static final int TAP_TYPE_IN_BACK_BUTTON = 1;

	private Bitmap wareHouseTopBmp, goldButtonOffBmp, goldButtonOnBmp , goldButtonBmp, backOffBmp, backOnBmp , backBmp;
	private RectF goldButtonRect, backButtonRect;
	private OnViewClick onViewClick;

	private Matrix matrix;
	private String coinsStr;
	private Bitmap[] digitBmps;

	private float widthRate, heightRate;
	private int screenWidth;

	private Resources resources;
	private boolean isCoinNumShow;

	public WareHouseView(Context context, AttributeSet attrs) {
		super(context, attrs);

		resources = context.getResources();

		final QuestopiaPref questopiaPref = new QuestopiaPref(context);

		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		// Falls back to 1080 when unset; onMeasure uses this value as the view's width.
		screenWidth = questopiaPref.getInt("screenWidth", 1080);

		wareHouseTopBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.warehouse_top_cardboard)).getBitmap();
		goldButtonOffBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.gold_button_off)).getBitmap();
		goldButtonBmp = goldButtonOffBmp;
		goldButtonOnBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.gold_button_on)).getBitmap();
		backOffBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.back_button_off)).getBitmap();
		backBmp = backOffBmp;
		backOnBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.back_button_on)).getBitmap();

		// Indexed by digit value, so digitBmps[7] holds the bitmap found by the resource name
		// digit_7.
		digitBmps = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			int drawableId = resources.getIdentifier("digit_" + i, "drawable",
					"com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable) resources.getDrawable(drawableId))
					.getBitmap();
		}

		matrix = new Matrix();

		// Uses the same design offsets as onDraw, scaled here once; with widthRate 0.5 the left
		// edge is 712 * 0.5 = 356 pixels, and the width comes from the off bitmap.
		goldButtonRect = new RectF(712 * widthRate, 77 * heightRate,
				(goldButtonBmp.getWidth() + 712) * widthRate,
				(goldButtonBmp.getHeight() + 77) * heightRate);

		backButtonRect = new RectF(11 * widthRate, 41 * heightRate,
				(backBmp.getWidth() + 11) * widthRate,
				(backBmp.getHeight() + 41) * heightRate);

		isCoinNumShow = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		matrix.reset();
		matrix.postTranslate(0, 0);
		// The scale is posted after the translate, so the design offset is scaled too: (712, 77)
		// at rates 0.5 lands at (356, 38.5).
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(wareHouseTopBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(11, 41);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(backBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(712, 77);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(goldButtonBmp, matrix, null);

		if (coinsStr != null && isCoinNumShow) {
			int length = coinsStr.length();
			// Digits are right-aligned, drawn from the last one leftwards
			for (int i = length - 1; i >= 0; i--) {
				matrix.reset();
				// For "125" (length 3), i=2 gives x 1014, i=1 gives 974 and i=0 gives 934, so the
				// last digit stays fixed and each earlier digit sits 40 design units further left.
				matrix.postTranslate(1014 - (length - i - 1) * 40, 111);
				matrix.postScale(widthRate, heightRate);

				int num = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
				canvas.drawBitmap(digitBmps[num], matrix, null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs; the height is the gold button's scaled bottom, rounded to the
		// nearest pixel.
		setMeasuredDimension(screenWidth, (int) (goldButtonRect.bottom + 0.5));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int tapType = isTapInRect(x, y);
			// TAP_TYPE_IN_NONE is -1, so this is true for either button.
			if (tapType > TAP_TYPE_IN_NONE) {
				if (tapType == TAP_TYPE_IN_GOLD_BUTTON) {
					goldButtonBmp = goldButtonOnBmp;
					isCoinNumShow = false;
				} else if (tapType == TAP_TYPE_IN_BACK_BUTTON) {
					backBmp = backOnBmp;
				}

				invalidate();
				return true;
			} else {
				// Sliding off both buttons restores the off images and the digits, and the event
				// is not consumed.
				goldButtonBmp = goldButtonOffBmp;
				backBmp = backOffBmp;
				isCoinNumShow = true;

				invalidate();
				return false;
			}

		case MotionEvent.ACTION_UP:
			// Pressed images are cleared before the hit test, so they reset whether or not the
			// finger lifts over a button.
			goldButtonBmp = goldButtonOffBmp;
			backBmp = backOffBmp;
			
			tapType = isTapInRect(x, y);
			isCoinNumShow = true;

			// A click fires only if the release point is inside a rectangle, whatever happened on
			// the way there.
			if (tapType > TAP_TYPE_IN_NONE) {
				if (onViewClick != null) {
					onViewClick.onViewClick(tapType);
				}
				invalidate();
				return true;
			} else {
				invalidate();
				return false;
			}
		}

		return false;
	}

	private int isTapInRect(float xPos, float yPos) {
		// The gold rectangle is tested first, so a point inside both rectangles counts as the gold
		// button.
		if (goldButtonRect.contains(xPos, yPos)) {
			return TAP_TYPE_IN_GOLD_BUTTON;
		} else if (backButtonRect.contains(xPos, yPos)) {
			return TAP_TYPE_IN_BACK_BUTTON;
		} else {
			return TAP_TYPE_IN_NONE;
		}
	}

	public void setCoins(int coins) {
		// Stored as a string so onDraw can walk its characters; invalidate schedules the redraw.
		coinsStr = String.valueOf(coins);
		invalidate();
	}

	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}
}
