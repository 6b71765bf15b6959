/*
 * Draws a question screen from fixed bitmaps laid out in design units and scaled by widthRate and
 * heightRate. It shows the question text, a gold button with coin digits, and a second button: a
 * skip button in watch mode, or in guess mode a cheat button with a price, a blinking glow and a
 * name banner. setInWhichActivity must run before drawing or touch, because it builds cheatRectF
 * and the mode bitmaps. Touches swap bitmaps for a pressed look and report taps to
 * QuestionOnClickView. Enabling cheats starts a 15-second countdown, then a thread toggles the
 * glow, and blinkLock lets only the latest thread toggle.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class GuessQuestionView extends View {

	/**
	 * Results of tapButtonType, passed to QuestionOnClickView.OnClick.
	 */
	public static final int TAP_IN_BUTTON_GOLD = 1;
	public static final int TAP_IN_BUTTON_CHEAT = 2;
	public static final int TAP_IN_NONE = -1;

	/**
	 * Modes for setInWhichActivity: watch shows a skip button; guess shows the cheat button, its
	 * price and a name banner.
	 */
	public static final int IN_ACTIVITY_WATCH = 0;
	public static final int IN_ACTIVITY_GUESS = 1;

	private int inWhichActivity;

	private Bitmap topCarboardBmp;
	private Bitmap bottomCardboardBmp;
	private Bitmap skipOnBmp;
	private Bitmap skipOffBmp;
	private Bitmap skipBmp;
	private Bitmap goldButtonOffBmp;
	private Bitmap goldButtonOnBmp;
	private Bitmap goldButtonBmp;
	private Bitmap questionBoxBmp;
	private Bitmap[] digitBmps;

	private Resources resources;
	private float widthRate;
	private float heightRate;

	private Matrix matrix;

	private String coinsStr;
	private boolean isCoinNumShow;

	/**
	 * Starts at 0, not TAP_IN_NONE, so the first touch outside both buttons still resets their
	 * bitmaps.
	 */
	private int lastTapType;

	private Bitmap cheatButtonOnBmp;
	private Bitmap cheatButtonOffBmp;
	private Bitmap cheatButtonBmp;
	private Bitmap cheatButtonBlowBmp;

	/**
	 * Read by the blink thread and the handler; cheat presses and clicks count only while it is
	 * true.
	 */
	private boolean isCanTapCheat;
	private CountDownTimer countDownTimer;
	/**
	 * The only thread allowed to toggle the glow; guarded by blinkLock together with
	 * isCheatBlinkShow.
	 */
	private Thread blinkThread;
	private final Object blinkLock = new Object();

	/**
	 * Screen-pixel hit area of the second button, built by setInWhichActivity; also the base of
	 * the area redrawn around the glow.
	 */
	private RectF cheatRectF;

	private StaticLayout sl;
	private String text;
	private TextPaint textPaint;

	/**
	 * Milliseconds of countdown before the cheat button starts blinking.
	 */
	private static final long DELAY_TIME = 15000L;
	private boolean isCheatBlinkShow;
	private String userName;
	private RectF goldRectF;
	private Paint paint;
	private Bitmap showNameBmp;
	public QuestionOnClickView onClickView;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Runs on the looper of the thread that built the view. When enabled, the countdown
			// restarts. When disabled, the blink owner is cleared so the running thread exits at
			// its next check, the glow is hidden, an area 20 design units wider than the button is
			// redrawn, and the countdown is cancelled.
			if (isCanTapCheat) {
				startCountDownTimer();
			} else {
				synchronized (blinkLock) {
					blinkThread = null;
					isCheatBlinkShow = false;
				}
				invalidate((int) (cheatRectF.left - widthRate * 20), (int) (cheatRectF.top - heightRate * 20), (int) (cheatRectF.right + widthRate * 20), (int) (cheatRectF.bottom + heightRate * 20));
				stopCountTimer();
			}
		}
	};

	public GuessQuestionView(Context context, AttributeSet attr) {
		super(context, attr);
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");

		resources = getResources();
		topCarboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.top_cardboard_question)).getBitmap();
		bottomCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.bottom_cardboard_collect_reward)).getBitmap();
		goldButtonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_off_question)).getBitmap();
		goldButtonBmp = goldButtonOffBmp;
		goldButtonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.gold_button_on_question)).getBitmap();
		questionBoxBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.line_question_box)).getBitmap();
		// Gold button hit area: design origin (0, 1689), sized by its bitmap, scaled to screen
		// pixels.
		goldRectF = new RectF(0, 1689 * heightRate, goldButtonBmp.getWidth() * widthRate, (goldButtonBmp.getHeight() + 1689) * heightRate);

		digitBmps = new Bitmap[10];

		for (int i = 0; i < 10; i++) {
			String resource = "digit_" + i;
			// Loads digit_0 to digit_9 by name, so digitBmps[d] draws digit d.
			int imageResource = resources.getIdentifier(resource, "drawable", "com.dratavio.questopia");
			digitBmps[i] = ((BitmapDrawable) resources.getDrawable(imageResource)).getBitmap();
		}

		isCanTapCheat = false;
		isCoinNumShow = true;

		matrix = new Matrix();
	}

	public void setInWhichActivity(int inWhichActivity, String userName) {

		this.inWhichActivity = inWhichActivity;
		if (inWhichActivity == IN_ACTIVITY_WATCH) {
			skipOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.skip_off)).getBitmap();
			skipBmp = skipOffBmp;
			skipOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.skip_on)).getBitmap();

			cheatRectF = new RectF(744 * widthRate, 1692 * heightRate, (skipBmp.getWidth() + 744) * widthRate, (skipBmp.getHeight() + 1692) * heightRate);
		} else {
			if (userName != null) {
				// shorten long names to the first word, at most 15 characters
				if (userName.length() > 15) {
					// Example: a 20-letter name with no space stays whole after the split, is cut
					// to 15 letters, and then " says" is appended.
					userName = userName.split(" ")[0];
					if (userName.length() > 15) {
						userName = userName.substring(0, 15);
					}
				}
				userName = userName + " says";
			}
			this.userName = userName;

			showNameBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.notification_show)).getBitmap();
			cheatButtonOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.cheat_button_off)).getBitmap();
			cheatButtonBmp = cheatButtonOffBmp;
			cheatButtonOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.cheat_button_on)).getBitmap();
			cheatButtonBlowBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.cheat_button_glow)).getBitmap();

			// Same design origin as the skip button, sized from the cheat bitmap.
			cheatRectF = new RectF(744 * widthRate, 1692 * heightRate, (cheatButtonBmp.getWidth() + 744) * widthRate, (cheatButtonBmp.getHeight() + 1692) * heightRate);

			paint = new Paint();
			// Paint for the cheat price label.
			paint.setTextSize(40 * widthRate);
			paint.setColor(resources.getColor(R.color.gold));
		}
	}

	public void setCanTapCheat(boolean isOpen) {
		this.isCanTapCheat = isOpen;
		// Posting a message makes the timer and blink changes run on the handler's thread,
		// whichever thread calls this.
		handler.sendEmptyMessage(0);
	}

	public void setTypeface(Typeface typeface) {

		// textPaint is only created here, so this must run before any question text or name banner
		// is drawn.
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(50 * widthRate);
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setCoins(int coins) {
		coinsStr = String.valueOf(coins);
		invalidate();
	}

	public void stopCountTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	public void startCountDownTimer() {
		// Cancelling first leaves at most one pending countdown. After 15 s without a restart,
		// onFinish starts blinking; ticks are ignored.
		stopCountTimer();
		countDownTimer = new CountDownTimer(DELAY_TIME, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				startBlinkCheatButton();

			}
		}.start();
	}

	private void startBlinkCheatButton() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (isCanTapCheat) {
					synchronized (blinkLock) {
						// Exits once cheating is disabled or blinkThread has been replaced or
						// cleared. The flag flips every 500 ms, so the glow is on for half a
						// second and off for half.
						if (!isCanTapCheat || blinkThread != Thread.currentThread()) {
							break;
						}
						isCheatBlinkShow = !isCheatBlinkShow;
					}
					postInvalidate((int) (cheatRectF.left - widthRate * 20), (int) (cheatRectF.top - heightRate * 20), (int) (cheatRectF.right + widthRate * 20), (int) (cheatRectF.bottom + heightRate * 20));
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Assigned before start so the new thread's first ownership check passes.
		synchronized (blinkLock) {
			blinkThread = thread;
		}
		thread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Filters bitmap scaling so the scaled artwork is smoothed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		matrix.reset();
		matrix.postTranslate(0, 0);
		// Each bitmap is translated in design units and then scaled, so its position and size both
		// follow widthRate and heightRate.
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(topCarboardBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(0, 153);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(questionBoxBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(0, 1671);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(bottomCardboardBmp, matrix, null);

		matrix.reset();
		matrix.postTranslate(0, 1689);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(goldButtonBmp, matrix, null);

		int length;
		if (coinsStr != null && isCoinNumShow) {

			length = coinsStr.length();
			// Digit i sits at design x 30 + 40 * i; for 125 coins the digits land at 30, 70 and
			// 110. Each character is parsed into an index of digitBmps.
			for (int i = length - 1; i >= 0; i--) {
				matrix.reset();
				matrix.postTranslate(30 + i * 40, 1719);
				matrix.postScale(widthRate, heightRate);
				int num = Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
				canvas.drawBitmap(digitBmps[num], matrix, null);
			}
		}

		matrix.reset();
		matrix.postTranslate(744, 1692);
		matrix.postScale(widthRate, heightRate);

		if (inWhichActivity == IN_ACTIVITY_GUESS) {
			canvas.drawBitmap(cheatButtonBmp, matrix, null);
			// The price label is drawn straight in screen pixels at the scaled design point (815,
			// 1740).
			canvas.drawText(String.valueOf(18), 815 * widthRate, 1740 * heightRate, paint);

			if (isCheatBlinkShow) {
				matrix.reset();
				// The glow is drawn 26 design units up and left of the button's origin.
				matrix.postTranslate(718, 1666);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(cheatButtonBlowBmp, matrix, null);
			}

			if (showNameBmp != null && userName != null) {

				// The name banner is drawn at 80% scale from design (48, 14).
				float rateWidth = widthRate * 0.8f;
				float rateHeight = heightRate * 0.8f;
				matrix.reset();
				matrix.postTranslate(48, 14);
				matrix.postScale(rateWidth, rateHeight);
				canvas.drawBitmap(showNameBmp, matrix, null);

				sl = new StaticLayout(userName, textPaint, (int) (showNameBmp.getWidth() * rateWidth + 0.5), Layout.Alignment.ALIGN_CENTER, 1, 0, false);

				float dx = 48 * rateWidth;
				// Centres the layout vertically in the banner, leaving out a 10-unit bottom band,
				// then offsets it by the banner's top.
				float dy = (showNameBmp.getHeight() - 10) * rateHeight - sl.getHeight();
				dy = dy / 2 + 14 * rateHeight;

				canvas.translate(dx, dy);
				sl.draw(canvas);
				// Undoes the translation so later drawing keeps its origin.
				canvas.translate(-dx, -dy);
			}

		} else {
			if (skipBmp != null) {
				canvas.drawBitmap(skipBmp, matrix, null);
			}
		}

		if (text != null) {
			// Question text wraps at 900 design units and is centred in the 342-unit band that
			// starts where the question box does.
			sl = new StaticLayout(text, textPaint, (int) (900 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1, 0, false);

			float dx = 30 * widthRate;
			float dy = 342 * heightRate - sl.getHeight();
			dy = dy / 2 + 153 * heightRate;

			canvas.translate(dx, dy);
			sl.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		// Hit rectangles hold screen pixels, so the raw event coordinates are compared directly.
		int tapType = tapButtonType(x, y);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:

			// While pressed, the gold button shows its on bitmap and the coin digits are hidden;
			// the cheat button looks pressed only while cheating is allowed.
			if (tapType == TAP_IN_BUTTON_GOLD) {
				goldButtonBmp = goldButtonOnBmp;
				isCoinNumShow = false;
				invalidate();
			} else if (tapType == TAP_IN_BUTTON_CHEAT) {

				if (inWhichActivity == IN_ACTIVITY_GUESS) {
					if (isCanTapCheat) {
						cheatButtonBmp = cheatButtonOnBmp;
					}
				} else {
					skipBmp = skipOnBmp;
				}
				invalidate();
			} else if (lastTapType != TAP_IN_NONE) {
				goldButtonBmp = goldButtonOffBmp;
				isCoinNumShow = true;

				if (inWhichActivity == IN_ACTIVITY_GUESS) {
					cheatButtonBmp = cheatButtonOffBmp;
				} else {
					skipBmp = skipOffBmp;
				}
				invalidate();
			}
			lastTapType = tapType;
			break;
		case MotionEvent.ACTION_UP:
			// Gold taps are reported only in guess mode, cheat taps only while allowed, and skip
			// taps always; every bitmap is then reset.
			if (tapType == TAP_IN_BUTTON_GOLD) {
				if (inWhichActivity == IN_ACTIVITY_GUESS) {
					if (onClickView != null) {
						onClickView.OnClick(tapType);
					}
				}
			} else if (tapType == TAP_IN_BUTTON_CHEAT) {

				if (inWhichActivity == IN_ACTIVITY_GUESS) {
					if (onClickView != null && isCanTapCheat) {
						onClickView.OnClick(tapType);
					}
				} else {
					if (onClickView != null) {
						onClickView.OnClick(tapType);
					}
				}
			}
			goldButtonBmp = goldButtonOffBmp;
			isCoinNumShow = true;
			if (inWhichActivity == IN_ACTIVITY_GUESS) {
				cheatButtonBmp = cheatButtonOffBmp;
			} else {
				skipBmp = skipOffBmp;
			}
			invalidate();
			break;
		}

		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}

	private int tapButtonType(float x, float y) {

		// Gold is checked first, so a point inside both areas counts as gold.
		if (goldRectF.contains(x, y)) {
			return TAP_IN_BUTTON_GOLD;
		} else if (cheatRectF.contains(x, y)) {
			return TAP_IN_BUTTON_CHEAT;
		} else {
			return TAP_IN_NONE;
		}
	}

	public void setQuestionOnClickView(QuestionOnClickView onClickView) {
		this.onClickView = onClickView;
	}

	/**
	 * Cancels the countdown and stops the blink thread.
	 */
	public void destroyView() {
		stopCountTimer();
		synchronized (blinkLock) {
			// The blink thread compares itself with blinkThread, so clearing it makes a running
			// thread exit after its current sleep.
			blinkThread = null;
		}
	}
}
