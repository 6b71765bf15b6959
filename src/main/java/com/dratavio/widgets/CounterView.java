/*
 * Draws a counter: a background bitmap scaled by the screen ratios read from QuestopiaPref, with a
 * dd:hh:mm:ss string laid over it one character at a time. setText builds that string from a
 * millisecond duration and invalidates. onDraw places each character with fixed steps. onMeasure
 * sizes the view to the scaled bitmap.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.utils.QuestopiaPref;

/**
 * Silenced because onDraw creates a new draw filter and one StaticLayout per character on every
 * pass.
 */
@SuppressLint("DrawAllocation")
public class CounterView  extends View {
	private Resources resources;
	private Decoration decoration;
	
	private Bitmap counterBmp;
	private float widthRate;
	private float heightRate;
	private Matrix matrix;
	
	private String text;
	private StaticLayout staticLayout;
	private TextPaint textPaint;
	
	public CounterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		
		matrix = new Matrix();
		counterBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.counter))
				.getBitmap();
		
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(50 * widthRate);
		textPaint.setColor(resources.getColor(R.color.brown));
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
		
		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(widthRate, heightRate);
		
		canvas.drawBitmap(counterBmp, matrix, null);
		
		if(null != text && !text.equals("")) {
			int length = text.length();
			
			// Translates are never undone, so each step adds to the last. For the 11-character
			// "dd:hh:mm:ss", i % 3 == 1 is the second digit of a pair and moves 67 units, while a
			// colon and the digit after it move 34 each; for "01:02" the x positions are 20, 87,
			// 121, 155, 222 before scaling.
			for(int i = 0; i < length; i++) {
				String str = String.valueOf(text.charAt(i));
				staticLayout = new StaticLayout(str, textPaint, 
						(int)(68 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				// The first character starts 20 units in and is centred vertically in the bitmap
				// height minus 20, using integer division.
				if(i == 0) {
					canvas.translate(20 * widthRate, ((counterBmp.getHeight() - staticLayout.getHeight() - 20) / 2) * heightRate);
				} else if(i % 3 == 2 || i % 3 == 0) {
					canvas.translate(34 * widthRate, 0);
				} else {
					canvas.translate(67 * widthRate, 0);
				}
				staticLayout.draw(canvas);
			}
		}
    }
    
    /**
     * Clamps negative input to zero and wraps seconds, minutes and hours at 60, 60 and 24, leaving
     * days unbounded; 90061000 ms gives "01:01:01:01". With 100 days or more the text grows to 12
     * characters, which shifts onDraw's step pattern.
     */
    public void setText(long time) {
		if(time < 0) {
			time = 0;
		}
		text = "";
		int ss = (int)((time / 1000) % 60);
		int mm = (int)((time / 1000 / 60) % 60);
		int hh = (int)((time / 1000 / 60 / 60) % 24);
		int dd = (int)((time / 1000 / 60 / 60) / 24);
		
		text += (dd < 10 ? ("0" + dd) : String.valueOf(dd)) + ":"
				+ (hh < 10 ? ("0" + hh) : String.valueOf(hh)) + ":"
				+ (mm < 10 ? ("0" + mm) : String.valueOf(mm)) + ":"
				+ (ss < 10 ? ("0" + ss) : String.valueOf(ss));
		invalidate();
	}
    
	public Decoration getDecoration() {
		return decoration;
	}

	public void setDecoration(Decoration decoration) {
		this.decoration = decoration;
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs; adding 0.5 before truncating rounds the scaled bitmap size
		// to the nearest pixel.
		setMeasuredDimension((int)(counterBmp.getWidth() * widthRate + 0.5), 
				(int)(counterBmp.getHeight() * heightRate + 0.5));
	}
}
