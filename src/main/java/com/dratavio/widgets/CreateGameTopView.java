/*
 * Draws the top bar of a friend-picking screen: a scaled cardboard background, a Facebook logo, a
 * centred title and, when selectFriendType is 1, a back button. textPaint is created only in
 * setTypeface, so that must run before the first draw. onTouchEvent hit-tests the back button and
 * swaps its pressed and released images. A release inside the button reports TAP_IN_BACK_BUTTON to
 * the OnViewClick listener.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class CreateGameTopView extends View{
	private float widthRate;
	private float heightRate;
	private TextPaint textPaint;
	private Resources resources;
	private StaticLayout staticLayout;
	/**
	 * A value of 1 draws the back button and enables its touch handling; a value of 0 passes
	 * touches to View's default handling.
	 */
	private int selectFriendType;
	
	private Bitmap topCardboardBmp;
	private Bitmap backOffBmp;
	private Bitmap backOnBmp;
	/**
	 * Image that onDraw uses for the back button; onTouchEvent switches it between backOffBmp and
	 * backOnBmp.
	 */
	private Bitmap backBmp;
	private Bitmap facebookBmp;
	
	private RectF backButtonRectF;
	private Matrix matrix;;

	private int screenWidth;
	
	public static final int TAP_IN_BACK_BUTTON = 0;
	private static final int TAP_IN_NONE = -1;
	
	private OnViewClick onViewClick;
	/**
	 * Hit result of the previous touch event. It starts at 0, which equals TAP_IN_BACK_BUTTON, so
	 * the first event outside the button also resets the image and redraws.
	 */
	private int lastType;
	
	public CreateGameTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		resources = context.getResources();
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		screenWidth = pref.getInt("screenWidth", 1080);
		
		backOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_off)).getBitmap();
		backBmp = backOffBmp;
		backOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_on)).getBitmap();
		
		facebookBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.facebook)).getBitmap();
		
		topCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.top_cardboard_friendlist)).getBitmap();
		// Hit area in screen pixels: the released image's size placed at design offset (18, 6),
		// matching where onDraw draws the button after scaling.
		backButtonRectF = new RectF(18 * widthRate, 6 * heightRate, 
				(18 + backBmp.getWidth()) * widthRate, (6 + backBmp.getHeight()) * heightRate);
		
		matrix = new Matrix();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
		
		//绘制Top面板
		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCardboardBmp, matrix, null);
		
		//绘制Back按钮
		if(selectFriendType == 1) {
			matrix.reset();
			// The translation is applied before the scale, so 18, 6 are design units and land at
			// 18*widthRate, 6*heightRate.
			matrix.postTranslate(18, 6);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(backBmp, matrix, null);
		}
		
		//绘制Facebook的Logo
		matrix.reset();
		matrix.postTranslate(903, 15);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(facebookBmp, matrix, null);
		
		//绘制标题
		staticLayout = new StaticLayout(resources.getString(R.string.pick_a_friend), textPaint, 
				(int)(topCardboardBmp.getWidth() * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		// The layout spans the whole scaled cardboard width and centres the title; when the back
		// button is shown, the title moves 65 units right.
		if(selectFriendType == 1) {
			canvas.translate(65 * widthRate, 50 * heightRate);
		} else {
			canvas.translate(0, 50 * heightRate);
		}
		staticLayout.draw(canvas);
    }
    
    public void setTypeface(Typeface typeface) {
    	textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(70 * widthRate);
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
    }

	public void setSelectFriendType(int selectFriendType) {
		this.selectFriendType = selectFriendType;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the screen width saved in prefs, 1080 when absent, not the bitmap width.
		setMeasuredDimension(screenWidth, 
				(int)(topCardboardBmp.getHeight() * heightRate + 0.5));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(selectFriendType == 0) {
			return super.onTouchEvent(event);
		}
		
		float x = event.getX();
		float y = event.getY();
		int tapType = tapButtonType(x, y);
		// An event outside the button is not consumed. The image goes back to released only if the
		// previous event was inside, so dragging off the button redraws once.
		if (tapType == TAP_IN_NONE) {
			//手指移出返回按钮时恢复为未按下的图片
			if(lastType != TAP_IN_NONE) {
				backBmp = backOffBmp;
				invalidate();
			}
			lastType = tapType;
			return false;
		} else {
			lastType = tapType;
		}
		switch (event.getAction()) {
		// A press or drag inside the button shows the pressed image, and consuming the event keeps
		// the rest of the gesture coming here.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if(tapType == TAP_IN_BACK_BUTTON) {
				backBmp = backOnBmp;
				invalidate();
			}
			return true;
        case MotionEvent.ACTION_UP:
			// A release inside restores the released image before notifying the listener, if one
			// is set.
			if(tapType == TAP_IN_BACK_BUTTON) {
				backBmp = backOffBmp;
				invalidate();
				if(onViewClick != null) {
					onViewClick.onViewClick(TAP_IN_BACK_BUTTON);
				}
			}
			return true;
		default:
			return true;
		}
	}
	
	private int tapButtonType(float x, float y) {
		if (backButtonRectF.contains(x, y)) {
			return TAP_IN_BACK_BUTTON;
		} 
		return TAP_IN_NONE;
	}

	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}
}
