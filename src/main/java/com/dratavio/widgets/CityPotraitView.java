/*
 * Draws a tilted portrait bitmap inside a picture frame, both placed in fixed design coordinates
 * and then scaled to the screen by the stored width and height rates. The portrait comes from
 * Util.base64ToBitmap at construction and again on resetPortrait, and the frame is drawn after it
 * so the frame overlaps the portrait's edges.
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
import com.dratavio.questopia.utils.Util;

@SuppressLint({ "Recycle", "DrawAllocation" })
public class CityPotraitView extends View {

	private Context context;
	private Resources resources;
	private float widthRate;
	private float heightRate;
	private Bitmap pictureFrameBmp;
	private Bitmap portraitBmp;
	private Matrix matrix;
	
	public CityPotraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resources = getResources();
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		pictureFrameBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.picture_frame_city)).getBitmap();
		// When this is null, onDraw draws only the frame.
		portraitBmp = Util.base64ToBitmap(context);
		matrix = new Matrix();
	}
	
	public void resetPortrait() {
		portraitBmp = Util.base64ToBitmap(context);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		if (portraitBmp != null) {
			// Post operations apply in call order: rotate 5 degrees counter-clockwise about the
			// origin, enlarge by 1.1, move to the design offset, then scale everything to the
			// screen, so the offsets are in unscaled units.
			matrix.reset();
			matrix.postRotate(-5);
			matrix.postScale(1.1f, 1.1f);
			matrix.postTranslate(421, 254);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(portraitBmp, matrix, null);
		}
		// The frame uses the same tilt and final scaling but no 1.1 enlargement.
		matrix.reset();
		matrix.postRotate(-5);
		matrix.postTranslate(352, 182);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(pictureFrameBmp, matrix, null);
	}
}
