/*
 * Animates up to four coin bitmaps flying in a straight line from a start point to an end point,
 * while counting a reward total upward. setAnimStartAndEndPoints works out the per-frame steps and
 * runs a loop off the UI thread. Each pass of that loop moves the coins, swaps their golden_brick
 * frames, reports a running count through OnAddCoins and calls postInvalidate. onDraw then paints
 * whichever coin bitmaps are set, so these fields are shared between the worker loop and the UI
 * thread. setTotalCoins and setOnAnimationControl must be called before setAnimStartAndEndPoints,
 * and destroyView stops the loop.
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
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class CollectRewardCoinAnimation extends View {
	/**
	 * Per-coin positions in unscaled coordinates; onDraw multiplies them by widthRate and
	 * heightRate.
	 */
	private float coinLocationX1, coinLocationX2, coinLocationX3,
			coinLocationX4;

	private float coinlocationY1, coinlocationY2, coinlocationY3,
			coinlocationY4;

	/**
	 * Current frame bitmap of each coin; null means that coin is not drawn, either because it has
	 * not started yet or because it has finished.
	 */
	private Bitmap coinBmp1, coinBmp2, coinBmp3, coinBmp4;

	private Resources resources;

	/**
	 * Frames each coin has completed, from 0 up to 20.
	 */
	private int animFrame1, animFrame2, animFrame3, animFrame4;

	/**
	 * Distance a coin moves per frame, one twentieth of the start-to-end span.
	 */
	private float xAdd, yAdd;

	/**
	 * Keeps the worker loop running; it is volatile so a false written by destroyView on another
	 * thread is seen by the loop.
	 */
	private volatile boolean flag;

	private int totalCoins;

	public static final int ANIMATION_COINS_END = 3;

	/**
	 * Coins added to the shown count per loop pass; the loop runs 35 passes, so the count ends
	 * near totalCoins.
	 */
	private float peerAddCoins;

	/**
	 * Loop passes so far, multiplied by peerAddCoins to derive the running count.
	 */
	private int totalMoves;

	private OnAnimationControl onAnimationControl;

	private Matrix matrix;

	private float widthRate;

	private float heightRate;

	private Thread animationThread;

	private OnAddCoins onAddCoins;

	public CollectRewardCoinAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scale factors read from preferences under widthRate and heightRate; onDraw uses them to
		// stretch every coin.
		QuestopiaPref pref = new QuestopiaPref(context);
		this.widthRate = pref.getFloat("widthRate");
		this.heightRate = pref.getFloat("heightRate");
		this.resources = getResources();
		this.matrix = new Matrix();
	}

	public void setOnAnimationControl(OnAnimationControl onAnimationControl) {
		this.onAnimationControl = onAnimationControl;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The filter turns on anti-aliasing and bitmap filtering so scaled coins draw smoothly;
		// allocating it on every frame is why the DrawAllocation lint is suppressed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// Each bitmap is read into a local first, so a null written by the worker thread between
		// the check and the draw cannot reach drawBitmap.
		Bitmap bmp1 = this.coinBmp1;
		if (bmp1 != null) {
			this.matrix.reset();
			this.matrix.postTranslate(this.coinLocationX1, this.coinlocationY1);
			// Scaling after translating scales the position too: location (100, 50) with rates 2
			// and 1.5 draws the coin at (200, 75), itself enlarged 2 by 1.5.
			this.matrix.postScale(this.widthRate, this.heightRate);
			canvas.drawBitmap(bmp1, this.matrix, null);
		}
		Bitmap bmp2 = this.coinBmp2;
		if (bmp2 != null) {
			this.matrix.reset();
			this.matrix.postTranslate(this.coinLocationX2, this.coinlocationY2);
			this.matrix.postScale(this.widthRate, this.heightRate);
			canvas.drawBitmap(bmp2, this.matrix, null);
		}
		Bitmap bmp3 = this.coinBmp3;
		if (bmp3 != null) {
			this.matrix.reset();
			this.matrix.postTranslate(this.coinLocationX3, this.coinlocationY3);
			this.matrix.postScale(this.widthRate, this.heightRate);
			canvas.drawBitmap(bmp3, this.matrix, null);
		}
		Bitmap bmp4 = this.coinBmp4;
		if (bmp4 != null) {
			this.matrix.reset();
			this.matrix.postTranslate(this.coinLocationX4, this.coinlocationY4);
			this.matrix.postScale(this.widthRate, this.heightRate);
			canvas.drawBitmap(bmp4, this.matrix, null);
		}
	}

	public void setAnimStartAndEndPoints(final Point start, final Point end) {
		// With no points or nothing to award, the end signal is sent at once without animating;
		// onAnimationControl must already be set or this call throws.
		if (start == null || end == null || this.totalCoins <= 0) {
			this.onAnimationControl.animationControl(ANIMATION_COINS_END);
			return;
		}

		// Example: start.x 0 and end.x 200 give xAdd 10. Frame k places a coin at start plus xAdd
		// times (k + 1), so frame 19 lands exactly on end.
		this.xAdd = (end.x - start.x) / 20.0f;
		this.yAdd = (end.y - start.y) / 20.0f;
		// Example: 70 coins give 2 per pass.
		this.peerAddCoins = this.totalCoins / 35f;
		this.flag = true;

		this.animFrame1 = 0;
		this.animFrame2 = 0;
		this.animFrame3 = 0;
		this.animFrame4 = 0;
		this.totalMoves = 0;

		// Four coins fly along the same path, each starting 5 frames after the previous one
		animationThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Coin 2 begins in the pass where coin 1 reaches frame 5 (pass 4), coin 3 in pass
				// 9 and coin 4 in pass 14. Coin 4 finishes its 20 frames in pass 33, so pass 34
				// ends the loop: 35 passes in all, each sleeping 20 ms.
				while (CollectRewardCoinAnimation.this.flag) {
					if (CollectRewardCoinAnimation.this.animFrame1 < 20) {
						CollectRewardCoinAnimation.this.coinLocationX1 = start.x
								+ CollectRewardCoinAnimation.this.xAdd
								* (CollectRewardCoinAnimation.this.animFrame1 + 1);
						CollectRewardCoinAnimation.this.coinlocationY1 = start.y
								+ CollectRewardCoinAnimation.this.yAdd
								* (CollectRewardCoinAnimation.this.animFrame1 + 1);
						// Each coin cycles golden_brick0 to golden_brick9 twice over its 20
						// frames. All ten drawables must exist in the com.dratavio.questopia
						// package.
						String drawableStr = "golden_brick"
								+ CollectRewardCoinAnimation.this.animFrame1 % 10;
						int drawableId = CollectRewardCoinAnimation.this.resources
								.getIdentifier(drawableStr, "drawable",
										"com.dratavio.questopia");
						CollectRewardCoinAnimation.this.coinBmp1 = ((BitmapDrawable) CollectRewardCoinAnimation.this.resources
								.getDrawable(drawableId)).getBitmap();
						CollectRewardCoinAnimation.this.animFrame1++;
					} else {
						// Once coin 1 has used its 20 frames it stays hidden for the rest of the
						// loop.
						CollectRewardCoinAnimation.this.coinBmp1 = null;
					}

					if (CollectRewardCoinAnimation.this.animFrame2 < 20) {
						// animFrame1 has already been incremented in this pass, so this test first
						// holds in the fifth pass.
						if (CollectRewardCoinAnimation.this.animFrame1 >= 5) {
							String drawableStr = "golden_brick"
									+ CollectRewardCoinAnimation.this.animFrame2 % 10;
							int drawableId = CollectRewardCoinAnimation.this.resources
									.getIdentifier(drawableStr, "drawable",
											"com.dratavio.questopia");
							CollectRewardCoinAnimation.this.coinBmp2 = ((BitmapDrawable) CollectRewardCoinAnimation.this.resources
									.getDrawable(drawableId)).getBitmap();

							CollectRewardCoinAnimation.this.coinLocationX2 = start.x
									+ CollectRewardCoinAnimation.this.xAdd
									* (CollectRewardCoinAnimation.this.animFrame2 + 1);
							CollectRewardCoinAnimation.this.coinlocationY2 = start.y
									+ CollectRewardCoinAnimation.this.yAdd
									* (CollectRewardCoinAnimation.this.animFrame2 + 1);

							CollectRewardCoinAnimation.this.animFrame2++;
						}
					} else {
						CollectRewardCoinAnimation.this.coinBmp2 = null;
					}
					if (CollectRewardCoinAnimation.this.animFrame3 < 20) {
						if (CollectRewardCoinAnimation.this.animFrame1 >= 10) {
							String drawableStr = "golden_brick"
									+ CollectRewardCoinAnimation.this.animFrame3 % 10;
							int drawableId = CollectRewardCoinAnimation.this.resources
									.getIdentifier(drawableStr, "drawable",
											"com.dratavio.questopia");
							CollectRewardCoinAnimation.this.coinBmp3 = ((BitmapDrawable) CollectRewardCoinAnimation.this.resources
									.getDrawable(drawableId)).getBitmap();

							CollectRewardCoinAnimation.this.coinLocationX3 = start.x
									+ CollectRewardCoinAnimation.this.xAdd
									* (CollectRewardCoinAnimation.this.animFrame3 + 1);
							CollectRewardCoinAnimation.this.coinlocationY3 = start.y
									+ CollectRewardCoinAnimation.this.yAdd
									* (CollectRewardCoinAnimation.this.animFrame3 + 1);

							CollectRewardCoinAnimation.this.animFrame3++;
						}
					} else {
						CollectRewardCoinAnimation.this.coinBmp3 = null;
					}

					if (CollectRewardCoinAnimation.this.animFrame4 < 20) {
						if (CollectRewardCoinAnimation.this.animFrame1 >= 15) {
							String drawableStr = "golden_brick"
									+ CollectRewardCoinAnimation.this.animFrame4 % 10;
							int drawableId = CollectRewardCoinAnimation.this.resources
									.getIdentifier(drawableStr, "drawable",
											"com.dratavio.questopia");
							CollectRewardCoinAnimation.this.coinBmp4 = ((BitmapDrawable) CollectRewardCoinAnimation.this.resources
									.getDrawable(drawableId)).getBitmap();

							CollectRewardCoinAnimation.this.coinLocationX4 = start.x
									+ CollectRewardCoinAnimation.this.xAdd
									* (CollectRewardCoinAnimation.this.animFrame4 + 1);
							CollectRewardCoinAnimation.this.coinlocationY4 = start.y
									+ CollectRewardCoinAnimation.this.yAdd
									* (CollectRewardCoinAnimation.this.animFrame4 + 1);

							CollectRewardCoinAnimation.this.animFrame4++;
						}
					} else {
						// Coin 4 finishes last, so its end also stops the loop and sends the end
						// signal. This happens on the worker thread, and the pass still sleeps and
						// reports the final count afterwards.
						CollectRewardCoinAnimation.this.coinBmp4 = null;
						CollectRewardCoinAnimation.this.flag = false;
						CollectRewardCoinAnimation.this.onAnimationControl
								.animationControl(ANIMATION_COINS_END);

					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					CollectRewardCoinAnimation.this.totalMoves++;
					// Rounded to the nearest whole coin: with 70 coins, pass 1 shows 2 and pass 35
					// shows 70, so the last report equals totalCoins up to float rounding.
					int showCoins = (int) (CollectRewardCoinAnimation.this.peerAddCoins
							* CollectRewardCoinAnimation.this.totalMoves + 0.5);
					// The listener is called from the worker thread, not the UI thread.
					if (CollectRewardCoinAnimation.this.onAddCoins != null) {
						CollectRewardCoinAnimation.this.onAddCoins
								.addCoins(showCoins);
					}
					// postInvalidate is used instead of invalidate because this code runs off the
					// UI thread.
					CollectRewardCoinAnimation.this.postInvalidate();
				}
			}
		});

		GBExecutionPool.getExecutor().execute(animationThread);
	}

	/**
	 * Must be set before setAnimStartAndEndPoints, which reads it to decide whether to animate and
	 * how fast to count.
	 */
	public void setTotalCoins(int totalCoins) {
		this.totalCoins = totalCoins;
	}

	public void setOnAddCoins(OnAddCoins onAddCoins) {
		this.onAddCoins = onAddCoins;
	}

	public void destroyView() {

		// Clearing flag ends the loop after its current pass. Unlike a normal finish, no end
		// signal is sent and the last coin bitmaps stay set.
		this.flag = false;
		this.animationThread = null;
	}

	/**
	 * Receives the running count once per loop pass, rising toward totalCoins.
	 */
	public static interface OnAddCoins {
		public void addCoins(int showCoins);
	}
}
