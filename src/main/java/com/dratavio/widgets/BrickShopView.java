/*
 * Draws a full-screen brick shop from bitmaps laid out in a fixed design coordinate space, with
 * each position multiplied by the widthRate and heightRate read from QuestopiaPref so the layout
 * stretches to the screen. The constructor loads the bitmaps and precomputes the screen-space hit
 * rectangles. onDraw paints the cardboard, the gold coin counter, five purchase rows and a back
 * button, and draws whichever element buttonTapNum names as pressed. onTouchEvent maps touches
 * through tapButtonType, keeps buttonTapNum in step, and on release reports the code to the
 * OnViewClick listener. setTypeface and setCoinPackage must run before the first draw because
 * onDraw reads the paint and labels they create.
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
import com.dratavio.questopia.model.CoinPackage;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.ArrayList;

@SuppressLint("DrawAllocation")
public class BrickShopView extends View {
	// the coins that are bought in Store.
	public static final int PUCHASE_BRICK1 = 0;
	public static final int PUCHASE_BRICK2 = 1;
	public static final int PUCHASE_BRICK3 = 2;
	public static final int PUCHASE_BRICK4 = 3;
	public static final int PUCHASE_BRICK5 = 4;
	
	// the some constants that describe the tap-event.
	private static final int TAP_IN_NONE = -1;
	/**
	 * Tap codes 10 and 11 sit above the row codes 0 to 9 that tapButtonType can return, so
	 * onTouchEvent can separate them with a single comparison against TAP_IN_GOLD_BUTTON.
	 */
	public static final int TAP_IN_GOLD_BUTTON = 10;
	public static final int TAP_IN_BACK_BUTTON = 11;
	
	/**
	 * Factors from design units to screen pixels; every translation in onDraw and every hit
	 * rectangle is multiplied by them.
	 */
	private float widthRate;
	private float heightRate;
	
	// bitmap
	private Bitmap topCardboardBmp;
	private Bitmap bottomCardboardBmp;
	private Bitmap brickShopBmp;
	private Bitmap buyBricksBmp;
	private Bitmap[] brickTypes;
	
	// whether each of the five brick buttons can be tapped.
	private boolean[] isButtonsEnabled;
	private Bitmap goldOffBmp;
	private Bitmap goldOnBmp;
	private Bitmap backOffBmp;
	private Bitmap backOnBmp;	
	private Bitmap buttonBackGroundBmp;
	private Bitmap buttonOffBmp;
	private Bitmap buttonOnBmp;
	private Bitmap[] digitBmps;
	
	// rect for view click
	private RectF goldRectF;
	private RectF backRectF;
	private RectF[] buttonsRectF;
	
	private Matrix matrix;
	private StaticLayout sl;
	private String[] buttonsStr;
	private String coinsStr;
	private TextPaint textPaint;
	
	/**
	 * Code of the element shown pressed (0 to 9, TAP_IN_GOLD_BUTTON or TAP_IN_BACK_BUTTON), or
	 * TAP_IN_NONE; onDraw uses it to choose between the on and off bitmaps.
	 */
	private int buttonTapNum;
	
	public BrickShopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources resources = context.getResources();
		
		// get the screen width and height ratio.
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		
		topCardboardBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.top_cardboard)).getBitmap();
		bottomCardboardBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
		brickShopBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.brick_shop)).getBitmap();
		buyBricksBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.buy_gold_bricks)).getBitmap();
		
		// five bricks types.
		brickTypes = new Bitmap[5];
		brickTypes[0] = ((BitmapDrawable)resources.getDrawable(R.drawable.ship)).getBitmap();
		brickTypes[1] = ((BitmapDrawable)resources.getDrawable(R.drawable.truck)).getBitmap();
		brickTypes[2] = ((BitmapDrawable)resources.getDrawable(R.drawable.car)).getBitmap();
		brickTypes[3] = ((BitmapDrawable)resources.getDrawable(R.drawable.wheel)).getBitmap();
		brickTypes[4] = ((BitmapDrawable)resources.getDrawable(R.drawable.case_bricks)).getBitmap();
		
		// five buttons for user to buy bricks and get coins.
		isButtonsEnabled = new boolean[5];

		goldOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.gold_button_off)).getBitmap();
		goldOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.gold_button_on)).getBitmap();
		backOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.back_button_off)).getBitmap();
		backOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.back_button_on)).getBitmap();
		buttonBackGroundBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.button_background)).getBitmap();
		buttonOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.button_off)).getBitmap();
		buttonOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.button_on)).getBitmap();
		
		digitBmps = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			int bitmapResId = resources.getIdentifier("digit_" + i, "drawable",
					"com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable) resources.getDrawable(bitmapResId)).getBitmap();
		}
		
		// Hit rectangles use the same design offsets as onDraw, scaled by the rates; for example,
		// with widthRate 0.5 the gold button's left edge of 721 lands at 360.5 pixels.
		goldRectF = new RectF(721 * widthRate,
				81 * heightRate,
				(721 + goldOffBmp.getWidth()) * widthRate,
				(81 + goldOffBmp.getHeight()) * heightRate);
		backRectF = new RectF(411 * widthRate,
				1689 * heightRate,
				(411 + backOffBmp.getWidth()) * widthRate,
				(1689 + backOffBmp.getHeight()) * heightRate);
		
		// 0-4: the buy buttons, 5-9: the brick pictures beside them.
		buttonsRectF = new RectF[10];
		// Rows are 219 design units apart, so the top of row 2's buy button is 549 + 438 = 987
		// before scaling.
		for (int i = 0; i < 5; i++) {
			buttonsRectF[i] = new RectF(21 * widthRate,
					(549 + 219 * i) * heightRate,
					(21 + buttonOffBmp.getWidth()) * widthRate,
					(549 + 219 * i + buttonOffBmp.getHeight()) * heightRate);
			buttonsRectF[i + 5] = new RectF(801 * widthRate,
					(537 + 219 * i) * heightRate,
					(801 + brickTypes[i].getWidth()) * widthRate,
					(537 + 219 * i + brickTypes[i].getHeight()) * heightRate);
		}
		
		matrix = new Matrix();
		buttonTapNum = TAP_IN_NONE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Turns on anti-aliasing and bitmap filtering for the draws below, so that scaled bitmaps
		// are smoothed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		// draw the top cardboard.
		matrix.reset();
		matrix.postTranslate(0, 0);
		// Because postScale comes after postTranslate, the translation is scaled too, so offsets
		// can be written in design units; in the reverse order bitmaps would land at unscaled
		// positions.
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCardboardBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(721, 81);
		matrix.postScale(widthRate, heightRate);
		// While the gold button is pressed, its on bitmap is drawn and the coin digits are
		// skipped.
		if (buttonTapNum != TAP_IN_GOLD_BUTTON) {
			canvas.drawBitmap(goldOffBmp, matrix, null);
			if (coinsStr != null) {
				// draw the digits from right to left.
				int length = coinsStr.length();
				// Digits are placed from the right: the last character sits at x 1014 and each
				// earlier one 40 units further left, so "250" puts 0 at 1014, 5 at 974 and 2 at
				// 934.
				for (int i = length - 1; i >= 0; i--) {
					matrix.reset();
					matrix.postTranslate(1014 - 40 * (length - i - 1), 111);
					matrix.postScale(widthRate, heightRate);
					int num = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
					canvas.drawBitmap(digitBmps[num], matrix, null);
				}
			}
		} else {
			canvas.drawBitmap(goldOnBmp, matrix, null);
		}
		
		// draw the brick_shop words and buy_gold_bricks words.
		matrix.reset();
		matrix.postTranslate(42, 156);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(brickShopBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(45, 417);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(buyBricksBmp, matrix, null);
				
		// draw the five buttons.
		for (int i = 0; i < 5; i++) {	
			matrix.reset();
			// Row backgrounds step 218 units down from y 525 and are drawn first, so the button
			// and brick picture sit on top.
			matrix.postTranslate(0, 525 + 218 * i);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(buttonBackGroundBmp, matrix, null);
			
			matrix.reset();
			matrix.postTranslate(21, 549 + 219 * i);
			matrix.postScale(widthRate, heightRate);
			// Only indices 0 to 4 are compared here, so pressing a brick picture (code 5 to 9)
			// leaves its buy button drawn off.
			if (buttonTapNum != i) {
				canvas.drawBitmap(buttonOffBmp, matrix, null);
			} else {
				canvas.drawBitmap(buttonOnBmp, matrix, null);
			}

			matrix.reset();
			matrix.postTranslate(801, 537 + 219 * i);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(brickTypes[i], matrix, null);
		}
		
		// draw the bottom cardboard.
		matrix.reset();
		matrix.postTranslate(0, 1686);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(411, 1689);
		matrix.postScale(widthRate, heightRate);
		if (buttonTapNum != TAP_IN_BACK_BUTTON) {
			canvas.drawBitmap(backOffBmp, matrix, null);
		} else {
			canvas.drawBitmap(backOnBmp, matrix, null);
		}
		
		// draw text that is the name of button.
		for (int i = 0; i < 5; i++) {
			// Each label wraps to the width of its buy button, rounded to the nearest pixel, with
			// 0.8 line spacing.
			sl = new StaticLayout(buttonsStr[i], textPaint,
					(int) (buttonsRectF[i].width() + 0.5),
					Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.0f, false);
			// canvas.translate accumulates: the first label moves to x 99 and is centred
			// vertically on button 0, and each later label moves a further 220 design units down
			// from the one before; anything drawn after this loop would inherit that offset.
			if (i==0) {
				canvas.translate(99 * widthRate, buttonsRectF[i].centerY() - sl.getHeight() / 2);
			} else {
				canvas.translate(0, 220 * heightRate);
			}
			
			sl.draw(canvas);
		}
	}
	
	public void setCoins(int coins) {
		// Stored as a string so that onDraw can draw one digit bitmap per character.
		coinsStr = String.valueOf(coins);
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int tapType = tapButtonType(x, y);
		// If the touch point is over no enabled element while one is shown pressed, the highlight
		// is dropped, for example when a finger slides off during a move.
		if (tapType == TAP_IN_NONE && buttonTapNum > TAP_IN_NONE) {
			buttonTapNum= TAP_IN_NONE;
			invalidate();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press on an enabled element highlights it; presses elsewhere fall through, but the
			// method still returns true, so later events of the gesture keep arriving.
			if (tapType > TAP_IN_NONE) {
				buttonTapNum = tapType;
				invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Release always clears the highlight, then the listener is called for whatever
			// element lies under the release point, which need not be the one that was pressed.
			buttonTapNum = TAP_IN_NONE;
			invalidate();

			if (tapType > TAP_IN_NONE && onViewClick != null) {
				// Codes 0 to 9 are folded to the row index, so tapping the picture in row 3 (code
				// 8) reports 3, the same as its buy button; gold and back codes pass through
				// unchanged.
				if (tapType < TAP_IN_GOLD_BUTTON) {
					onViewClick.onViewClick(tapType % 5);
				} else {
					onViewClick.onViewClick(tapType);
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * enable or disable tapping on the button and picture of some brick.
	 */
	public void setButtonEnabled(int index, boolean isEnabled) {
		// index is a row from 0 to 4; a false flag, which is the initial value, makes both the buy
		// button and the picture of that row ignore touches, while their drawing is unchanged.
		isButtonsEnabled[index] = isEnabled;
	}
	
	/**
	 * Find the button under the touch point.
	 * @return the tap type, or TAP_IN_NONE if no button is hit
	 */
	private int tapButtonType(float x, float y) {
		// The back and gold rectangles are tested first and ignore the enabled flags; the ten row
		// rectangles follow in index order, and the first enabled one that contains the point
		// wins.
		if (backRectF.contains(x, y)) {
			return TAP_IN_BACK_BUTTON;
		} else if (goldRectF.contains(x, y)) {
			return TAP_IN_GOLD_BUTTON;
		}
		
		for (int i = 0; i < 10; i++) {
			if (isButtonsEnabled[i % 5] && buttonsRectF[i].contains(x, y)) {
				return i;
			}
		}
		return TAP_IN_NONE;
	}
	
	public void setTypeface(Typeface typeface) {
		Resources resources = getResources();
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		// Text size follows widthRate, so the labels scale with the layout: 50 design units become
		// 25 pixels at a rate of 0.5.
		textPaint.setTextSize(50 * widthRate);
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
	}

	// ============================= view click listener ==============================

	private OnViewClick onViewClick;
	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}
	
	public void setCoinPackage(ArrayList<CoinPackage> coinPackages) {
		buttonsStr = new String[5];
		// With a list, entries 0 to 4 give the coin counts for ship, truck, car, wheel and case in
		// that order, so the list needs at least five elements; with null, fixed defaults are
		// used.
		if (coinPackages != null) {
			buttonsStr[0] = getResources().getString(R.string.ship_gold_bricks, coinPackages.get(0).getCoins());
			buttonsStr[1] = getResources().getString(R.string.truck_gold_bricks, coinPackages.get(1).getCoins());
			buttonsStr[2] = getResources().getString(R.string.car_gold_bricks, coinPackages.get(2).getCoins());
			buttonsStr[3] = getResources().getString(R.string.wheel_gold_bricks, coinPackages.get(3).getCoins());
			buttonsStr[4] = getResources().getString(R.string.case_gold_bricks, coinPackages.get(4).getCoins());
		} else {
			buttonsStr[0] = getResources().getString(R.string.ship_gold_bricks, 3600);
			buttonsStr[1] = getResources().getString(R.string.truck_gold_bricks, 1000);
			buttonsStr[2] = getResources().getString(R.string.car_gold_bricks, 400);
			buttonsStr[3] = getResources().getString(R.string.wheel_gold_bricks, 150);
			buttonsStr[4] = getResources().getString(R.string.case_gold_bricks, 24);
		}
	}
}
