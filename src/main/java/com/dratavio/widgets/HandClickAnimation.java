/*
 * Animates a hand bitmap that glides from the bottom centre of the screen to a target point,
 * bounces back briefly, and returns, reporting the press and the finish through a
 * ClickAnimationEnd listener. setEndPoint computes the step offsets and starts a pooled worker
 * that moves the shared hand position and posts redraws. onDraw paints the hand only while flag is
 * set. The listener must be set before setEndPoint, because the worker calls it without a null
 * check.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class HandClickAnimation extends View {

	/**
	 * Pause in milliseconds between steps, so at 10 pixels of vertical travel per step the hand
	 * moves at most about 1000 pixels per second.
	 */
	private static final long EACH_SLEEP_TIME = 10;
	
	private ClickAnimationEnd clickAnimationEnd;
	private Resources resources;
	private float widthRate, heightRate;
	
	private Bitmap handBmp;
	
	private PointF startPointF, endPointF;
	private float eachMoveX, eachMoveY, handX, handY;
	private boolean flag;
	
	public HandClickAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		int screenWidth = questopiaPref.getInt("screenWidth", 1080);
		int screenHeight = questopiaPref.getInt("screenHeight", 1920);
		resources = getResources();
		
		handBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.move_hand)).getBitmap();
		// The start point centres the hand horizontally at the bottom edge, using the screen size
		// from preferences (1080x1920 if unset).
		startPointF = new PointF((screenWidth - handBmp.getWidth()) / 2.0f, screenHeight);
		flag = false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		if(flag) {
			canvas.drawBitmap(handBmp, handX, handY, null);
		}
	}
	
	private void startHandleAnimation() {
		GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(flag) {
					// The forward leg runs only while the hand is below the end point, so it
					// expects a target above the start. Both callbacks run on this worker thread,
					// not the UI thread.
					while(handY > endPointF.y) {
						handX += eachMoveX;
						handY += eachMoveY;
						
						try {
							Thread.sleep(EACH_SLEEP_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						postInvalidate();
					}
					
					// Five steps back toward the start make the press bounce before click() is
					// reported.
					for(int i = 0; i < 5; i++){
						handY -= eachMoveY;
						
						try {
							Thread.sleep(EACH_SLEEP_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						postInvalidate();
					}
					
					clickAnimationEnd.click();
					
					while(handY < startPointF.y) {
						handX -= eachMoveX;
						handY -= eachMoveY;
						
						try {
							Thread.sleep(EACH_SLEEP_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						postInvalidate();
					}
					
					flag = false;
					clickAnimationEnd.clickEnd();
				}
			}
		}));
	}
	
	public void setEndPoint(PointF pointF) {
		endPointF = new PointF(pointF.x - 140 * widthRate, pointF.y - 48 * heightRate);
		
		// The step is sized so each one moves 10 pixels vertically and X in proportion. For
		// example, start (400,1920) and end (600,920) give moveNum 1000, eachMoveY -10 and
		// eachMoveX 2, about 100 steps.
		int moveNum = Math.abs((int)(endPointF.y - startPointF.y));
		eachMoveY = (endPointF.y - startPointF.y) * 10f / moveNum;
		eachMoveX = (endPointF.x - startPointF.x) * 10f / moveNum;

		handX = startPointF.x;
		handY = startPointF.y;
		
		flag = true;
		startHandleAnimation();
	}
	
	public void destroyView() {
		// Clearing flag hides the hand in onDraw. The worker reads flag only once, before moving,
		// so a running animation still completes its loops and callbacks.
		flag = false;
	}
	
	public interface ClickAnimationEnd {
		void click();
		void clickEnd();
	}
	
	public void setClickAnimationEnd(ClickAnimationEnd clickAnimationEnd) {
		this.clickAnimationEnd = clickAnimationEnd;
	}

}
