/*
 * Draws a settings screen laid out in fixed design coordinates and scaled to the device by the
 * widthRate and heightRate values read from preferences. onDraw paints in layers: portrait, frame,
 * top cardboard and player name, five list buttons, the sound on/off pair, two small link buttons,
 * bottom bar with gold and back buttons, then all labels. onTouchEvent maps each touch to a button
 * index through tapButtonType, highlights it while pressed, and on release either changes the
 * stored sound setting or passes the index to the OnViewClick listener. setTypeface must be called
 * before the first draw, because it is the only place textPaint is created.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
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
import com.dratavio.questopia.utils.Util;

@SuppressLint("DrawAllocation")
public class SettingPageView extends View {
	/**
	 * Values 0 to 6 double as indices into buttonsRectF and buttonsStr, so tapButtonType can
	 * return the loop index directly for those buttons.
	 */
	public static final int TAP_IN_MORE_GAMES_BUTTON = 0;
	public static final int TAP_IN_RESTORE_PURCHASES_BUTTON = 1;
	public static final int TAP_IN_WAREHOUSE_BUTTON = 2;
	public static final int TAP_IN_CONTACT_US_BUTTON = 3;
	public static final int TAP_IN_LOGOUT_BUTTON = 4;
	public static final int TAP_IN_PRIVACY_POLICY_BUTTON = 5;
	public static final int TAP_IN_TERMS_OF_SERVICE_BUTTON = 6;
	public static final int TAP_IN_GOLD_BUTTON = 7;
	public static final int TAP_IN_BACK_BUTTON = 8;
	public static final int TAP_IN_SOUND_OFF_BUTTON = 9;
	public static final int TAP_IN_SOUND_ON_BUTTON = 10;
	private static final int TAP_IN_NONE = -1;

	private Bitmap topCardboardBmp;
	private Bitmap bottomCardboardBmp;
	private Bitmap frameBmp;
	private Bitmap goldOffBmp;
	private Bitmap goldOnBmp;
	private Bitmap backOffBmp;
	private Bitmap backOnBmp;
	private Bitmap buttonBackGroundBmp;
	private Bitmap buttonOffBmp;
	private Bitmap buttonOnBmp;
	private Bitmap soundOnBmp;
	private Bitmap soundOffBmp;
	/**
	 * Indexed by digit value: digitBmps[3] holds the drawable named digit_3.
	 */
	private Bitmap[] digitBmps;
	private Bitmap portraitBmp;
	/**
	 * Entries 0 to 4 are the stacked list buttons and entries 5 and 6 are the two small bottom
	 * buttons, all in screen pixels.
	 */
	private RectF[] buttonsRectF;
	private RectF portraitRectF;
	private RectF goldRectF;
	private RectF backRectF;
	private RectF soundOnRectF;
	private RectF soundOffRectF;
	/**
	 * Source rectangle covering the whole sound bitmap, reused by both sound buttons in onDraw.
	 */
	private Rect soundRect;
	private Matrix matrix;
	/**
	 * Index of the button drawn in its pressed state, or TAP_IN_NONE.
	 */
	private int buttonTapNum;
	private String[] buttonsStr;
	private String coinsStr;
	private String playerName;
	private boolean isSoundOpen;
	/**
	 * Multiplier from design X coordinates to screen pixels; at 0.5 a design X of 150 becomes 75
	 * px.
	 */
	private float widthRate;
	private float heightRate;
	private TextPaint textPaint;
	private StaticLayout sl;
	private Context context;
	private Resources resources;
	private QuestopiaPref questopiaPref;
	private OnViewClick onViewClick;
	private String onStr;
	private String offStr;

	public SettingPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		resources = context.getResources();
		questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");

		topCardboardBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.top_cardboard)).getBitmap();
		bottomCardboardBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
		frameBmp = ((BitmapDrawable) resources
				.getDrawable(R.drawable.picture_frame_setting)).getBitmap();

		goldOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_off_question)).getBitmap();
		goldOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_on_question)).getBitmap();
		backOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_off)).getBitmap();
		backOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_on)).getBitmap();
		buttonBackGroundBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.button_background)).getBitmap();
		buttonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.button_off)).getBitmap();
		buttonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.button_on)).getBitmap();
		soundOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.dialog_box_button_on)).getBitmap();
		soundOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.dialog_box_button_off)).getBitmap();

		int soundBtnWidth = soundOnBmp.getWidth();
		int soundBtnHeight = soundOnBmp.getHeight();
		soundRect = new Rect(0, 0, soundBtnWidth, soundBtnHeight);
		// The sound rectangles are positioned in scaled design units, but their size is half the
		// bitmap's pixel size and is not multiplied by the rates.
		soundOffRectF = new RectF(655 * widthRate, 780 * heightRate, 655 * widthRate + soundOffBmp.getWidth() * 0.5F,
				780 * heightRate + soundOffBmp.getHeight() * 0.5F);
		soundOnRectF = new RectF(780 * widthRate, 780 * heightRate, 780 * widthRate + soundOnBmp.getWidth() * 0.5F,
				780 * heightRate + soundOnBmp.getHeight() * 0.5F);

		digitBmps = new Bitmap[10];
		for (int i = 0; i < 10; i++) {
			int id = resources.getIdentifier("digit_" + i, "drawable",
					"com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable) resources.getDrawable(id))
					.getBitmap();
		}

		// Design rectangle 414..663 by 189..462, so the portrait is stretched to 249 by 273 design
		// units whatever size it has.
		portraitRectF = new RectF(414 * widthRate, 189 * heightRate,
				(414 + 249) * widthRate, (189 + 273) * heightRate);
		goldRectF = new RectF(0 * widthRate, 1698 * heightRate,
				(0 + goldOffBmp.getWidth()) * widthRate, (1698 + goldOffBmp
						.getHeight()) * heightRate);
		backRectF = new RectF(759 * widthRate, 1692 * heightRate,
				(759 + backOffBmp.getWidth()) * widthRate, (1692 + backOffBmp
						.getHeight()) * heightRate);
		// Each list button is 216 design units below the previous one: row 2 starts at 522 + 2 *
		// 216 = 954.
		buttonsRectF = new RectF[7];
		for (int i = 0; i < 5; i++) {
			buttonsRectF[i] = new RectF(150 * widthRate, (522 + i * 216)
					* heightRate, (150 + buttonOffBmp.getWidth()) * widthRate,
					(522 + i * 216 + buttonOffBmp.getHeight())*heightRate);
		}
		// The two small buttons use fixed 450 by 120 design rectangles, and onDraw stretches the
		// button bitmap to fill them.
		buttonsRectF[5] = new RectF(50*widthRate,(1580)*heightRate,(500)*widthRate,1700*heightRate);
		buttonsRectF[6] = new RectF(580*widthRate,(1580)*heightRate,(1030)*widthRate,1700*heightRate);

		buttonsStr = new String[7];
		buttonsStr[0] = resources.getString(R.string.more_games);
		buttonsStr[1] = resources.getString(R.string.sound);
		buttonsStr[2] = resources.getString(R.string.ware_house);
		buttonsStr[3] = resources.getString(R.string.contact_us);
		buttonsStr[4] = resources.getString(R.string.logout);
		buttonsStr[5] = resources.getString(R.string.privacy_policy);
		buttonsStr[6] = resources.getString(R.string.terms_of_service);
		
		offStr =  resources.getString(R.string.off);
		onStr = resources.getString(R.string.on);

		// Sound is treated as on unless the preference was stored as false.
		isSoundOpen = questopiaPref.getBooleanValueDefaultValueTrue("isSoundOpen");
		matrix = new Matrix();
		buttonTapNum = TAP_IN_NONE;
	}

	/**
	 * Replaces the label of button 4 and reloads the portrait; a null portrait is skipped by
	 * onDraw.
	 */
	public void resetView(String loginBtnString){
		buttonsStr[4] = loginBtnString;
		portraitBmp = Util.base64ToBitmap(getContext());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Turns on anti-aliasing and bitmap filtering for every draw, which smooths the bitmaps
		// when they are scaled.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// draw portrait
		if (portraitBmp != null) {
			Rect src = new Rect(0, 0, portraitBmp.getWidth(),
					portraitBmp.getHeight());
			canvas.drawBitmap(portraitBmp, src, portraitRectF, null);
		}
		// Translating before scaling means the design offset is scaled too: with widthRate 0.5 the
		// frame's left edge lands at 342 * 0.5 = 171 px, drawn at half size.
		matrix.reset();
		matrix.postTranslate(342, 117);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(frameBmp, matrix, null);
		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCardboardBmp, matrix, null);
		// The name is laid out as wide as the scaled top cardboard and centred in it; adding 0.5
		// before the int cast rounds the width.
		if (playerName != null) {
			textPaint.setTextSize(70 * widthRate);
			sl = new StaticLayout(playerName, textPaint,
					(int) (topCardboardBmp.getWidth() * widthRate + 0.5),
					Layout.Alignment.ALIGN_CENTER, 1, 0.0F, false);
			// The canvas is shifted down for the name and shifted back immediately so later
			// drawing keeps the original origin.
			float translateY = 30*heightRate;
			canvas.translate(0, translateY);
			sl.draw(canvas);
			canvas.translate(0, -translateY);
		}

		// draw buttons
		for (int i = 0; i < 5; i++) {
			matrix.reset();
			// The background strip starts at X 0 and 18 units above the button itself, which sits
			// at X 150 and Y 522 + i * 216.
			matrix.postTranslate(0, 504 + i * 216);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(buttonBackGroundBmp, matrix, null);

			matrix.reset();
			matrix.postTranslate(150, 522 + i * 216);
			matrix.postScale(widthRate, heightRate);
			if (buttonTapNum != i) {
				canvas.drawBitmap(buttonOffBmp, matrix, null);
			} else {
				canvas.drawBitmap(buttonOnBmp, matrix, null);
			}
		}
		
		// The sound images are swapped instead of chosen per button, so the button matching the
		// current state always shows soundOnBmp.
		if(isSoundOpen){
			canvas.drawBitmap(soundOffBmp, soundRect, soundOffRectF, null);
			canvas.drawBitmap(soundOnBmp, soundRect, soundOnRectF, null);
		}else{
			canvas.drawBitmap(soundOnBmp, soundRect, soundOffRectF, null);
			canvas.drawBitmap(soundOffBmp, soundRect, soundOnRectF, null);
		}
		
		// draw sound off && on labels
		textPaint.setTextSize(40 * widthRate);
		// The label on the selected side is white and the other brown; with sound on, "off" is
		// brown and "on" is white.
		if(isSoundOpen){
			textPaint.setColor(resources.getColor(R.color.brown));
		}else{
			textPaint.setColor(Color.WHITE);
		}
		sl = new StaticLayout(offStr, textPaint,
				(int) (soundOffRectF.width() + 0.5), Layout.Alignment.ALIGN_CENTER,
				1, 0.0F, false);
		float left = soundOffRectF.left;
		// Centres the label vertically in its button by subtracting half the layout height from
		// the rectangle's centre.
		float top = soundOffRectF.centerY() - sl.getHeight() / 2;
		canvas.translate(left, top);
		sl.draw(canvas);
		canvas.translate(-left, -top);
		
		if(isSoundOpen){
			textPaint.setColor(Color.WHITE);
		}else{
			textPaint.setColor(resources.getColor(R.color.brown));
		}
		sl = new StaticLayout(onStr, textPaint,
				(int) (soundOffRectF.width() + 0.5), Layout.Alignment.ALIGN_CENTER,
				1, 0.0F, false);
		left = soundOnRectF.left;
		top = soundOnRectF.centerY() - sl.getHeight() / 2;
		canvas.translate(left, top);
		sl.draw(canvas);
		canvas.translate(-left, -top);
		

		// draw privacy policy button
		if (buttonTapNum != TAP_IN_PRIVACY_POLICY_BUTTON) {
			// Source rectangle is the whole bitmap, so the pressed or normal image is stretched
			// into buttonsRectF[5].
			Rect src = new Rect(0, 0, buttonOffBmp.getWidth(),
					buttonOffBmp.getHeight());
			canvas.drawBitmap(buttonOffBmp, src, buttonsRectF[5], null);
		} else {
			Rect src = new Rect(0, 0, buttonOnBmp.getWidth(),
					buttonOnBmp.getHeight());
			canvas.drawBitmap(buttonOnBmp, src, buttonsRectF[5], null);
		}
		// draw terms of service button
		if (buttonTapNum != TAP_IN_TERMS_OF_SERVICE_BUTTON) {
			Rect src = new Rect(0, 0, buttonOffBmp.getWidth(),
					buttonOffBmp.getHeight());
			canvas.drawBitmap(buttonOffBmp, src, buttonsRectF[6], null);
		} else {
			Rect src = new Rect(0, 0, buttonOnBmp.getWidth(),
					buttonOnBmp.getHeight());
			canvas.drawBitmap(buttonOnBmp, src, buttonsRectF[6], null);
		}
		// draw bottom cardboard
		matrix.reset();
		// The bottom bar is painted after the small buttons, so anything it covers is hidden.
		matrix.postTranslate(0, 1686);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);
		matrix.reset();
		matrix.postTranslate(0, 1698);
		matrix.postScale(widthRate, heightRate);
		if (buttonTapNum != TAP_IN_GOLD_BUTTON) {
			canvas.drawBitmap(goldOffBmp, matrix, null);
			// Digits are shown only while the gold button is not pressed.
			if (coinsStr != null) {
				int length = coinsStr.length();
				// Each digit's X position depends only on its index, so the reverse loop gives the
				// same picture: coins 125 draws 1 at 30, 2 at 70 and 5 at 110 design units.
				for (int i = length - 1; i >= 0; i--) {
					matrix.reset();
					matrix.postTranslate(40 * i + 30, 1719);
					matrix.postScale(widthRate, heightRate);
					// Each character must be 0 to 9: a negative count puts a '-' here, which
					// Integer.parseInt rejects with an exception.
					int num = Integer.parseInt(String.valueOf(coinsStr
							.charAt(i)));
					canvas.drawBitmap(digitBmps[num], matrix, null);
				}
			}
		} else {
			canvas.drawBitmap(goldOnBmp, matrix, null);
		}
		matrix.reset();
		matrix.postTranslate(759, 1692);
		matrix.postScale(widthRate, heightRate);
		if (buttonTapNum != TAP_IN_BACK_BUTTON) {
			canvas.drawBitmap(backOffBmp, matrix, null);
		} else {
			canvas.drawBitmap(backOnBmp, matrix, null);
		}

		// draw buttons string
		textPaint.setTextSize(65 * widthRate);
		// From here the canvas translations accumulate with no restore, so each label position
		// depends on every translation before it.
		textPaint.setColor(resources.getColor(R.color.brown));
		for (int i = 0; i < 5; i++) {
			sl = new StaticLayout(buttonsStr[i], textPaint,
					(int) (buttonsRectF[i].width() + 0.5), Layout.Alignment.ALIGN_NORMAL,
					1, 0.0F, false);
			// Row 0 moves to X 220 and the row's vertical centre minus 10 units; each later row
			// only adds the 216-unit row spacing.
			if (i == 0) {
				canvas.translate(220 * widthRate,buttonsRectF[i].centerY() - sl.getHeight() / 2 - 10 *heightRate);
			} else {
				canvas.translate(0, 216 * heightRate);
			}

			sl.draw(canvas);
		}

		// After the loop the origin is at row 4's label, so the offsets below are relative to it.
		textPaint.setTextSize(40 * widthRate);
		// draw privacy policy
		sl = new StaticLayout(buttonsStr[5], textPaint,
				(int) (buttonsRectF[5].width() + 0.5), Layout.Alignment.ALIGN_NORMAL,
				1, 0.0F, false);
		// Moves from row 4's label to the privacy label: X becomes (220 - 120) = 100 units and Y
		// 180 units lower.
		canvas.translate(-120 * widthRate, 180 * heightRate);
		sl.draw(canvas);

		// draw terms of service
		sl = new StaticLayout(buttonsStr[6], textPaint,
				(int) (buttonsRectF[6].width() + 0.5), Layout.Alignment.ALIGN_NORMAL,
				1, 0.0F, false);
		// Terms label sits 540 units right of the privacy label, at X 640.
		canvas.translate(540 * widthRate, 0);
		sl.draw(canvas);
	}

	/**
	 * Stores the count as text so onDraw can pick one digit bitmap per character.
	 */
	public void setCoins(int coins) {
		coinsStr = String.valueOf(coins);
		invalidate();
	}

	public void setPlayerName(String name) {
		playerName = name;
		invalidate();
	}

	/**
	 * Always returns true so the view keeps receiving the move and up events of a gesture it
	 * started.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int tapBtnNum = tapButtonType(x, y);
		// Moving off every button clears the highlight, so releasing outside leaves nothing
		// selected.
		if (tapBtnNum == TAP_IN_NONE) {
			if (buttonTapNum > -1) {
				buttonTapNum = TAP_IN_NONE;
				invalidate();
			}
		}
		// A press only highlights; actions run on release, and only if the finger is still over a
		// button.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (tapBtnNum > -1) {
				buttonTapNum = tapBtnNum;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			buttonTapNum = TAP_IN_NONE;
			invalidate();
			// The highlight was cleared above, so tapBtnNum here is the button under the release
			// point.
			if (tapBtnNum > -1) {
				if(tapBtnNum == TAP_IN_SOUND_OFF_BUTTON){
					isSoundOpen = false;
					questopiaPref.putBoolean("isSoundOpen", isSoundOpen);
					invalidate();
				}else if(tapBtnNum == TAP_IN_SOUND_ON_BUTTON){
					isSoundOpen = true;
					questopiaPref.putBoolean("isSoundOpen", isSoundOpen);
					GameSoundPlay.playSound(context, 4);
					invalidate();
				}else if (onViewClick != null) {
					GameSoundPlay.playSound(context, 4);
					onViewClick.onViewClick(tapBtnNum);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Creates the shared TextPaint used for every label; before this call textPaint is null.
	 */
	public void setTypeface(Typeface typefaceOfTitle) {
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(60 * widthRate);
		textPaint.setTypeface(typefaceOfTitle);
		textPaint.setColor(resources.getColor(R.color.brown));
	}

	/**
	 * Checks run in a fixed order, and where rectangles overlap the earlier check wins: back,
	 * gold, sound off, sound on, then buttons 0 to 6.
	 */
	private int tapButtonType(float x, float y) {
		if (backRectF.contains(x, y)) {
			return TAP_IN_BACK_BUTTON;
		} else if (goldRectF.contains(x, y)) {
			return TAP_IN_GOLD_BUTTON;
		} else if(soundOffRectF.contains(x,y)){
			return TAP_IN_SOUND_OFF_BUTTON;
		}else if(soundOnRectF.contains(x,y)){
			return TAP_IN_SOUND_ON_BUTTON;
		}
		else {
			// The loop index is returned as is, matching constants 0 to 6.
			for (int i = 0; i < 7; i++) {
				if (buttonsRectF[i].contains(x, y)) {
					return i;
				}
			}
			return TAP_IN_NONE;
		}
	}

	/**
	 * The listener receives the TAP_IN value of each released button other than the two sound
	 * buttons.
	 */
	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}
}
