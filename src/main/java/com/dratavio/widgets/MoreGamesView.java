/*
 * Draws a fixed screen of game and partner images laid out in design coordinates, scaling every
 * position and size by widthRate and heightRate read from preferences. The constructor loads all
 * bitmaps once and builds hit rectangles for seven tappable images with the same scaling, so
 * onDraw and tapButtonType agree on where each button sits. onTouchEvent stores the held button in
 * buttonTapNum and invalidates so the back button can show its pressed image. On release it
 * reports the button under the finger through OnViewClick. setTypeface must be called before the
 * first draw, because only it creates the paint for the caption text.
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

@SuppressLint("DrawAllocation")
public class MoreGamesView extends View {

	/**
	 * Button indices double as slots in buttonsRectF and as the value passed to OnViewClick;
	 * tapButtonType scans them from 0 to 6.
	 */
	public static final int	TAP_IN_BACK_BUTTON			= 0;
	public static final int	TAP_IN_ANIMOVE_BUTTON		= 1;
	public static final int TAP_IN_KIWI_BIRD_BUTTON		= 2;
	public static final int TAP_IN_SLICE_BUTTON			= 3;
	public static final int TAP_IN_TASKLABELS_BUTTON	= 4;
	public static final int TAP_IN_WCC_1_BUTTON			= 5;
	public static final int TAP_IN_WCC_2_BUTTON			= 6;
	/**
	 * Marks that no button is held; tapButtonType returns the same -1 when a point misses every
	 * rectangle.
	 */
	private static final int TAP_IN_NONE				= -1;
	
	private Resources		resources;
	private TextPaint		textPaint;
	/**
	 * Rebuilt on every draw from the caption string.
	 */
	private StaticLayout	sl;
	
	/**
	 * Device-to-design scale factors; every design coordinate is multiplied by these before
	 * drawing or hit testing.
	 */
	private float			widthRate;
	private float			heightRate;
	private Bitmap			animoveBmp;
	private Bitmap			quirkBmp;
	private Bitmap			sliceBmp;
	private Bitmap			birdBmp;
	private Bitmap			tasklabelsBmp;
	private Bitmap			unchainedBmp;
	private Bitmap			wcc1Bmp;
	private Bitmap			wcc2Bmp;
	private Bitmap			ourPartnersBmp;
	private Bitmap			buttonBackGroundBmp;
	private Bitmap			buttonOffBmp;
	private Bitmap			topCardboardBmp;
	private Bitmap			bottomCardboardBmp;
	private Bitmap			backOffBmp;
	private Bitmap			backOnBmp;
	private RectF[]			buttonsRectF;
	private Matrix			matrix;
	private OnViewClick		onViewClick;

	/**
	 * Index of the button currently held down, or TAP_IN_NONE; onDraw uses it only to choose the
	 * back button image.
	 */
	private int				buttonTapNum;

	public MoreGamesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		animoveBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.animove)).getBitmap();
		quirkBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.quirk)).getBitmap();
		sliceBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.slice)).getBitmap();
		birdBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.kiwi_logo)).getBitmap();
		tasklabelsBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.tasklabels)).getBitmap();
		unchainedBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.unchaind)).getBitmap();
		wcc1Bmp = ((BitmapDrawable) resources.getDrawable(R.drawable.wcc1)).getBitmap();
		wcc2Bmp = ((BitmapDrawable) resources.getDrawable(R.drawable.wcc2)).getBitmap();
		ourPartnersBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.our_partners)).getBitmap();
		buttonBackGroundBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.button_background)).getBitmap();
		buttonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.button_off)).getBitmap();
		topCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.top_cardboard)).getBitmap();
		bottomCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
		backOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_off)).getBitmap();
		backOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_on)).getBitmap();
		
		// Each rectangle is the bitmap's design box, scaled: left = x * widthRate and right = (x +
		// bitmap width) * widthRate. With widthRate 0.5, the animove image drawn at x 285 gets a
		// left edge of 142.5. These offsets must match the postTranslate values in onDraw, or taps
		// will miss the drawn images.
		buttonsRectF = new RectF[7];
		buttonsRectF[TAP_IN_BACK_BUTTON] = new RectF(408 * widthRate, 1689 * heightRate, (408 + backOffBmp.getWidth()) * widthRate, (1689 + backOffBmp.getHeight()) * heightRate);
		buttonsRectF[TAP_IN_ANIMOVE_BUTTON] = new RectF(285 * widthRate, 570 * heightRate, (285 + animoveBmp.getWidth()) * widthRate, (570 + animoveBmp.getHeight()) * heightRate);
		buttonsRectF[TAP_IN_KIWI_BIRD_BUTTON] = new RectF(540 * widthRate, 580 * heightRate, (540 + birdBmp.getWidth()) * widthRate, (580 + birdBmp.getHeight()) * heightRate);
		buttonsRectF[TAP_IN_SLICE_BUTTON] = new RectF(792 * widthRate, 570 * heightRate, (792 + sliceBmp.getWidth()) * widthRate, (570 + sliceBmp.getHeight()) * heightRate);
		buttonsRectF[TAP_IN_TASKLABELS_BUTTON] = new RectF(290 * widthRate, 984 * heightRate, (290 + tasklabelsBmp.getWidth()) * widthRate, (984 + tasklabelsBmp.getHeight()) * heightRate);
		buttonsRectF[TAP_IN_WCC_1_BUTTON] = new RectF(297 * widthRate, 1404 * heightRate, (297 + wcc1Bmp.getWidth()) * widthRate, (1404 + wcc1Bmp.getHeight()) * heightRate);
		buttonsRectF[TAP_IN_WCC_2_BUTTON] = new RectF(552 * widthRate, 1404 * heightRate, (552 + wcc2Bmp.getWidth()) * widthRate, (1404 + wcc2Bmp.getHeight()) * heightRate);
		matrix = new Matrix();

		buttonTapNum = TAP_IN_NONE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Forces anti-aliasing and bitmap filtering for every draw on this canvas, so scaled
		// bitmaps are smoothed even though they are drawn with a null Paint.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		//draw top cardboard
		matrix.reset();
		matrix.postTranslate(0, 0);
		// postScale comes after postTranslate, so the offset is scaled too and design point (x, y)
		// lands at (x * widthRate, y * heightRate), matching buttonsRectF.
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCardboardBmp, matrix, null);
		
		// Drawing order sets the stacking: each later bitmap paints over the earlier ones.
		matrix.reset();
		matrix.postTranslate(0, 174);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(buttonBackGroundBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(33, 195);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(buttonOffBmp, matrix, null);
		
		// The quirk, unchained and ourPartners images have no hit rectangle, so touches on them
		// report nothing.
		matrix.reset();
		matrix.postTranslate(42, 471);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(quirkBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(285, 570);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(animoveBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(540, 580);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(birdBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(792, 570);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(sliceBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(45, 885);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(unchainedBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(290, 984);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(tasklabelsBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(300, 1323);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(ourPartnersBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(297, 1404);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(wcc1Bmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(552, 1404);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(wcc2Bmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(0, 1689);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);

		matrix.reset();
		// Drawn after the bottom cardboard at the same y, so the back button sits on top of it;
		// the pressed image shows only while buttonTapNum holds the back index.
		matrix.postTranslate(408, 1689);
		matrix.postScale(widthRate, heightRate);
		if(buttonTapNum != TAP_IN_BACK_BUTTON) canvas.drawBitmap(backOffBmp, matrix, null);
		else canvas.drawBitmap(backOnBmp, matrix, null);
		
		// Wraps the caption to the scaled width of buttonOffBmp, rounded to the nearest pixel by
		// adding 0.5 before the cast; textPaint is set only by setTypeface.
		sl = new StaticLayout(resources.getString(R.string.we_also_produce), textPaint, (int)(buttonOffBmp.getWidth() * widthRate + 0.5), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		// The translate comes last, so it moves only the caption and not the bitmaps already
		// drawn.
		canvas.translate(138 * widthRate, 245 * heightRate);
		sl.draw(canvas);
	}
	
	public void setTypeface(Typeface type)
	{
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		// Text size scales with widthRate only; for example, 70 * 0.5 gives 35 px.
		textPaint.setTextSize(70 * widthRate);
		textPaint.setTypeface(type);
		textPaint.setColor(resources.getColor(R.color.brown));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float evX = event.getX();
		final float evY = event.getY();
		
		// The hit test runs for every event type, including moves.
		final int tapType = tapButtonType(evX, evY);

		//long tap and move out this view
		if(tapType == TAP_IN_NONE && buttonTapNum > -1)
		{
			// The finger slid off every button while one was held, so the pressed state is dropped
			// and the back button image reverts.
			buttonTapNum = TAP_IN_NONE;
			invalidate();
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down outside all buttons leaves buttonTapNum unchanged.
			if(tapType > -1) {
				buttonTapNum = tapType;
				invalidate();
			}
			break;

		case MotionEvent.ACTION_UP:
			buttonTapNum = TAP_IN_NONE;
			invalidate();
			// Reports the button under the finger at release, not the one pressed at down, so
			// pressing one button and releasing over another fires the second.
			if(tapType > -1 && onViewClick != null) onViewClick.onViewClick(tapType);
			break;
		}
		// Consuming every event, including those outside buttons, keeps later move and up events
		// coming to this view.
		return true;
	}

	private int tapButtonType(float x, float y) {
		for(int i=0;i<7;i++)
		{
			// The lowest index wins if rectangles overlap; the null check tolerates unfilled
			// slots.
			if(buttonsRectF[i] != null && buttonsRectF[i].contains(x, y)) return i;
		}
		return -1;
	}
	
	public void setOnViewClick(OnViewClick onViewClick)
	{
		// With a null listener, a release only resets the pressed state.
		this.onViewClick = onViewClick;
	}
}
