/*
 * Draws a question box bitmap scaled to the screen and centres the current text inside it.
 * setTypeface must be called before text is drawn, because onDraw builds its StaticLayout from the
 * paint that setTypeface creates. The view measures to the stored screen width and the scaled box
 * height.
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
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class AllPlayGameLineTopView extends View {
	private Resources resources;//资源文件
	private float widthRate;//宽度比率
	private float heightRate;//高度比率
	private int screenWidth;//屏幕宽度

	private Bitmap lineQuestionBoxBmp;
	private StaticLayout sl;
	private TextPaint textPaint;
	private String text;

	private int viewHeight; //view 的高度

	private Matrix matrix;

	@SuppressWarnings("deprecation")
	public AllPlayGameLineTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		QuestopiaPref qPref = new QuestopiaPref(context);
		widthRate = qPref.getFloat("widthRate");
		heightRate = qPref.getFloat("heightRate");
		screenWidth = qPref.getInt("screenWidth", 1080);

		lineQuestionBoxBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.line_question_box)).getBitmap();
		
		matrix = new Matrix();
		// Rounds the scaled box height to the nearest pixel.
		viewHeight = (int) (lineQuestionBoxBmp.getHeight() * heightRate+ 0.5) ;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));// 抗锯齿

		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(lineQuestionBoxBmp, matrix, null);

		if(text != null) {
			// The text wraps at 900 design pixels scaled and rounded, so widthRate 0.5 gives 450
			// px.
			int width = (int) ((900 * widthRate)+ 0.5) ;
			// The layout is rebuilt on every draw. It is shifted 30 design pixels right and
			// centred in a 342-high band: at heightRate 1, a layout 120 high starts at (342 - 120)
			// / 2 = 111.
			sl = new StaticLayout(text, textPaint, 
					width , Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false); 
			// 文字在高342的区域内垂直居中
			canvas.translate(30 * widthRate, (342 * heightRate - sl.getHeight() )/ 2);
			sl.draw(canvas);
		}
		
	}
	/**题目集中的字体 */
	public void setTypeface(Typeface typeface) {
		// The text size is 50 design pixels scaled by widthRate, not heightRate.
		final int rightH = 50;
		textPaint = new TextPaint(); 
		textPaint.setAntiAlias(true); 
		textPaint.setTextSize(rightH * widthRate); 
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
	}
	
	public void setText(String text) {
		// invalidate must run on the UI thread.
		this.text = text;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(screenWidth, viewHeight);
	}

	public int getViewHeight() {
		return viewHeight;
	}

}
