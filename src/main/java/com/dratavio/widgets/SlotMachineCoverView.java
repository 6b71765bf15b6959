/*
 * Draws a slot-machine cover in three layers: the top and bottom pieces of a question box and a
 * lights bitmap over them, each placed in design coordinates and scaled by the stored widthRate
 * and heightRate. setLightsIsOpen chooses the lit or unlit lights image and requests a redraw.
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
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class SlotMachineCoverView extends View {
	private Bitmap questionBoxTopBmp;
	private Bitmap questionBoxBottomBmp;
	private Bitmap lightsOffBmp;
	private Bitmap lightsOnBmp;
	private boolean isLightOpen;
	private Resources resources;
	private Matrix matrix;
	private float widthRate;
	private float heightRate;

	public SlotMachineCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		resources = getResources();
		questionBoxTopBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.question_box_top)).getBitmap();
		questionBoxBottomBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.question_box_bottom)).getBitmap();
		lightsOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.lights_off)).getBitmap();
		lightsOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.lights_on)).getBitmap();
		// Lights start unlit until setLightsIsOpen is called.
		isLightOpen = false;
		matrix = new Matrix();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		//draw questionBoxTopBmp
		matrix.reset();
		// Translation then scaling puts the top piece at design Y 153, for example 76.5 px when
		// heightRate is 0.5.
		matrix.postTranslate(0,153);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(questionBoxTopBmp, matrix, null);
		//draw questionBoxBottomBmp
		matrix.reset();
		matrix.postTranslate(0,489);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(questionBoxBottomBmp, matrix, null);
		//draw lights
		matrix.reset();
		// Lights are drawn last, 18 units right and 144 down, so they overlap the top of the box.
		matrix.postTranslate(18,144);
		matrix.postScale(widthRate, heightRate);
		if(isLightOpen){
			canvas.drawBitmap(lightsOnBmp, matrix, null);
		}else{
			canvas.drawBitmap(lightsOffBmp, matrix, null);
		}
	}
	
	public void setLightsIsOpen(boolean isOpen){
		isLightOpen = isOpen;
		// postInvalidate is used instead of invalidate, so this setter can be called from a thread
		// other than the UI thread.
		postInvalidate();
	}
}
