/*
 * Draws a scaled background picture and, when a stored portrait can be decoded, a rounded copy of
 * it stretched into a fixed box; the view sizes itself to the scaled background.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint("DrawAllocation")
public class NoBricksView extends View {

	private float		widthRate;
	private float		heightRate;
	private Resources	resources;
	private Bitmap		noBricksBmp;
	private Bitmap		portraitBmp;
	private RectF		protraitRectF;
	private Matrix		matrix;

	public NoBricksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = getResources();
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");

		noBricksBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.no_bricks_pic)).getBitmap();
		// When this yields null, no portrait rectangle is built and onDraw skips the portrait.
		portraitBmp = Util.base64ToBitmap(context);
		if (portraitBmp != null) {
			portraitBmp = Util.toRoundCorner(portraitBmp, portraitBmp.getWidth());
			// Design box (96, 18) to (245, 167), 149 units square, scaled and then shifted by 0.5
			// px on every edge.
			protraitRectF = new RectF(96 * widthRate + 0.5F, 18 * heightRate + 0.5F, 245 * widthRate + 0.5F, 167
					* heightRate + 0.5F);
		}
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		matrix.reset();
		matrix.postTranslate(0.0F, 0.0F);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(noBricksBmp, matrix, null);
		if (portraitBmp != null) {
			// Using the whole bitmap as the source stretches a portrait of any size to fill
			// protraitRectF.
			Rect src = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
			canvas.drawBitmap(portraitBmp, src, protraitRectF, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs; for example, a 400-wide bitmap at widthRate 0.75
		// gives 300.5, which truncates to 300.
		setMeasuredDimension((int) (noBricksBmp.getWidth() * widthRate + 0.5),
				(int) (noBricksBmp.getHeight() * heightRate + 0.5));
	}
}
