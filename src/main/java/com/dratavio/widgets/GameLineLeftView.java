/*
 * Draws the left-hand item in a line-matching screen: an answer box with text baked into its
 * bitmap, a tinted overlay while selected and a gold frame when the line is correct. setBitmaps
 * must run before measuring and drawing, since it supplies both bitmaps and fixes the measured
 * size. setText redraws the text onto a new copy of the current box bitmap and replaces it, so a
 * later call draws on top of the result of an earlier one. getLinePointX and getLinePointY give a
 * fixed anchor point in view coordinates.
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
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation") 
public class GameLineLeftView extends View {
	public static final int TEXT_TYPE_USER_NAME = 1;
	public static final int TEXT_TYPE_ANSWER = 0;
	
	private Bitmap lineAnswerBoxBmp;
	private Bitmap goldFrameQuestionBmp;
	private Matrix matrix;
	private float widthRate;
	private float heightRate;
	private int viewWidth;
	private int viewHeight;
	private int linePointX;
	private int linePointY;
	private Paint mPaint;
	private boolean isSelected;
	private boolean isLineCorrect;
	private Context context;
	private Resources resources;
	
	public GameLineLeftView(Context context) {
		super(context);
		
		this.context = context;
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		resources = getResources();
		matrix = new Matrix();
		isSelected = false;
		isLineCorrect = false;
		
		// Anchor at design point (516, 138); at rate 0.5 this is ((int)258.5, (int)69.5) = (258,
		// 69).
		linePointX = (int)(516*widthRate+0.5);
		linePointY = (int)((18+120)*heightRate+0.5);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		matrix.reset();
		// Translating before scaling scales the (18, 15) offset too, so at 0.5 the box starts at
		// (9, 7.5).
		matrix.postTranslate(18, 15);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(lineAnswerBoxBmp, matrix, null);
		
		if(isSelected){
			mPaint.setColor(context.getResources().getColor(R.color.locked_color));
			// The selection overlay covers design rectangle 24..495 by 20..250 inside the box.
			canvas.drawRect(24 * widthRate, 20 * heightRate, 495 * widthRate
					, 250 * heightRate, mPaint);
		}
		
	    if(isLineCorrect) {
	    	matrix.reset();
			matrix.postTranslate(0, 0);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(goldFrameQuestionBmp, matrix, null);
	    }
	}
	
	public void setBitmaps(Bitmap... params) {
		// The argument order matters: the gold frame comes first and the answer box second.
		goldFrameQuestionBmp = params[0];
		lineAnswerBoxBmp = params[1];
		
		// Width is scaled by widthRate and height by heightRate. For example, a 480-wide box at 0.5 gives
		// (int)(498*0.5+0.5) = 249.
		viewWidth  = (int)((lineAnswerBoxBmp.getWidth()+18) * widthRate + 0.5);
		// Height comes from the gold frame, while width is the box plus its 18-unit left offset.
		viewHeight  = (int)((goldFrameQuestionBmp.getHeight()) * heightRate + 0.5);
	}
	
	public void setText(String text, Typeface fontType, int textType) {
		drawTextInView(text, fontType, textType);
		invalidate();
	}
	
	private void drawTextInView(String text, Typeface fontType, int textType) {
		// The copy matches the box's own pixel size; the text sizes and offsets below are in those
		// unscaled pixels, and onDraw scales them later.
		Bitmap bmp = Bitmap.createBitmap(lineAnswerBoxBmp.getWidth(), lineAnswerBoxBmp.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(lineAnswerBoxBmp, 0, 0, null);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(fontType);
		
		StaticLayout sl = null;
				
		if(textType == GameLineLeftView.TEXT_TYPE_ANSWER) {
			textPaint.setTextSize(50);
			textPaint.setColor(resources.getColor(R.color.brown));
			
			sl = new StaticLayout(text, textPaint, bmp.getWidth()-80, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			// Centers the text vertically: a 240-pixel box with a 100-pixel layout starts at y=70.
			canvas.translate(18, (bmp.getHeight()-sl.getHeight())/2);
		}else {
			textPaint.setTextSize(35);
			textPaint.setColor(resources.getColor(R.color.white));
			mPaint.setColor(context.getResources().getColor(R.color.transparent_grey));
			// The grey band spans y 134..242, and the text below is centered on its midpoint
			// (134+242)/2 = 188.
			canvas.drawRect(6, 134, 472, 242, mPaint);
			
			sl = new StaticLayout(text, textPaint, bmp.getWidth()-65, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			canvas.translate(6, 188-sl.getHeight()/2);
		}
				
		sl.draw(canvas);
		lineAnswerBoxBmp = bmp;
	}
	
	public int getLinePointX() {
		return linePointX;
	}

	public int getLinePointY() {
		return linePointY;
	}
	
	public int getViewWidth() {
		return viewWidth;
	}
	
	public int getViewHeight() {
		return viewHeight;
	}

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	@Override
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		
		invalidate();
	}

	public boolean isLineCorrect() {
		return isLineCorrect;
	}

	public void setLineCorrect(boolean isLineCorrect) {
		this.isLineCorrect = isLineCorrect;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the size is 0x0 until setBitmaps has run.
		setMeasuredDimension(viewWidth, viewHeight);
	}

}
