/*
 * Draws a city screen's overlay: a top cardboard strip with a map button and a settings button, a
 * drop-down menu that slides out from behind that strip, a bottom cardboard strip and a centred
 * city name. All positions are written in design units and scaled by widthRate and heightRate,
 * both when drawing and when building the touch rectangles. Touches are classified by
 * tapButtonType. The map button and the three menu entries report to the OnViewClick callback,
 * while the settings button starts MenuAnimThread on the shared executor. That thread moves
 * menuLocationY and flips isMenuShow and isAnimStop, which onDraw and onTouchEvent read on the UI
 * thread, and the view handles no new touch or close request until isAnimStop is true again.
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

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class CityTopAndBottomView extends View {

	private Context context;
	/** widthRate和heightRate分别为屏幕比例尺 */
	private float widthRate,heightRate;
	private Resources resources;
	private Bitmap topCardboardBmp, mapButtonOffBmp, mapButtonBmp, mapButtonOnBmp, settingButtonOffBmp, settingButtonBmp, 
				   settingButtonOnBmp, menuBmp, coverBmp, bottomCarboardBmp;
	private RectF settingRectF, shareRectF, wareHouseRectF, settingButtonRectF, mapButtonRectF;
	private QuestopiaPref questopiaPref;
	
	/**
	 * flag keeps MenuAnimThread looping; isAnimStop is false while the menu moves and blocks
	 * touches; isMenuShow is true once the menu has fully slid out.
	 */
	private boolean flag,isAnimStop, isMenuShow;
	private MenuAnimThread menuAnimThread;
	/* local offset of menu;speedvar每次增加（可变更）,根据不同的按钮状态所定菜单的top和bottom位移 */
	private int menuTop, menuBottom,menuLocationY, speedVar;
	private Matrix matrix;
	/* 该变量记录点击位置*/
	private int tapType, lastTapType;
	/**
	 * The tap values are ordered so that comparisons work: -1 is nothing, 0 and 1 are the top
	 * buttons, and 2 or more is a menu entry.
	 */
	private static final int TAP_IN_NONE = -1;
	
	/* map和settingButton按钮的状态 */
	public static final int TAP_IN_BUTTON_MAP = 0, TAP_IN_BUTTON_SETTING = 1;
	/* 菜单上三个按钮的点击状态 */
	public static final int TAP_TYPE_IN_WARE_HOURSE_RECT = 2, TAP_TYPE_IN_SHARE_RECT = 3, TAP_TYPE_IN_SETTING_RECT = 4;
	
	private OnViewClick onViewClick;
	/* 城市的所有文本,String和StaticLayout */
	private String cityName;
	private TextPaint textPaint;
	private StaticLayout sl;

	public CityTopAndBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		questopiaPref=new QuestopiaPref(context);
		widthRate=questopiaPref.getFloat("widthRate");
		heightRate=questopiaPref.getFloat("heightRate");
		resources=getResources();
		topCardboardBmp=((BitmapDrawable)resources.getDrawable(R.drawable.top_cardboard)).getBitmap();
		
		mapButtonOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.map_button_off)).getBitmap();
		mapButtonBmp = mapButtonOffBmp;
		mapButtonOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.map_button_on)).getBitmap();
		// Hit rectangles are in screen pixels: the design offset and the unscaled bitmap size are
		// both scaled, matching how onDraw places the same bitmap. With widthRate 0.5, for
		// example, the map button starts at x 5.5.
		mapButtonRectF = new RectF(11*widthRate, 21*heightRate, (11+mapButtonBmp.getWidth())*widthRate,(21+mapButtonBmp.getHeight())*heightRate);
		
		settingButtonOffBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.settings_button_off_city)).getBitmap();
		settingButtonBmp = settingButtonOffBmp;
		settingButtonOnBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.settings_button_on_city)).getBitmap();
		settingButtonRectF = new RectF(807*widthRate, 27*heightRate, (807+settingButtonBmp.getWidth())*widthRate,(27+settingButtonBmp.getHeight())*heightRate);
		
		menuBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.city_page_menu)).getBitmap();
		/* 如不选择none，将显示选择框，可能选中设置、分享、仓库 */
		coverBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.selection)).getBitmap();
		// The three menu entry rectangles are fixed at the menu's shown position and sized by the
		// selection frame; touches on them only count while isMenuShow is true.
		settingRectF = new RectF();
		settingRectF.left = 844.5f*widthRate;
		settingRectF.right = (float)(844.5+coverBmp.getWidth())*widthRate;
		settingRectF.top = 220*heightRate;
		settingRectF.bottom = (220+coverBmp.getHeight())*heightRate;
		shareRectF = new RectF();
		shareRectF.left = 844.5f*widthRate;
		shareRectF.right = (float)(844.5+coverBmp.getWidth())*widthRate;
		shareRectF.top = 324*heightRate;
		shareRectF.bottom = (324+coverBmp.getHeight())*heightRate;
		wareHouseRectF = new RectF();
		wareHouseRectF.left = (float)(844.5*widthRate);
		wareHouseRectF.right = (float)(844.5+coverBmp.getWidth())*widthRate;
		wareHouseRectF.top = 421*heightRate;
		wareHouseRectF.bottom = (421+coverBmp.getHeight())*heightRate;
		
		bottomCarboardBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.bottom_cardboard_city)).getBitmap();
		
		matrix = new Matrix();
		
		// menuLocationY ends at menuBottom, so the menu starts hidden, and isAnimStop being true
		// lets the first touch through.
		menuTop = 97;
		menuLocationY = menuTop;
		menuBottom = -208;
		menuLocationY = menuBottom;
		isMenuShow = false;
		isAnimStop = true;	
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		if(matrix != null){
			/* outlook menu */
			matrix.reset();
			// Each bitmap is translated in design units and then scaled, so the offset is scaled
			// too and the menu lands at 810*widthRate. The menu is drawn before the top cardboard
			// so that the strip covers its hidden part.
			matrix.postTranslate(810, menuLocationY);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(menuBmp, matrix, null);
			/* 如果菜单已经显示,且点击了相应的按钮,则将亮色的*/
			if(isMenuShow && tapType >= 2){
				/* 投影选择框 */
				matrix.reset();
				// The selection frame is drawn over the entry being pressed, at the same design
				// offsets used for the hit rectangles.
				if(tapType == TAP_TYPE_IN_WARE_HOURSE_RECT){//warehouse
					matrix.postTranslate(844.5f, 421);
				}else if(tapType == TAP_TYPE_IN_SHARE_RECT){//share
					matrix.postTranslate(844.5f, 324);
				}else if(tapType == TAP_TYPE_IN_SETTING_RECT){//setting
					matrix.postTranslate(844.5f, 220);
				}
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(coverBmp, matrix, null);	
			}
			/* widget top */
			matrix.reset();
			matrix.postTranslate(0, 0);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(topCardboardBmp, matrix, null);
			/* 左上map按钮 */
			matrix.reset();
			matrix.postTranslate(11, 21);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(mapButtonBmp, matrix, null);
			/* 右上settingButton按钮 */
			matrix.reset();
			matrix.postTranslate(807, 27);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(settingButtonBmp, matrix, null);
			/* 底部bottomCardboard */
			matrix.reset();
			matrix.postTranslate(0,1763);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bottomCarboardBmp, matrix, null);
			/* widget 文本 */
			if(cityName != null){
				// The layout is as wide as the scaled top strip and centred in it, then shifted
				// down 50 design units; textPaint only exists after setTypeface, so that call must
				// come before a city name is drawn.
				sl = new StaticLayout(cityName, textPaint, (int) (topCardboardBmp.getWidth() * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
				canvas.translate(0, 50*heightRate);
				sl.draw(canvas);
			}	
		}
	}
	/**	回调函数*/
	public void onViewClick(OnViewClick onViewClick){
		this.onViewClick = onViewClick;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the menu animates, every touch goes to the default View handling, so the settings
		// button cannot be triggered again mid-slide.
		if(isAnimStop){
			float x = event.getX();
			float y = event.getY();
			tapType = tapButtonType(x, y);
			/* 如果点击到菜单 */
			if(tapType >= TAP_TYPE_IN_WARE_HOURSE_RECT){
				// A menu entry is consumed only while the menu is shown. Its highlight stays on
				// from DOWN until UP, when the callback fires and tapType is cleared to hide the
				// frame; with the menu hidden, the touch ends at return false.
				if(isMenuShow){
					if(event.getAction() == MotionEvent.ACTION_UP){
						if(onViewClick != null){
							onViewClick.onViewClick(tapType);
						}
						tapType = TAP_IN_NONE;
					}
					invalidate();
					return true;
				}
			}else{
				// For the top buttons, DOWN and MOVE only update the pressed look; the action
				// happens on UP.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if(tapType == TAP_IN_BUTTON_MAP){
						mapButtonBmp = mapButtonOnBmp;
						invalidate();	
					}else if(tapType == TAP_IN_BUTTON_SETTING){
						// Moving onto the settings button releases the map button's pressed look.
						mapButtonBmp = mapButtonOffBmp;
						invalidate();
					}else if(lastTapType != TAP_IN_NONE){
						mapButtonBmp = mapButtonOffBmp;
						invalidate();
					}
					lastTapType = tapType;
					// Touches on a button are consumed here; a touch outside both buttons falls
					// into the UP branch, which with tapType -1 only resets the map bitmap and
					// returns false.
					if(tapType >TAP_IN_NONE){
						return true;
					}
					// falls through: outside the buttons the map button is reset
				case MotionEvent.ACTION_UP:	
					if(tapType == TAP_IN_BUTTON_MAP){
						if(onViewClick != null){
							onViewClick.onViewClick(tapType);
						}
					}else if(tapType == TAP_IN_BUTTON_SETTING){
						// Releasing on the settings button swaps its bitmap to the state the menu
						// is heading to and starts one slide; isAnimStop is set false before the
						// thread runs, so a second slide cannot start.
						GameSoundPlay.playSound(context, 5);
						if(isMenuShow){
							settingButtonBmp = settingButtonOffBmp; 
						}else{
							settingButtonBmp = settingButtonOnBmp;
						}
						flag = true;
						isAnimStop = false;
						menuAnimThread = new MenuAnimThread();
						GBExecutionPool.getExecutor().execute(menuAnimThread);
					}
					mapButtonBmp = mapButtonOffBmp;
					invalidate();
					if(tapType > TAP_IN_NONE){
						return true;
					}
					break;	
				}
			}
			return false;
		}
		return super.onTouchEvent(event);		
	}
	/* 外部可调用方法 */
	public void closeSettingButton(){
		// Closes the menu from outside with the same sound and slide as the settings button, but
		// only when the menu is fully shown and not moving; otherwise the call does nothing.
		if(isMenuShow && isAnimStop){
			GameSoundPlay.playSound(context, 5);
			settingButtonBmp = settingButtonOffBmp; 
			flag = true;
			isAnimStop = false;
			menuAnimThread = new MenuAnimThread();
			GBExecutionPool.getExecutor().execute(menuAnimThread);
		}
	}
	
	public void setTypeface(Typeface typeface){
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		// Text size is 70 design units scaled by widthRate alone.
		textPaint.setTextSize(70*widthRate);
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
	}
	public void setCityName(String cityName){
		this.cityName = cityName;
		invalidate();
	}
	
	//////////////////////内部方法////////////////////////////////////////////////
	/* 判断点击的按钮 */
	private int tapButtonType(float x, float y){
		int type = TAP_IN_NONE;
		// The first matching rectangle wins, with the top buttons checked first, so a point inside
		// two areas counts as the earlier one.
		if(mapButtonRectF.contains(x, y)){
			type = TAP_IN_BUTTON_MAP;
		}else if(settingButtonRectF.contains(x, y)){
			type = TAP_IN_BUTTON_SETTING;
		}else if(wareHouseRectF.contains(x, y)){
			type = TAP_TYPE_IN_WARE_HOURSE_RECT;
		}else if(shareRectF.contains(x, y)){
			type = TAP_TYPE_IN_SHARE_RECT;
		}else if(settingRectF.contains(x, y)){
			type = TAP_TYPE_IN_SETTING_RECT;
		}
		return type;
	}
	/* 菜单上移下移动画 */
	class MenuAnimThread extends Thread{
		@Override
		public void run() {
			// Each pass moves the menu one step toward the other limit, sleeps about 5 ms and
			// posts a redraw. On passing the limit it snaps to it, flips isMenuShow, clears
			// isAnimStop and flag, and resets speedVar to 1. From speedVar 1, the 305-unit slide
			// takes steps of 1 up to 10 units, 36 steps in all.
			while(flag){
				/* 菜单上的动画效果 */
				if(isMenuShow){//向上移动
					menuLocationY -= speedVar;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(menuLocationY < menuBottom){
						menuLocationY = menuBottom;
						isAnimStop = true;
						isMenuShow = false;
						flag = false;
						speedVar = 1;
					}
				}else{//向下移动
					menuLocationY += speedVar;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(menuLocationY > menuTop){
						menuLocationY = menuTop;
						isAnimStop = true;
						isMenuShow = true;
						flag = false;
						speedVar = 1;

					}
				}
				// postInvalidate is used because this loop runs off the UI thread.
				postInvalidate();
				if(speedVar < 10){
					speedVar ++;
				}
			}
		}
	}
}
