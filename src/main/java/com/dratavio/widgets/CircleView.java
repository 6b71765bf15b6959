/*
 * Draws a set of city bitmaps around an ellipse that the user rotates by dragging, flinging or
 * tapping, with the city at the bottom drawn largest. Each onDraw rebuilds one BitmapLocation per
 * city from the shared angle, sorts the list by top edge and paints it back to front, and
 * onSingleTapUp hit-tests that same list. Touch gestures and the Scroller both write angle, and
 * computeScroll snaps it to a stop once motion ends. Nothing is drawn or hit-tested until
 * setBitmaps supplies the images and geometry, and a background thread toggles a glow ring around
 * one chosen city once a second.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("DrawAllocation")
public class CircleView extends View implements GestureDetector.OnGestureListener {
	
	private int screenWidth;
	private Bitmap[] bitmaps;
	private Context context;
	/**
	 * Number of cities; setBitmaps replaces it with the array length and derives eachAngle from
	 * it.
	 */
	private int CITY_NUM = 6;
	/**
	 * Angle in degrees of city 0 on the ellipse; 90 puts it at the bottom and drawn largest,
	 * because screen y grows downward, while 270 puts it at the top.
	 */
	private int angle = 90;
	/**
	 * Angle at which the last rotation tick sound played.
	 */
	private int lastAngle;
    private int radiusA;
    private int radiusB;
    private int centerX;
    private int centerY;
    private GestureDetector mGestureDetector;
    private Scroller mScroller; 
    /**
     * Pixels of scroll per degree of rotation, and also milliseconds of smoothScrollTo duration
     * per pixel.
     */
    private final static int VELOCITY = 6;
    /**
     * Angle when the current drag, fling or smooth scroll began; scroll offsets converted to
     * degrees are added to it.
     */
    private int startAngle;
    private boolean isFling;
    private boolean isScroll;
    private ArrayList<BitmapLocation> bitmapLocations;
    private int bmpWidth;
    private int bmpHeight;
    private int eachAngle;
    private int selectedCity;
    private OnMapStopAnimListener onStopAnimListener;
    private RectF rectF;
    private float widthRate;
	private float heightRate;
	private final static float MIN_SCALE = 0.5f;
	
	//光圈闪动
	private int glowCityNumber;
	private boolean isBlink;
	private Bitmap glowCityBmp;
	/**
	 * Only the thread stored here keeps blinking; clearing or replacing the field makes a running
	 * loop exit after its next sleep.
	 */
	private volatile Thread blinkThread;
	
    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        QuestopiaPref questopiaPref = new QuestopiaPref(context);
        this.screenWidth = questopiaPref.getInt("screenWidth", 1080);
    	this.widthRate = questopiaPref.getFloat("widthRate");
    	this.heightRate = questopiaPref.getFloat("heightRate");
    	this.lastAngle = angle;
        mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(this);
		glowCityNumber = -1;
    }
    
    /**
     * set the city's Potrait bitmap
     * @param bitmaps
     */
    public void setBitmaps(Bitmap[] bitmaps) {
    	// Requires a non-empty array, and every bitmap is laid out with the size of the first.
    	// With screenWidth 1080 and 300x200 images: centerX 540, radiusA 440, radiusB 308, centerY
    	// 358, so a half-scale city at the top (angle 270) has its top edge at y = 0.
    	this.bitmaps = bitmaps;
		CITY_NUM = bitmaps.length;
		eachAngle = 360 / CITY_NUM;
		bitmapLocations = new ArrayList<BitmapLocation>();
		centerX = screenWidth / 2;
        radiusA = centerX - bitmaps[0].getWidth() / 3;
        radiusB = (int) (radiusA * 0.7);
        centerY = (int) (radiusB + bitmaps[0].getHeight() / 2 * 0.5f + 0.5);
        bmpWidth = bitmaps[0].getWidth();
    	bmpHeight = bitmaps[0].getHeight();
    	invalidate();
    }
    
    /**
     * 设置需要高亮显示，有青色圆圈提示的城市
     * @param glowCityNumber 城市
     */
    public void setGlowCityNumber(int glowCityNumber) {
    	if (glowCityBmp == null) {
        	glowCityBmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.circle_city_glow)).getBitmap();
		}
    	// Only a call made while the field is still negative takes effect; later calls just
    	// redraw. A value of 0 is stored without blinking and then blocks any further change.
    	if (this.glowCityNumber < 0) {
    		this.glowCityNumber = glowCityNumber;
    		if (glowCityNumber > 0) {
    			startBlink();
			}
		}
        invalidate();
    }
    
    public int getGlowCityLocarion() {
    	// Returns the glow city's index in the list as last sorted by onDraw (top of screen
    	// first), or -1 when no entry matches, for example before the first draw.
    	int size = bitmapLocations.size();
		for (int i = 0; i < size; i++) {
			int num = bitmapLocations.get(i).num;
			if (num == glowCityNumber - 1) {
				//1号和3号位置在中心左侧时返回下一个位置
				if ((i == 1 || i == 3) && bitmapLocations.get(i).locationX < centerX) {
					return i + 1;
				}
				return i;
			}
		}
		return -1;
    }
    
    /**
     * 设置城市时需要开启闪动函数
     */
    private void startBlink() {
    	blinkThread = new Thread(new Runnable() {
    		@Override
    		public void run() {
    			// Every second isBlink flips and postInvalidate redraws from this background
    			// thread; the loop stops once glowCityNumber is 0 or below or blinkThread no
    			// longer points here.
    			while (glowCityNumber > 0 && blinkThread == Thread.currentThread()) {
    				try {
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				isBlink = !isBlink;
    				postInvalidate();
    			}
    		}
    	});
    	blinkThread.start();
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Restarts blinking after onDetachedFromWindow cleared blinkThread.
    	if (glowCityNumber > 0 && blinkThread == null) {
    		startBlink();
    	}
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	blinkThread = null;
    	super.onDetachedFromWindow();
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmaps != null) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
	    			| Paint.FILTER_BITMAP_FLAG));

	    	// Plays a tick each time the rotation has moved at least 90 degrees from the last tick
	    	// angle, in either direction.
	    	int tempAngle = Math.abs(angle - lastAngle);
	    	if (tempAngle >= 90) {
	    		lastAngle = angle;
	    		GameSoundPlay.playSound(context, 15);
	    	}

	    	bitmapLocations.clear();
	    	// angle steps down by eachAngle per city and wraps into 0..359, so city i sits
	    	// eachAngle*i degrees behind city 0; when 360 divides evenly by the count, the loop
	    	// ends at the starting angle.
	    	for (int i = 0; i < CITY_NUM; i++) {
	            double ax = Math.toRadians(angle);
		       	float x = (float) (radiusA * Math.cos(ax));
	            float y = (float) (radiusB * Math.sin(ax));
	            //计算与底部位置的角度差
	            float s = 0;
	            // s is the angular distance from the top position (270), from 0 to 180: angle 90
	            // gives 180 and scale 1.0, angle 0 gives 90 and scale 0.75, angle 270 gives 0 and
	            // scale 0.5.
	            if (angle < 90) {
	               s = Math.abs(angle + 90);
	            } else {
	               s = Math.abs(angle - 270);
	            }    
	            // 缩放
	            float scale = (s / 180 + 1)*0.5f;//值范围0.5~1.0
	            if (angle >= 360) {
	            	angle = angle - 360;
				}
	            // Rectangle centred on the ellipse point with the scaled bitmap size; it is kept
	            // for both drawing and tap hit testing.
	            rectF = new RectF(centerX + x - (bmpWidth / 2) * scale, 
	            		centerY + y - (bmpHeight / 2) * scale, 
	            		centerX + x + (bmpWidth / 2) * scale, 
						centerY + y + (bmpHeight / 2) * scale);
	            
	            BitmapLocation bitmapLocation = new BitmapLocation();
	            bitmapLocation.num = i;
	            bitmapLocation.locationX = rectF.left;
	            bitmapLocation.locationY = rectF.top;
	            bitmapLocation.angle = angle;
	            bitmapLocation.rectF = rectF;
	            bitmapLocations.add(bitmapLocation);
	            angle = angle - eachAngle;
	            if (angle < 0) {
					angle = angle + 360;
				}
	    	}
	    	ascSort(bitmapLocations);//根据positionY升序排序
	    	// Cities higher on screen are smaller and are drawn first, so nearer, lower ones
	    	// overlap them.
	    	for (BitmapLocation bl : bitmapLocations) {
	    		int num = bl.num;
	    		RectF rect = bl.rectF;
	    		Rect src = new Rect(0, 0, bitmaps[num].getWidth(), bitmaps[num].getHeight());
	            canvas.drawBitmap(bitmaps[num], src, rect, null);
	            // The ring appears on alternate blink ticks, padded 16 design units on every side
	            // and scaled by the screen rates.
	            if (num == glowCityNumber - 1 && isBlink) {
		        	Rect srcRect = new Rect(0, 0, glowCityBmp.getWidth(), glowCityBmp.getHeight());
					RectF dstRect = new RectF(rect.left - 16 * widthRate, rect.top - 16 * heightRate
							, rect.right + 16 * widthRate, rect.bottom + 16 * heightRate);
					canvas.drawBitmap(glowCityBmp, srcRect, dstRect, null);
	            }
			}
    	}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; because the height depends on radiusB, it is only
		// 641*heightRate until setBitmaps runs.
		setMeasuredDimension(screenWidth, (int)(radiusB * 2 + 641 * heightRate + 0.5f));
	}
	
    /**
     * 按照栅子的Y值升序
     * @param bitmapLocations
     */
    private void ascSort(ArrayList<BitmapLocation> bitmapLocations) {
    	Collections.sort(bitmapLocations, new Comparator<BitmapLocation>() {
    		@Override
    		public int compare(BitmapLocation lhs, BitmapLocation rhs) {
    			int comparison = Float.valueOf(lhs.locationY).compareTo(Float.valueOf(rhs.locationY));  
				return comparison;
    		}
    	});
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmapLocations == null || bitmapLocations.isEmpty()) {
			return super.onTouchEvent(event);
		}
		// Lifting the finger ends the drag so computeScroll is free to snap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isScroll = false;
		}
		invalidate();
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture so the scroll, fling and tap callbacks arrive.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		isFling = true;
		startAngle = angle;
        // X velocity is negated so a leftward fling makes currX grow, matching onScroll, where
        // dragging left raises the angle; computeScroll turns currX into degrees.
        mScroller.fling(0, 0, (int)-velocityX, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postInvalidate();
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		isFling = false;
		isScroll = true;
		//计算角度
		angle = (startAngle + getAngle(e1.getX() - e2.getX())) % 360;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * @return true 代表选中的是城市， false 代表选中的不是城市
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		float x = event.getX();
        float y = event.getY();

        int scrollAngle = 0;
        selectedCity = -1;
        //倒序点击检测，防止因为上下重叠而导致触摸的Bitmap不是在最上方的
        for (int i = CITY_NUM - 1; i >= 0; i--) {
        	BitmapLocation bl = bitmapLocations.get(i);
			if (bl.rectF.contains(x, y)) {
				//计算中心城市为0，右面90度为正值，左面90度为负值
	            scrollAngle = 90 - bl.angle;
	            if (scrollAngle <= -180) {
	            	scrollAngle += 360;
				}
	            selectedCity = bl.num;
	            break;
			}
		}
        if (selectedCity == -1) {
			return false;
		} else if (scrollAngle == 0 && onStopAnimListener != null) {
			onStopAnimListener.onMapStop(selectedCity);
		} else {
			startAngle = angle;
	        smoothScrollTo(scrollAngle);
		}
		return true;
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			// Same conversion as onScroll: currX pixels divided by VELOCITY become degrees added
			// to startAngle.
			angle = (startAngle + getAngle(mScroller.getCurrX())) % 360;
			postInvalidate();
		} else if (!isFling && isScroll) {
			//仍在拖动时不做处理
        } else {
        	//滑动停下
    		startAngle = angle;
			// Snaps to the stop in the same 60-degree band (30, 90, 150, ...): angle 100 goes to
			// 90 with a scroll of -10, and 130 goes to 150 with +20.
			int tempAngle = (angle / 60) * 60 + 30;
			if (tempAngle != angle) {
				smoothScrollTo(tempAngle - angle);
			}
        }
	}
	
	public  void smoothScrollTo(int detalX) {
		// -10 degrees becomes -60 px over 360 ms; computeScroll maps that back through
		// getAngle(-60) = 350, so a startAngle of 100 ends at (100+350)%360 = 90.
		int scrollX = detalX * VELOCITY;
        mScroller.startScroll(0, 0, scrollX, 0, Math.abs(scrollX) * VELOCITY);
        invalidate();
    }
	
	private int getAngle(float distanceX) {
		// Folds into 0..359, then truncates to int, so -60 px gives 350.
		float angle = distanceX / VELOCITY % 360;
		if (angle < 0) {
			angle += 360;
		}
		return (int) angle;
	}
	
	public void setOnMapStopAnimListener(
			OnMapStopAnimListener onStopAnimListener) {
		this.onStopAnimListener = onStopAnimListener;
	}


	/**
	 * Receives the index of a tapped city that was already in the bottom position.
	 */
	public interface OnMapStopAnimListener {
		public void onMapStop(int city);
	}


	/**
	 * One city's state for the current frame: its index, top-left corner, angle and scaled draw
	 * rectangle, rebuilt on every onDraw.
	 */
	class BitmapLocation {
		int num;
		float locationX;
		float locationY;
		int angle;
		RectF rectF;
	}
}
