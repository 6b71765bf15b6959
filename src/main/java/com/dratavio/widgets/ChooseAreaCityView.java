/*
 * Shows a city tile drawn from a caller-supplied base bitmap at a fixed 0.9 scale, and overlays a
 * second bitmap near its lower left when the status is CITY_STATUS_OPEN_AND_FULL. Until
 * setStatusAndBitmaps supplies the bitmaps, nothing is drawn and default measuring applies.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("DrawAllocation")
public class ChooseAreaCityView extends View {
	public static final int CITY_STATUS_OPEN_NOT_FULL = 0;
	public static final int CITY_STATUS_OPEN_AND_FULL = 1;
	public static final int CITY_STATUS_NOT_OPEN = 2;

	/**
	 * One fixed scale is used for both drawing and measuring; this view does not read the screen
	 * rates.
	 */
	private float scaleFactor = 0.9f;
	private int cityStaus;
	private Bitmap[] bitmaps;
	private Matrix matrix = new Matrix();
	
	public ChooseAreaCityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChooseAreaCityView(Context context) {
		super(context);
	}

	/**
	 * set the status of city, includes the status of city and bitmaps that describe something about the status of city.
	 * @param cityStaus
	 * @param bitmaps
	 */
	public void setStatusAndBitmaps(int cityStaus, Bitmap ...bitmaps) {
		this.cityStaus = cityStaus;
		// No redraw or layout is requested here; the new status and bitmaps are read on the next
		// onDraw and onMeasure.
		this.bitmaps = bitmaps;
	}
	
	public int getStatus() {
		return cityStaus;
	}

	/**
	 * draw the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		if (bitmaps != null) {
			matrix.reset();
			matrix.postScale(scaleFactor, scaleFactor);
			canvas.drawBitmap(bitmaps[0], matrix, null);
			
			// In this status bitmaps must hold a second element, which is bottom-aligned with the
			// base and shifted 20 units right before scaling, so a 200-high base with a 50-high
			// overlay turns the offset (20, 150) into (18, 135).
			if (cityStaus == CITY_STATUS_OPEN_AND_FULL) {
				matrix.reset();
				matrix.postTranslate(20, 
						bitmaps[0].getHeight()
								- bitmaps[1].getHeight());
				matrix.postScale(scaleFactor, scaleFactor);
				canvas.drawBitmap(bitmaps[1], matrix, null);
			}
		}
	}
	
    /**
     * Measure the view and its content to determine the measured width and the
     * measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (bitmaps != null && bitmaps[0] != null) {
			// Adding 0.5 before the int cast rounds to the nearest pixel, so a base 101 pixels
			// wide measures 91.
			int width = (int) (bitmaps[0].getWidth() * scaleFactor + 0.5);
			int height = (int) (bitmaps[0].getHeight() * scaleFactor + 0.5);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }

}
