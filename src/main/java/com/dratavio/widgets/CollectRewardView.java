/*
 * Draws a quiz reward screen with a flag, a star per answer, a coin counter built from digit
 * bitmaps, an image of correct answers out of eight, and listening, talking, playback, continue
 * and gold buttons. Positions are fixed design units that each draw turns into pixels by
 * translating first and then scaling by widthRate and heightRate, which are read from preferences.
 * Touches are mapped to button codes by tapButtonType, shown as pressed bitmaps, and reported to
 * the OnViewClick listener. Two background threads redraw through postInvalidate: one steps
 * through the star animation and then notifies OnAnimationControl, and one makes the listening
 * button blink until destroyView.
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
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.ArrayList;

@SuppressLint("DrawAllocation")
public class CollectRewardView extends View {
	private Resources resources;
	/**
	 * Screen pixels per design unit, applied both when drawing and when building the hit
	 * rectangles, so that the two stay aligned.
	 */
	private float widthRate;
	private float heightRate;
	/**
	 * Volatile because the blink thread polls it in its loop while destroyView clears it from
	 * another thread.
	 */
	private volatile boolean isNeedBlink;
	private boolean isBlinkGlow;
	private boolean isCoinNumShow;
	private boolean isHadVoiceToListen;
	private boolean isHadTalkingVoice;
	private boolean isOnRecording;
	private boolean isContinueButtonShow;
	private boolean isVoiceListenComplete;
	private boolean isToastShow;
	private Matrix matrix;
	private StaticLayout sl;
	private TextPaint textPaint;
	private OnViewClick onViewClick;
	private OnAnimationControl onAnimationControl;
	/**
	 * Button code from the previous DOWN or MOVE event, reset to TAP_IN_NONE after UP. It is used
	 * to notice when the finger slides off a button that is still held.
	 */
	private int lastTapType;
	private ArrayList<Integer> answerStats;
	/**
	 * Per-index animation state, filled step by step by the thread in setAnswerStats. It can be
	 * shorter than answerStats while that thread runs.
	 */
	private ArrayList<Integer> starShowStatus;
	private Bitmap topCardboardBmp;
	private Bitmap bottomCardboardBmp;
	private Bitmap continueButtonOffBmp;
	private Bitmap continueButtonBmp;
	private Bitmap continueButtonOnBmp;
	private RectF continueRectF;
	private Bitmap rewardFlagBmp;
	private Bitmap fullStarBmp;
	private Bitmap emptyStarBmp;
	private Bitmap smallStarBmp;
	private Bitmap goldButtonOffBmp;
	private Bitmap goldButtonBmp;
	private Bitmap goldButtonOnBmp;
	private RectF goldRectF;
	private Bitmap listeningOffBmp;
	private Bitmap listeningGlowBmp;
	private Bitmap listeningBmp;
	private Bitmap speechBubbleNormalBmp;
	private Bitmap speechBubbleGlowBmp;
	private Bitmap speechBubbleBmp;
	private Bitmap talkingButtonOffBmp;
	private Bitmap talkingButtonBmp;
	private Bitmap talkingButtonOnBmp;
	private Bitmap[] digitBmps;
	private Bitmap numOfEightBmp;
	private Bitmap notificationBmp;
	private String coinsStr;
	private RectF talkingRectF;
	private RectF listeningRectF;
	private RectF speechBubbleRectF;

	// star show status
	private static final int STAR_STATUS_NOT_SHOW = 0;
	private static final int STAR_STATUS_SHOW_BIG_LEFT = 1;
	private static final int STAR_STATUS_SHOW_SMALL_LEFT = 2;
	private static final int STAR_STATUS_SHOW_BIG_MIDDLE = 3;
	private static final int STAR_STATUS_SHOW_SMALL_RIGHT = 4;

	/**
	 * Codes passed to OnViewClick. TALKING_DOWN and TALKING_UP mark pressing and releasing the
	 * talking button, which is how recording starts and stops.
	 */
	public static final int TAP_IN_BUTTON_LISTENING = 0;
	public static final int TAP_IN_BUTTON_TALKING = 1;
	public static final int TAP_IN_BUTTON_TALKING_DOWN = 2;
	public static final int TAP_IN_BUTTON_TALKING_UP = 3;
	public static final int TAP_IN_BUTTON_CONTINUE = 4;
	public static final int TAP_IN_BUTTON_GOLD = 5;
	public static final int TAP_IN_BUTTON_PLAYBACK_RECORDING = 6;
	private static final int TAP_IN_NONE = -1;

	public static final int ANIMATION_STARS_END = 1;

	public CollectRewardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		resources = getResources();

		// 上方厚紙
		topCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.top_cardboard)).getBitmap();
		// 底部厚紙
		bottomCardboardBmp = ((BitmapDrawable) resources.getDrawable(
				R.drawable.bottom_cardboard_collect_reward)).getBitmap();
		// 星星
		emptyStarBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.empty_star)).getBitmap();
		fullStarBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.full_star)).getBitmap();
		// 金幣按鈕
		goldButtonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_off)).getBitmap();
		goldButtonBmp = goldButtonOffBmp;
		goldButtonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_on)).getBitmap();
		// The hit box uses the bitmap's pixel size as design units, the same way onDraw scales it.
		// With widthRate 0.5 and a 200 px bitmap, it spans x 360.5 to 460.5.
		goldRectF = new RectF(721 * widthRate, 81 * heightRate, (721 + goldButtonBmp.getWidth()) * widthRate,
				(81 + goldButtonBmp.getHeight()) * heightRate);
		// 聆聽按鈕
		listeningOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.message_notification_off)).getBitmap();
		listeningBmp = listeningOffBmp;
		listeningGlowBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.message_notification_glow)).getBitmap();
		// 祈福旗小圖
		rewardFlagBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.reward_flag)).getBitmap();
		// 錄音按鈕
		talkingButtonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.talking_button_off)).getBitmap();
		talkingButtonBmp = talkingButtonOffBmp;
		talkingButtonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.talking_button_on)).getBitmap();
		// 語音播放鍵
		speechBubbleNormalBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.speech_bubble)).getBitmap();
		speechBubbleBmp = speechBubbleNormalBmp;
		speechBubbleGlowBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.speech_bubble_glow)).getBitmap();

		listeningRectF = new RectF(765 * widthRate, 660 * heightRate, (765 + listeningBmp.getWidth()) * widthRate,
				(660 + listeningBmp.getHeight()) * heightRate);
		speechBubbleRectF = new RectF(78 * widthRate, 660 * heightRate, (78 + speechBubbleBmp.getWidth()) * widthRate,
				(660 + speechBubbleBmp.getHeight()) * heightRate);
		talkingRectF = new RectF(20 * widthRate, 1699 * heightRate, (20 + talkingButtonBmp.getWidth()) * widthRate,
				(1699 + talkingButtonBmp.getHeight()) * heightRate);
		// 繼續按鈕
		continueButtonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.continue_button_off)).getBitmap();
		continueButtonBmp = continueButtonOffBmp;
		continueButtonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.continue_button_on)).getBitmap();
		continueRectF = new RectF(610 * widthRate, 1721 * heightRate, (610 + continueButtonBmp.getWidth()) * widthRate,
				(1721 + continueButtonBmp.getHeight()) * heightRate);

		isBlinkGlow = false;
		// 顯示金幣數圖片
		digitBmps = new Bitmap[10];
		// Looks up digit_0 to digit_9 by name, so digitBmps[d] is the bitmap for digit d as
		// indexed in onDraw.
		for (int i = 0; i < 10; i++) {
			int id = resources.getIdentifier(
					"digit_" + i, "drawable", "com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable) resources.getDrawable(
					id)).getBitmap();
		}
		isCoinNumShow = true;
		isHadVoiceToListen = false;
		isHadTalkingVoice = false;
		isContinueButtonShow = false;
		isToastShow = false;

		// The shared matrix is borrowed here to make a half-size copy of the empty star. onDraw
		// resets the matrix before every use.
		matrix = new Matrix();
		matrix.postScale(0.5f, 0.5f);
		smallStarBmp = Bitmap.createBitmap(emptyStarBmp, 0, 0,
				emptyStarBmp.getWidth(), emptyStarBmp.getHeight(), matrix, true);
	}

	public void setOnAnimationControl(OnAnimationControl OnAnimationControl) {
		onAnimationControl = OnAnimationControl;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Turns on anti-aliasing and bitmap filtering because every bitmap is drawn scaled by the
		// matrix.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// 畫上方祈福旗
		int drawValues;
		matrix.reset();
		matrix.postTranslate(39 , 148);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(rewardFlagBmp, matrix, null);
		// 畫星星
		if (answerStats != null) {
			// Entries 0 to 3 fill the top row and later entries fill a second row 88 units lower,
			// 90 units apart. For example, index 5 sits at (1*90+119, 307) = (209, 307).
			drawValues = answerStats.size();
			for (int i = 0; i < drawValues; i++) {
				int status = answerStats.get(i);
				matrix.reset();
				if (i < 4) {
					matrix.postTranslate(i * 90 + 119, 219);
				} else {
					matrix.postTranslate((i-4) * 90 + 119, 219+88);
				}
				matrix.postScale(widthRate, heightRate);
				// The full star is drawn for every entry. For answers equal to 1 whose state has
				// been reached, the state-specific bitmaps are drawn over it.
				canvas.drawBitmap(fullStarBmp, matrix, null);
				// The size check is needed because the animation thread may not have added this
				// index yet.
				if (status == 1 && starShowStatus.size() > i) {
					int showStatus = starShowStatus.get(i);
					switch (showStatus) {
					case STAR_STATUS_SHOW_SMALL_LEFT:
						matrix.reset();
						if (i < 4) {
							matrix.postTranslate(i * 90 + 119, 219);
						} else {
							matrix.postTranslate((i-4) * 90 + 119, 219+88);
						}
						matrix.postScale(widthRate, heightRate);
						canvas.drawBitmap(smallStarBmp, matrix, null);
						break;
					// The empty star is drawn shifted 45 units left and 19 units up from its slot,
					// for example y 200 instead of 219 in the top row.
					case STAR_STATUS_SHOW_BIG_LEFT:
						matrix.reset();
						if (i < 4) {
							matrix.postTranslate(i * 90 + 119 - 45, 200);
						} else {
							matrix.postTranslate((i-4) * 90 + 119 - 45, 219+88-19);
						}
						matrix.postScale(widthRate, heightRate);
						canvas.drawBitmap(emptyStarBmp, matrix, null);
						break;
					default:
						matrix.reset();
						if (i < 4) {
							matrix.postTranslate(i * 90 + 119, 219);
						} else {
							matrix.postTranslate((i-4) * 90 + 119, 219+88);
						}
						matrix.postScale(widthRate, heightRate);
						canvas.drawBitmap(emptyStarBmp, matrix, null);
						// The half-size star 45 units to the right is skipped for the fourth
						// column of each row (i%4 == 3).
						if (showStatus == STAR_STATUS_SHOW_SMALL_RIGHT && i%4 != 3) {
							matrix.reset();
							if (i < 4) {
								matrix.postTranslate(i * 90 + 119 + 45, 219);
							} else {
								matrix.postTranslate((i-4) * 90 + 119 + 45, 219+88);
							}
							matrix.postScale(widthRate, heightRate);
							canvas.drawBitmap(smallStarBmp, matrix, null);
						}
						break;
					}
				}
			}
		}
		
		// 畫上方厚紙
		matrix.reset();
		matrix.postTranslate(0 , 0);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCardboardBmp, matrix, null);
		// 畫金幣按鍵
		matrix.reset();
		matrix.postTranslate(721 , 81);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(goldButtonBmp, matrix, null);
		// Digits are placed right to left, with the last character at x 1014 and each earlier one
		// 40 units further left. For "125", '5' sits at 1014, '2' at 974 and '1' at 934.
		// isCoinNumShow hides the digits while the gold button is pressed.
		if (coinsStr != null && isCoinNumShow) {
			drawValues = coinsStr.length();
			for (int i = drawValues - 1; i >= 0; i--) {
				matrix.reset();
				matrix.postTranslate(1014 - (drawValues - i - 1) * 40, 111);
				matrix.postScale(widthRate, heightRate);
				int value = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
				canvas.drawBitmap(digitBmps[value], matrix, null);
			}
		}
		// 畫答對題數
		if (numOfEightBmp != null) {
			matrix.reset();
			matrix.postTranslate(230 , 425);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(numOfEightBmp, matrix, null);
		}
		// 畫底部厚紙
		matrix.reset();
		matrix.postTranslate(0 , 1671);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);
		// 畫聆聽按鍵
		if (isHadVoiceToListen) {
			matrix.reset();
			matrix.postTranslate(765, 660);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(listeningBmp, matrix, null);
		}
		// 畫口頭報告鍵
		matrix.reset();
		matrix.postTranslate(20, 1699);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(talkingButtonBmp, matrix, null);
		// 畫語音播放鍵
		if (isHadTalkingVoice && !isOnRecording) {
			matrix.reset();
			matrix.postTranslate(78, 660);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(speechBubbleBmp, matrix, null);
		}
		// 畫繼續按鍵
		if (isContinueButtonShow) {
			matrix.reset();
			matrix.postTranslate(610, 1721);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(continueButtonBmp, matrix, null);
		}
		// 畫Toast
		if (isToastShow) {
			// The toast bitmap is centred in a 1080-unit width. The text is then offset 25 units
			// inside it and centred vertically. setShowToast(true) loads the bitmap and builds sl
			// first. The canvas translation is not undone, which works only because this is the
			// last thing drawn.
			float left = 0;
			if(notificationBmp != null){
				left = (1080 - notificationBmp.getWidth()) / 2.0f;
				matrix.reset();
				matrix.postTranslate(left, 1530);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(notificationBmp, matrix, null);
			}
			canvas.translate((25f + left) * widthRate, 1530 * heightRate + (notificationBmp.getHeight() * heightRate - sl.getHeight()) / 2.0f);
			sl.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int thisTapType = tapButtonType(x, y);

		switch (event.getAction()) {
		// Reports TALKING_DOWN and then falls through to the MOVE handling, so that pressed
		// bitmaps and lastTapType are updated for the first touch too.
		case MotionEvent.ACTION_DOWN:
			if (thisTapType == TAP_IN_BUTTON_TALKING && onViewClick != null) {
			    // 開始錄音
				onViewClick.onViewClick(TAP_IN_BUTTON_TALKING_DOWN);
			}
			// 按下時也依照移動的方式更新按鍵狀態
		case MotionEvent.ACTION_MOVE:
			// The finger slid off the talking button while holding it, so recording stops here.
			// lastTapType is cleared so the branch below does not send TALKING_UP a second time.
			if (lastTapType == TAP_IN_BUTTON_TALKING && thisTapType != TAP_IN_BUTTON_TALKING) {
				// 停止錄音
				talkingButtonBmp = talkingButtonOffBmp;
				invalidate();
				if (onViewClick != null) {
					onViewClick.onViewClick(TAP_IN_BUTTON_TALKING_UP);
				}
				lastTapType = TAP_IN_NONE;
			}
			if (thisTapType == TAP_IN_BUTTON_LISTENING) {
				invalidate();
			} else if (thisTapType == TAP_IN_BUTTON_TALKING) {
				talkingButtonBmp = talkingButtonOnBmp;
				invalidate();
			} else if (thisTapType == TAP_IN_BUTTON_CONTINUE) {
				continueButtonBmp = continueButtonOnBmp;
				invalidate();
			} else if (thisTapType == TAP_IN_BUTTON_GOLD) {
				isCoinNumShow = false;
				goldButtonBmp = goldButtonOnBmp;
				invalidate();
			} else if (lastTapType != TAP_IN_NONE) {
				talkingButtonBmp = talkingButtonOffBmp;
				continueButtonBmp = continueButtonOffBmp;
				goldButtonBmp = goldButtonOffBmp;
				isCoinNumShow = true;
				invalidate();
				if (lastTapType == TAP_IN_BUTTON_TALKING) {
				    // 停止錄音
					if (onViewClick != null) {
						onViewClick.onViewClick(TAP_IN_BUTTON_TALKING_UP);
					}
				}
			}
			lastTapType = thisTapType;
			break;
		case MotionEvent.ACTION_UP:
			// Releasing on the talking button sends TALKING_UP. Releasing anywhere else sends that
			// location's code, which is TAP_IN_NONE (-1) outside every button. Listening,
			// continue, gold and playback are therefore reported only on release.
			if (thisTapType == TAP_IN_BUTTON_TALKING) {
			    // 停止錄音
				if (onViewClick != null) {
					onViewClick.onViewClick(TAP_IN_BUTTON_TALKING_UP);
				}
			} else {
				if (onViewClick != null) {
					onViewClick.onViewClick(thisTapType);
				}
			}
			talkingButtonBmp = talkingButtonOffBmp;
			continueButtonBmp = continueButtonOffBmp;
			goldButtonBmp = goldButtonOffBmp;
			isCoinNumShow = true;
			invalidate();
			lastTapType = TAP_IN_NONE;
			break;
		default:
			break;
		}
		// Consuming every event keeps MOVE and UP events coming for the gesture.
		return true;

	}

	/**
	 * The guard keeps a second blink thread from starting while one is running. Every 500 ms the
	 * thread swaps listeningBmp between glow and off, but only while there is unheard voice. It
	 * toggles isBlinkGlow regardless, and redraws a region from the speech bubble's left edge to
	 * the listening button's right edge with a 5 px margin.
	 */
	private void startBlink() {
		if (!isNeedBlink) {
			isNeedBlink = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					while (isNeedBlink) {
						if (!isBlinkGlow) {
							if (isHadVoiceToListen && !isVoiceListenComplete)
								listeningBmp = listeningGlowBmp;
						} else {
							if (isHadVoiceToListen && !isVoiceListenComplete)
								listeningBmp = listeningOffBmp;
						}
						isBlinkGlow = !isBlinkGlow;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						postInvalidate((int) (speechBubbleRectF.left - 5),
								(int) (listeningRectF.top - 5), (int) (listeningRectF.right + 5),
								(int) (listeningRectF.bottom + 5));
					}
				}
			}).start();
		}
	}

	/**
	 * When rectangles overlap, the earlier check wins. Listening and continue count only while
	 * they are shown, but the speech bubble rectangle counts even when the bubble is not drawn.
	 */
	private int tapButtonType(float x, float y) {
		if (talkingRectF.contains(x, y)) {
			return TAP_IN_BUTTON_TALKING;
		} else if (isHadVoiceToListen && listeningRectF.contains(x, y)) {
			return TAP_IN_BUTTON_LISTENING;
		} else if (isContinueButtonShow && continueRectF.contains(x, y)) {
			return TAP_IN_BUTTON_CONTINUE;
		} else if (goldRectF.contains(x, y)) {
			return TAP_IN_BUTTON_GOLD;
		} else if (speechBubbleRectF.contains(x, y)) {
			return TAP_IN_BUTTON_PLAYBACK_RECORDING;
		}
		return TAP_IN_NONE;
	}

	public void setOnViewClick(OnViewClick onViewClick) {
		this.onViewClick = onViewClick;
	}

	/**
	 * Synchronously, this counts entries equal to 1 and loads the matching fraction image. The
	 * thread waits 1500 ms, then steps each correct entry through BIG_LEFT, SMALL_LEFT,
	 * BIG_MIDDLE, SMALL_RIGHT and back to BIG_MIDDLE at 75 ms per step, while other entries get
	 * NOT_SHOW at once. On the last index it calls onAnimationControl, so setOnAnimationControl
	 * must come first. An empty list never sends the end event.
	 */
	public void setAnswerStats(final ArrayList<Integer> stats) {
		answerStats = stats;
		starShowStatus = new ArrayList<Integer>();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				int i;
				int length = stats.size();
				for (i = 0; i < length; i++) {
					int status = stats.get(i);
					if (status == 1) {
						// Each pass adds exactly one entry, so this add lands at index i and the
						// later set(i) calls update it.
						starShowStatus.add(STAR_STATUS_SHOW_BIG_LEFT);
						postInvalidate();
						try {
							Thread.sleep(75);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						starShowStatus.set(i, STAR_STATUS_SHOW_SMALL_LEFT);
						postInvalidate();
						try {
							Thread.sleep(75);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						starShowStatus.set(i, STAR_STATUS_SHOW_BIG_MIDDLE);
						postInvalidate();
						try {
							Thread.sleep(75);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						starShowStatus.set(i, STAR_STATUS_SHOW_SMALL_RIGHT);
						postInvalidate();
						try {
							Thread.sleep(75);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						starShowStatus.set(i, STAR_STATUS_SHOW_BIG_MIDDLE);
						postInvalidate();
					} else {
						starShowStatus.add(STAR_STATUS_NOT_SHOW);
					}
					if (i == length-1) {
						onAnimationControl.animationControl(ANIMATION_STARS_END);
					}
				}
			}
		}).start();
		// 計算答對題數
		int trueNum = 0;
		for (Integer stat : stats) {
			if (stat == 1) {
				trueNum++;
			}
		}
		// For example, 5 correct entries load "fraction_5_8", and none loads "fraction_0_8".
		int id = resources.getIdentifier("fraction_" + trueNum + "_8", "drawable", "com.dratavio.questopia");
		numOfEightBmp = ((BitmapDrawable) resources.getDrawable(id)).getBitmap();
	}

	/**
	 * The notification bitmap is loaded on the first call. The text layout is built only on the
	 * first show and reused afterwards. Its width is the bitmap width minus 50 units, which leaves
	 * the 25-unit margin that onDraw offsets by.
	 */
	public void setShowToast(boolean isShow) {
		isToastShow = isShow;
		if(notificationBmp == null){
			notificationBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.notification_show)).getBitmap();
		}
		if(isShow && textPaint == null){
            textPaint = new TextPaint();
    		textPaint.setAntiAlias(true);
    		textPaint.setTextSize(50*widthRate);
    		textPaint.setColor(resources.getColor(
    				R.color.brown));
    		sl = new StaticLayout(resources.getString(
    				R.string.replaceing_the_previous_recording),
    				textPaint, (int)((notificationBmp.getWidth() - 50) * widthRate),
    				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		}
		invalidate();
	}

	public void setOnRecording(boolean isOnRecording) {
		this.isOnRecording = isOnRecording;
		invalidate();
	}

	public void setContinueButtonShow(boolean isShow) {
		isContinueButtonShow = isShow;
		invalidate();
	}

	/**
	 * Uses postInvalidate, so it can be called off the UI thread. The setters that call invalidate
	 * need the UI thread.
	 */
	public void setCoins(int coins) {
		coinsStr = String.valueOf(coins);
		postInvalidate();
	}

	/**
	 * Passing true starts the blink thread. Passing false neither stops the thread nor redraws,
	 * although onDraw and tapButtonType stop using the button once the flag is false.
	 */
	public void setHadVoiceToListen(boolean hadVoice) {
		isHadVoiceToListen = hadVoice;
		if (isHadVoiceToListen) {
			postInvalidate();
			startBlink();
		}
	}

	/**
	 * Also marks listening complete, which stops the blink thread from swapping bitmaps so the
	 * glow stays on.
	 */
	public void voiceStartListen() {
		isVoiceListenComplete = true;
		listeningBmp = listeningGlowBmp;
		invalidate();
	}

	/**
	 * Shows the off bitmap, and the completed flag keeps the blink thread from changing it.
	 */
	public void setVoiceListenComplete() {
		isVoiceListenComplete = true;
		listeningBmp = listeningOffBmp;
		invalidate();
	}

	public void playBackvoiceStartListen() {
		speechBubbleBmp = speechBubbleGlowBmp;
		invalidate();
	}

	public void setPlayBackVoiceListenComplete(boolean hadVoice) {
		speechBubbleBmp = speechBubbleNormalBmp;
		invalidate();
	}

	/**
	 * Always resets the bubble to its normal bitmap, but redraws only when a voice is present.
	 */
	public void setHadTalkingVoice(boolean hadVoice) {
		isHadTalkingVoice = hadVoice;
		speechBubbleBmp = speechBubbleNormalBmp;
		if(isHadTalkingVoice)
			postInvalidate();
	}

	public boolean isHadTalkingVoice(){
		return isHadTalkingVoice;
	}
	
	/**
	 * Returns design units, not screen pixels: the gold button's left edge and its vertical
	 * centre, using the height of whichever gold bitmap is current.
	 */
	public Point getCoinAnimEndPoint(){
		return new Point(721, goldButtonBmp.getHeight() / 2 + 81);
	}
	
	/**
	 * The blink thread exits once it next checks the flag, which can be up to one 500 ms sleep
	 * later.
	 */
	public void destroyView(){
		isNeedBlink = false;
	}
}
