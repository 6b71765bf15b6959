/*
 * Paints one cardboard bitmap, chosen through the BottomView styleable attribute, at the view's
 * top-left, scaled by the stored width and height rates, and measures itself to the stored screen
 * width and the bitmap's scaled height.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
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

@SuppressLint({ "DrawAllocation", "Recycle" })
public class BottomView extends View {

	private Bitmap bottomCardboardBmp;
	private Matrix matrix;
	private Resources resources;
	private float widthRate;
	private float heightRate;
	private int screenWidth;

	public BottomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		resources = context.getResources();
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		// Falls back to 1080 pixels when no screen width has been stored.
		screenWidth = questopiaPref.getInt("screenWidth", 1080);

		matrix = new Matrix();
		if (attrs != null) {
			TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.BottomView);
			// Reads the first attribute of the BottomView styleable as a drawable id; the bitmap
			// is loaded only when attributes are given.
			int drawableId = typeArray.getResourceId(0, 0);
			typeArray.recycle();
			bottomCardboardBmp = ((BitmapDrawable) resources.getDrawable(drawableId)).getBitmap();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = screenWidth;
		// Ignores the parent's measure specs. Adding 0.5 before truncating rounds to the nearest
		// pixel: a 231-pixel bitmap at rate 0.5 gives 115.5 + 0.5, which becomes 116.
		int height = (int) (bottomCardboardBmp.getHeight() * heightRate + 0.5);
		setMeasuredDimension(width, height);
	}

}
