/*
 * Draws a progress background and, over it, the left part of a fill bitmap whose width follows a
 * counter. setTotalProgress starts a pool task that adds one to progress every 20 ms and posts a
 * redraw after each step. The task stops when progress reaches the total or destroyView clears
 * flag. Progress is read as a percentage of the fill bitmap's width.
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
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

public class ProgressView extends View
{
	private Thread animationThread;
	/**
	 * progress and flag are shared between the worker task and the UI thread, hence volatile.
	 */
	private volatile int progress;
	private volatile boolean flag;
	private Resources resources;

	private int width, totalProgress, progressWidth;
	private Bitmap progressBgBmp, progressBmp, bmp;
	private float widthRate, heightRate;
	private Matrix matrix;

	public ProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		resources = getResources();
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		matrix = new Matrix();

		progressBgBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.progress_bg)).getBitmap();
		progressBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.progress)).getBitmap();
		progressWidth = progressBmp.getWidth();
		matrix = new Matrix();
	}
	
	private void animationStart()
	{
		flag = true;

		animationThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				while (flag) {
					// A total of 0 or less ends the task at once; progress is never reset, so a
					// larger total given later continues from the current value.
					if (progress >= totalProgress)
						break;
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (ProgressView.this) {
						progress++;
					}
					// postInvalidate is used because this runs off the UI thread.
					postInvalidate();
				}
			}
		});
		GBExecutionPool.getExecutor().execute(animationThread);
	}

	public void setTotalProgress(int totalProgress)
	{
		this.totalProgress = totalProgress;
		animationStart();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

		matrix.reset();
		matrix.postTranslate(160, 1600);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(progressBgBmp, matrix, null);

		// For example, progress 50 with progressWidth 300 gives 150.5, which the cast truncates to
		// 150.
		width = (int) ((float) progress * progressWidth / 100.0f + 0.5f);
		if (width > 0) {
			// Progress above 100 would exceed the bitmap, so the width is capped at the full fill
			// width.
			if (width > progressWidth)
				width = progressWidth;
			// Crops the left width pixels of the fill bitmap at full height.
			bmp = Bitmap.createBitmap(progressBmp, 0, 0, width, progressBmp.getHeight());
			
			matrix.reset();
			matrix.postTranslate(160, 1600);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bmp, matrix, null);
		}
	}

	public void destroyView()
	{
		// The loop checks flag on each step, so the task ends within about one 20 ms sleep.
		flag = false;
	}
}
