/*
 * Draws a scaled tutorial screen: stacked cardboard, dialog and title bitmaps, an optional
 * tutorial picture, three text blocks and one pressable button, and reports button taps to an
 * OnViewClick listener. Callers choose the picture with setTutorialType and the texts with
 * setText, and every onDraw rebuilds the text layouts from that state. Positions are written in an
 * unscaled layout and multiplied by widthRate and heightRate. buttonRectF uses the same mapping,
 * so touches line up with the drawn button. onTouchEvent keeps the pressed state in buttonTapNum,
 * which onDraw reads to choose the on or off image.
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
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;

/**
 * 點選說明
 * Show how-to-play with different image and text type
 * 
 */
@SuppressLint("DrawAllocation")
public class HowToPlayView extends View{
	/**
	 * 第一個按鈕被點選
	 */
	public static final int TAP_IN_BUTTON = 0;
	/**
	 * Means no button is hit or pressed; any value above it is a button index.
	 */
	private static final int TAP_IN_NONE = -1;

	private Context context;
	private Resources resources;
	
	private Matrix matrix;
	private float widthRate, heightRate;
	private int screenWidth;
	
	private Bitmap topCardboardBmp, bottomCardboardBmp, buttonBackGroundBmp, 
			buttonOffBmp, buttonOnBmp, dialogBoxBmp, tutorialBmp, howToplayBmp;
	
	private TextPaint textPaintNormal, textPaintBold;
	private StaticLayout sl;
	private RectF buttonRectF;
	private String titleStr, messageStr, buttonStr;
	
	private int tutorialType, buttonTapNum;
	
	private OnViewClick onViewClick;
	
	public HowToPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resources = getResources();
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		screenWidth = questopiaPref.getInt("screenWidth", 1080);
		
		topCardboardBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.top_cardboard_question)).getBitmap();
		bottomCardboardBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
		buttonBackGroundBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.button_background)).getBitmap();
		buttonOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.button_off)).getBitmap();
		buttonOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.button_on)).getBitmap();
		dialogBoxBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.dialog_box_tutorial)).getBitmap();
		howToplayBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.how_to_play)).getBitmap();
		
		// The hit area is in screen pixels: the draw origin (153,1641) and the off-image size,
		// both scaled, matching where onDraw puts the button.
		buttonRectF = new RectF(153 * widthRate, 1641 * heightRate, (153 + buttonOffBmp.getWidth()) * widthRate,
				(1641 + buttonOffBmp.getHeight()) * heightRate);
		matrix = new Matrix();
		
		buttonTapNum = TAP_IN_NONE;
		
		textPaintNormal = new TextPaint();
		textPaintNormal.setAntiAlias(true);
		textPaintNormal.setTextSize(50 * widthRate);
		textPaintNormal.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Constantia.ttf"));
		textPaintNormal.setColor(resources.getColor(R.color.brown));
		
		textPaintBold = new TextPaint();
		textPaintBold.setAntiAlias(true);
		textPaintBold.setTextSize(70 * widthRate);
		textPaintBold.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Constantia_Bold.ttf"));
		textPaintBold.setColor(resources.getColor(R.color.brown));
	}
	
	/**
	 * 依傳來的值，選擇要顯示的圖型，值為<br>
	 * 1=spin_the_wheel<br>
	 * 2=hand<br>
	 * 3=eight_of_eight
	 * @param type
	 */
	public void setTutorialType(int type) {
		// Types other than 1 to 3 keep whatever tutorialBmp was loaded before, or none.
		tutorialType = type;
		if(type == 1) {
			tutorialBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.spin_the_wheel)).getBitmap();
		} else if(type == 2) {
			tutorialBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.hand)).getBitmap();
		} else if(type == 3) {
			tutorialBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.eight_of_eight)).getBitmap();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		matrix.reset();
		// Each bitmap is translated in the unscaled layout and then scaled, so postScale moves the
		// offset too. For example, (0,1689) with heightRate 0.5 lands at y 844.5, drawn at half
		// height.
		matrix.postTranslate(0, 0);								//卡板
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCardboardBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(297, 183);							//How To Play 標題
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(howToplayBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(0, 87);							//對話框背景
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(dialogBoxBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(0, 1689);							//卡板
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(0, 1620);							//底下橫版背景
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(buttonBackGroundBmp, matrix, null);
		
		matrix.reset();
		matrix.postTranslate(153, 1641);						//按鈕
		matrix.postScale(widthRate, heightRate);
		// Only TAP_IN_BUTTON shows the pressed image; none and any other value show the off image.
		if(buttonTapNum != TAP_IN_BUTTON) {
			canvas.drawBitmap(buttonOffBmp, matrix, null);
		} else {
			canvas.drawBitmap(buttonOnBmp, matrix, null);
		}
		
		if(titleStr != null) {															//標題
			sl = new StaticLayout(titleStr,
					textPaintNormal,
                    (int)(855 * widthRate+ 0.5),
                    Layout.Alignment.ALIGN_CENTER, 1.0F,
                    0.0F, false);
			// The layout width is 855 scaled and rounded. The canvas is shifted to the text origin
			// and shifted back, so later absolute coordinates stay right.
			float x = 120 * widthRate, y = 460 * heightRate;
			canvas.translate(x, y);
			sl.draw(canvas);
			canvas.translate(-x, -y);
		}
		
		if(tutorialBmp != null) {
			// The picture is centred horizontally in raw pixels and vertically within a band of h
			// layout units. (h - height)/2 is integer division done before scaling; for example, h
			// 1600 and a 600-pixel picture give y 500*heightRate. Type 3 uses a taller band, which
			// moves the picture lower.
			int h = 1600;
			if(tutorialType == 3) h = 1750;
			canvas.drawBitmap(tutorialBmp,
					(screenWidth - tutorialBmp.getWidth()) / 2,
					(h - tutorialBmp.getHeight()) / 2 * heightRate,
					null);				//說明圖片
		}

		if(messageStr != null) {														//文字內容
			sl = new StaticLayout(messageStr,
					textPaintBold,
                    (int)(855 * widthRate+ 0.5),
                    Layout.Alignment.ALIGN_CENTER, 1.0F,
                    0.0F, false);
			float x = 120 * widthRate, y = 1200 * heightRate;
			canvas.translate(x, y);
			sl.draw(canvas);
			canvas.translate(-x, -y);
		}
		
		if(buttonStr != null) {															//按鈕標題
			sl = new StaticLayout(buttonStr,
					textPaintBold,
                    (int)(buttonRectF.width()+ 0.5),
                    Layout.Alignment.ALIGN_CENTER, 1.0F,
                    0.0F, false);
			float x = 153 * widthRate, y = 1728 * heightRate - sl.getHeight() / 2;
			canvas.translate(x, y);
			sl.draw(canvas);
			canvas.translate(-x, -y);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		int tapType = tapButtonType(x, y);
		
		// Any event outside the button, such as a finger sliding off, clears the pressed look at
		// once.
		if(tapType == TAP_IN_NONE && buttonTapNum > TAP_IN_NONE) {								//按鈕狀態
			buttonTapNum = TAP_IN_NONE;
			invalidate();
		}
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:						//按住按鈕，傳遞點選的按鈕種類，重繪
				if(tapType > TAP_IN_NONE) {
					buttonTapNum = tapType;
					invalidate();
				}
				break;
			// Release always clears the pressed look. Sound 4 and the listener fire only when the
			// finger lifts inside the button, wherever it went down.
			case MotionEvent.ACTION_UP: 						//放開按鈕，重繪，傳遞按鈕種類，至監聽器
				buttonTapNum = TAP_IN_NONE;
				invalidate();
				if(tapType > TAP_IN_NONE && onViewClick != null) {
					GameSoundPlay.playSound(context, 4);
					onViewClick.onViewClick(tapType);
				}
				break;
		}
		// Returning true keeps this view receiving the move and up events of each gesture it sees.
		return true;
	}
	
	private int tapButtonType(float x, float y) {							//判斷點選那個按鈕
		if(buttonRectF.contains(x, y)) return TAP_IN_BUTTON;
		return TAP_IN_NONE;
	}
	
	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}
	
	/**
	 * Expects at least three strings: title, message and button label. Fewer throw
	 * ArrayIndexOutOfBoundsException, and a null entry hides that text.
	 */
	public void setText(String... strs) {
		titleStr = strs[0];
		messageStr = strs[1];
		buttonStr = strs[2];
	}
}
