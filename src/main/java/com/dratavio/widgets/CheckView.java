/*
 * Draws one of two caller-supplied bitmaps according to a checked flag, scaled by the screen rates
 * from QuestopiaPref, and sizes itself to the checked bitmap once setBitmaps has run.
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

import com.dratavio.questopia.utils.QuestopiaPref;

/*
 * A check box drawn from a checked and an unchecked bitmap.
 */
@SuppressLint("DrawAllocation")
public class CheckView extends View {
	private Bitmap checkBmp;
	private Bitmap noCheckBmp;
	private float widthRate;
	private float heightRate;
	private boolean isCheck;
	private Matrix matrix;

	public CheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		matrix.reset();
		if (isCheck) {
			matrix.postTranslate(0, 0);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(checkBmp, matrix, null);
		} else {
			// The unchecked bitmap is drawn 23 design units lower than the checked one.
			matrix.postTranslate(0, 23);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(noCheckBmp, matrix, null);
		}
	}
	
	/**
	 * set the two bitmaps: the checked one first, then the unchecked one.
	 */
	public void setBitmaps(Bitmap ...bitmaps) {
		
		// Needs at least two bitmaps; onDraw draws one of these fields, so this must be called
		// before the view is drawn.
		checkBmp = bitmaps[0];
		noCheckBmp = bitmaps[1];
		invalidate();			
	}
	
	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (checkBmp != null) {
			// Once a bitmap is set, the measure specs are ignored and the size is the checked
			// bitmap scaled and rounded, so a width of 60 at rate 1.5 gives 90.
			int width = (int) (checkBmp.getWidth() * widthRate + 0.5);
			int height = (int) (checkBmp.getHeight() * heightRate + 0.5);
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
