/*
 * Draws a bottom bar: a cardboard background, a gold button with the coin count in digit images,
 * and a right-hand button that shows as submit or collect. Layout uses design pixels on a
 * 1080-wide layout, scaled by widthRate and heightRate read from preferences. When tapping is
 * enabled, touches are hit-tested against scaled rectangles. A press swaps in the "on" images, and
 * releasing restores them and reports the button through OnViewClick. lastType remembers the
 * previous hit so that the images reset when the finger leaves a button.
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
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class AllPlayGameLineBottomView extends View {
	/**
	 * Codes passed to OnViewClick; TAP_IN_COLLECT_BUTTON is only reported on release and is never
	 * a hit-test result.
	 */
	public static final int TAP_IN_GOLD_BUTTON = 0;
	public static final int TAP_IN_SUB_BUTTON = 1;
	public static final int TAP_IN_COLLECT_BUTTON = 2;
	private static final int TAP_IN_NONE = -1;

	private Resources resources;//资源文件
	private float widthRate;//宽度比率
	private float heightRate;//高度比率
	private int screenWidth;//屏幕宽度
	private int viewHeight; //bg 的高度,bg充满铺开即可

	private String coinsStr;//传入的进行显示的金币数量
	private boolean isCoinNumShow; //数字是否显示
	
	private Bitmap bottomCardboardBmp ;
	private boolean isCanCollectCoin; //能否收集金币
	private boolean isCanTapButton; //能否按下按钮, activity 设定。
	
	private Bitmap goldOffBmp ;
	private Bitmap goldBmp ;
	private Bitmap goldOnBmp ;
	private Bitmap subOffBmp ;
	private Bitmap subBmp ;
	private Bitmap subOnBmp ;
	private Bitmap collectOffBmp ;
	private Bitmap collectBmp ;
	private Bitmap collectOnBmp ;

	private Bitmap[] digitBmps;//金币数字图片

	private RectF subRectF; //sub button
	private RectF goldRectF; //gold button
	
	/**
	 * Result of the previous hit test, used to reset the pressed images once when a touch moves
	 * off the buttons.
	 */
	private int lastType; //点击button类型

	private Matrix matrix;

	private OnViewClick onViewClick;

	@SuppressWarnings("deprecation")
	public AllPlayGameLineBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		QuestopiaPref qPref = new QuestopiaPref(context);
		widthRate = qPref.getFloat("widthRate");
		heightRate = qPref.getFloat("heightRate");
		// Falls back to 1080 when no screen width is stored.
		screenWidth = qPref.getInt("screenWidth", 1080);
		
		bottomCardboardBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
		goldOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.gold_button_off_question)).getBitmap();
		goldBmp = goldOffBmp;
		goldOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.gold_button_on_question)).getBitmap();
		subOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.submit_button_off)).getBitmap();
		subBmp = subOffBmp;
		subOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.submit_button_on)).getBitmap();
		collectOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.collect_button_off)).getBitmap();
		collectBmp = collectOffBmp;
		collectOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.collect_button_on)).getBitmap();
		
		// Hit rectangles match the draw offsets in onDraw: the gold button at design (0, 15) and
		// the right-hand button at (759, 15), both scaled.
		goldRectF = new RectF(0, 15 * heightRate,
				(goldBmp.getWidth()) * widthRate, (15 + goldBmp.getHeight()) * heightRate);
		// One rectangle serves both submit and collect and is sized from the submit image.
		subRectF = new RectF(759 * widthRate, 15 * heightRate,
				(759 + subBmp.getWidth()) * widthRate, (15 + subBmp.getHeight()) * heightRate);
		
		//获取金币数字图片
		int total = 10;
		digitBmps = new Bitmap[total];
		for (int i = 0; i < total; i++)
		{
			int id = resources.getIdentifier("digit_"+i, "drawable", "com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable)resources.getDrawable(id)).getBitmap();
		}
		isCoinNumShow = true;
		
		matrix = new Matrix();
		// Rounds the scaled background height to the nearest pixel; a height of 231 at heightRate
		// 0.5 gives 116.
		viewHeight = (int) (bottomCardboardBmp.getHeight() * heightRate+ 0.5) ;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));// 抗锯齿

		matrix.reset();
		matrix.postTranslate(0, 0);
		// The translate comes before the scale, so offsets are design pixels that get scaled too:
		// (759, 15) at widthRate 0.5 lands at x 379.5.
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(0, 15);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(goldBmp, matrix, null );

		//显示coins
		if (coinsStr != null && isCoinNumShow)
		{
			// Digit i is drawn at design x = 30 + 40 * i and y = 45, so "125" puts its digits at
			// 30, 70 and 110.
			int coinsWidth = 40; //金币数字图片的默认宽度									
			int coinStrHeight = 45; //数字的高

			int length = coinsStr.length();
			for (int i = length - 1; i >= 0; i--)
			{
				matrix.reset();
				matrix.postTranslate(i * coinsWidth + 30, coinStrHeight);
				matrix.postScale(widthRate, heightRate);
				// Each character is parsed as a digit to pick its bitmap. coinsStr is set only by
				// setCoins.
				int digit = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
				canvas.drawBitmap(digitBmps[digit] , matrix, null );
			}
		}
		
		matrix.reset();
		matrix.postTranslate(759, 15);
		matrix.postScale(widthRate, heightRate);
		// Collect and submit share the same position; isCanCollectCoin picks which one is drawn.
		if (isCanCollectCoin) {
			canvas.drawBitmap(collectBmp, matrix, null );
		} else {
			canvas.drawBitmap(subBmp, matrix, null );
		}
	}

	/**
	 * 获取金币的位置给动画
	 */
	public PointF getEndPointF()
	{
		// Target point for the coin animation, given as design point (60, 1680) scaled to screen
		// pixels.
		PointF pointF = new PointF(60 * widthRate, 1680 * heightRate);
		return pointF;
	}
	/**设置coins数 */
	public void setCoins(int coins) {
		this.coinsStr = String.valueOf(coins);
		// postInvalidate can be called off the UI thread.
		this.postInvalidate();
	}

	/**是否可以收集金币 */
	public void setCanCollectCoin(boolean isCanCollectCoin) {
		this.isCanCollectCoin = isCanCollectCoin;
		invalidate();
	}
	
	/**是否可以点击按钮*/
	public void setCanTapButton(boolean isCanTapButton) {
		this.isCanTapButton = isCanTapButton;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always takes the stored screen width and the
		// scaled background height.
		setMeasuredDimension(screenWidth, viewHeight);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here and below declines the gesture; a false return on ACTION_DOWN means
        // no later events of that touch arrive.
        if(!isCanTapButton) {
        	return false;
        }
    	
    	// 获取相对本view的坐标，即以view左上角为原点 
        float  x = event.getX(); 
        float  y = event.getY(); 

        int tapType = tapButtonType(x, y);
        if(tapType == TAP_IN_NONE) {
        	// The images reset only on the first event outside the buttons after a hit, not on
        	// every miss.
        	if(lastType != TAP_IN_NONE) {
        		subBmp = subOffBmp;
    			goldBmp = goldOffBmp;
    			collectBmp = collectOffBmp;
    			isCoinNumShow = true;
    			invalidate();
        	}
        	lastType = tapType;
    		return false;
    	} else {
    		lastType = tapType ;
    	}
    	
        switch(event.getAction())  
        {  
            case MotionEvent.ACTION_DOWN: 
            case MotionEvent.ACTION_MOVE: 
                // Both the submit and the collect images switch to "on", since either may be the
                // one drawn.
                if(tapType  == TAP_IN_SUB_BUTTON) {
                	subBmp = subOnBmp;
        			collectBmp = collectOnBmp;
        			invalidate();
                } else if(tapType  == TAP_IN_GOLD_BUTTON){
                	goldBmp = goldOnBmp;
                	// Hides the coin digits while the gold button is held.
                	isCoinNumShow = false;
                	invalidate();
                }
                break; 
              
            case MotionEvent.ACTION_UP: 
            	//进行回调
            	if(tapType  == TAP_IN_SUB_BUTTON) {
            		subBmp = subOffBmp;
                	collectBmp = collectOffBmp;
                	invalidate();
                	if(onViewClick != null) {
                		// The reported code depends on the current mode: collect when coins can be
                		// collected, otherwise submit.
                		if (isCanCollectCoin) {
                			onViewClick.onViewClick(TAP_IN_COLLECT_BUTTON);
                		} else {
                			onViewClick.onViewClick(TAP_IN_SUB_BUTTON);
                		}
                		
                	}
                } else if(tapType == TAP_IN_GOLD_BUTTON){
                	goldBmp = goldOffBmp;
                	invalidate();
                	if(onViewClick != null)
                		onViewClick.onViewClick(TAP_IN_GOLD_BUTTON);
                }
            	// The digits are shown again after a release on either button.
            	isCoinNumShow = true;
                break;
        }
        return true;
    }  
	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}
	
	private int tapButtonType(float x, float y) {
		// The submit rectangle is tested first, so it wins if both rectangles contain the point.
		if(subRectF.contains(x, y))
			return TAP_IN_SUB_BUTTON;
		else if(goldRectF.contains(x, y)) {
			return TAP_IN_GOLD_BUTTON;
		}
		return TAP_IN_NONE;
	}

	public int getViewHeight() {
		return viewHeight;
	}
}
