/*
 * Draws a reward-collection scene from eight stacked bitmap layers, several of them swinging back
 * and forth, plus two portraits and, when no box is earned, looping sleep frames. setAnswerStats
 * turns the count of correct answers into a box count, loads the layer bitmaps and picks the swing
 * ranges and speeds. startAnimation must come after it, because the background loop reads those
 * ranges. A looping task advances four angles and a frame counter every 100 ms and requests a
 * redraw, while a second thread cross-fades box images and then reports ANIMATION_BOXS_END to the
 * registered callback. All positions are in one fixed design coordinate space, scaled by the
 * stored width and height rates.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

import java.util.ArrayList;

/**
 * The suppression covers the draw filter and source Rect objects that onDraw creates on every
 * call.
 */
@SuppressLint("DrawAllocation")
public class CollectRewardAnimation extends View {
	/**
	 * Size of bitmaps; slot 4 has no resource of its own and holds the outgoing box image, and
	 * slots 3 and 4 may be null.
	 */
	private static final int ANIMATION_LAYER_NUM = 8;
	/**
	 * Code sent to the callback when the box phase is over: at once when no box was earned, or
	 * after the last cross-fade step.
	 */
	public static final int ANIMATION_BOXS_END = 2;
	private Bitmap peerPortraitBmp, myPortraitBmp;
	/**
	 * Alpha carriers for the two box layers, created in startBoxAnimation; onDraw passes them even
	 * while null, which Canvas.drawBitmap accepts as default painting.
	 */
	private Paint boxPaint1, boxPaint2;
	private Bitmap[] bitmaps, leftZZZBmps, rightZZZBmps;
	private Matrix matrix;
	// 说明：
	// widthRate为动画中所有图像在x轴的伸长或缩小倍数，heightRate为所有图像在y轴的伸长或缩小倍数。
	private float heightRate, widthRate;
	// boxNum表示宝箱数量，boxLocation为两个宝箱图像的绘制位置
	private int boxNum, boxLocationX1, boxLocationY1, boxLocationX2,
			boxLocationY2;
	// degrees1~4分别表示第1~4个角度，用于控制动画元素图像的旋转角度。
	private int degrees1, degrees2, degrees3, degrees4;
	// detalDegrees1~4分别表示第1~4个角度的变化值。即仅以第1个角度为例，在整个动画中，degrees1是从一个临界值变化到另一个临界值，
	// 并再回返，以此往复...
	private int detalDegrees1, detalDegrees2, detalDegrees3, detalDegrees4;
	// myLeftDegreeArrange[0]和myLeftDegreeArrange[1]分别为degrees2的两个临界角度。
	// myRightDegreeArrange、oppLeftDegreeArrange、oppRightDegreeArrange分别对应degrees4、degrees3、degrees1。
	private int[] myLeftDegreeArrange, myRightDegreeArrange,
			oppLeftDegreeArrange, oppRightDegreeArrange;
	// isNormalDirection1~4分别表示degrees1~4的变化方向。
	private boolean isNormalDirection1 = true, isNormalDirection2 = true,
			isNormalDirection3 = true, isNormalDirection4 = true;
	/**
	 * Already multiplied by the rates in the constructor, so onDraw draws the portraits into them
	 * without the matrix.
	 */
	private RectF myPortraitRectF, peerPortraitRectF;
	private Thread animationThread;
	private Resources resources;
	/**
	 * frameNum wraps at this value, which keeps it a valid index into leftZZZBmps and
	 * rightZZZBmps.
	 */
	private static final int ZZZ_FRAME_SIZE = 15;
	private int frameNum = 0;
	/**
	 * Volatile so that the loop thread sees destroyView clearing it.
	 */
	private volatile boolean flag;
	/**
	 * startAnimation calls this without a null check, so it must be set before then.
	 */
	private OnAnimationControl onAnimationControl;

	public void setOnAnimationControl(
			OnAnimationControl getAnimationCurrentTimeSlice) {
		this.onAnimationControl = getAnimationCurrentTimeSlice;
	}

	public CollectRewardAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		resources = this.getResources();
		// Design coordinates times the rates; with widthRate 0.5, for example, the left edge of my
		// portrait lands at 86.5.
		myPortraitRectF = new RectF(173 * widthRate, 986 * heightRate,
				341 * widthRate, 1154 * heightRate);
		peerPortraitRectF = new RectF(737 * widthRate, 1000 * heightRate,
				902 * widthRate, 1164 * heightRate);
		// My portrait is loaded through Util and rounded with a radius equal to its width; it
		// stays null if none is found.
		myPortraitBmp = Util.base64ToBitmap(context);
		if (myPortraitBmp != null) {
			myPortraitBmp = Util.toRoundCorner(myPortraitBmp,
					myPortraitBmp.getWidth());
		}
		matrix = new Matrix();
		flag = true;
		// The thread is only constructed here; startAnimation hands it to the executor.
		animationThread = new Thread(new Runnable() {
			public void run() {
				while (flag) {
					// 第1个处理degrees2的代码
					if (isNormalDirection2) {
						if (myLeftDegreeArrange[0] < myLeftDegreeArrange[1]) {
							degrees2 += detalDegrees2;
							if (degrees2 >= myLeftDegreeArrange[1])
								isNormalDirection2 = false;
						} else {
							degrees2 -= detalDegrees2;
							if (degrees2 <= myLeftDegreeArrange[1])
								isNormalDirection2 = false;
						}
					} else {
						if (myLeftDegreeArrange[0] < myLeftDegreeArrange[1]) {
							degrees2 -= detalDegrees2;
							if (degrees2 <= myLeftDegreeArrange[0])
								isNormalDirection2 = true;
						} else {
							degrees2 += detalDegrees2;
							if (degrees2 >= myLeftDegreeArrange[0])
								isNormalDirection2 = true;
						}
					}
					// 第2个处理degrees4的代码
					if (isNormalDirection4) {
						if (myRightDegreeArrange[0] < myRightDegreeArrange[1]) {
							degrees4 += detalDegrees4;
							if (degrees4 >= myRightDegreeArrange[1])
								isNormalDirection4 = false;
						} else {
							degrees4 -= detalDegrees4;
							if (degrees4 <= myRightDegreeArrange[1])
								isNormalDirection4 = false;
						}
					} else {
						if (myRightDegreeArrange[0] < myRightDegreeArrange[1]) {
							degrees4 -= detalDegrees4;
							if (degrees4 <= myRightDegreeArrange[0])
								isNormalDirection4 = true;
						} else {
							degrees4 += detalDegrees4;
							if (degrees4 >= myRightDegreeArrange[0])
								isNormalDirection4 = true;
						}
					}
					// 第3个处理degrees1的代码
					if (isNormalDirection1) {
						if (oppRightDegreeArrange[0] < oppRightDegreeArrange[1]) {
							degrees1 += detalDegrees1;
							if (degrees1 >= oppRightDegreeArrange[1])
								isNormalDirection1 = false;
						} else {
							degrees1 -= detalDegrees1;
							if (degrees1 <= oppRightDegreeArrange[1])
								isNormalDirection1 = false;
						}
					} else {
						if (oppRightDegreeArrange[0] < oppRightDegreeArrange[1]) {
							degrees1 -= detalDegrees1;
							if (degrees1 <= oppRightDegreeArrange[0])
								isNormalDirection1 = true;
						} else {
							degrees1 += detalDegrees1;
							if (degrees1 >= oppRightDegreeArrange[0])
								isNormalDirection1 = true;
						}
					}
					// 第4个处理degrees3的代码
					if (isNormalDirection3) {
						if (oppLeftDegreeArrange[0] < oppLeftDegreeArrange[1]) {
							degrees3 += detalDegrees3;
							if (degrees3 >= oppLeftDegreeArrange[1])
								isNormalDirection3 = false;
						} else {
							degrees3 -= detalDegrees3;
							if (degrees3 <= oppLeftDegreeArrange[1])
								isNormalDirection3 = false;
						}
					} else {
						if (oppLeftDegreeArrange[0] < oppLeftDegreeArrange[1]) {
							degrees3 -= detalDegrees3;
							if (degrees3 <= oppLeftDegreeArrange[0])
								isNormalDirection3 = true;
						} else {
							degrees3 += detalDegrees3;
							if (degrees3 >= oppLeftDegreeArrange[0])
								isNormalDirection3 = true;
						}
					}
					// One sleep frame per pass, so the 15 frames loop every 1.5 seconds.
					frameNum = (frameNum + 1) % ZZZ_FRAME_SIZE;
					try {
						// About ten updates per second; postInvalidate is used because this loop
						// is not on the UI thread.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					postInvalidate();
				}
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Turns on antialiasing and bitmap filtering for the scaled and rotated layers.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (bitmaps != null) {
			// Every layer is reset, moved to its design position, rotated about a pivot given in
			// design coordinates, then scaled last, so offset and pivot both follow the screen
			// rates. Layers are painted back to front in this order.
			matrix.reset();
			matrix.postTranslate(625, 1220);
			// The pivot x is 625 plus the layer's width, so layer 0 swings about its top-right
			// corner.
			matrix.postRotate(degrees1, 625 + bitmaps[0].getWidth(), 1220);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bitmaps[0], matrix, null);
			matrix.reset();
			matrix.postTranslate(230, 1220);
			// Layers 1 and 7 share the pivot at 230,1220 but turn by degrees2 and degrees4
			// separately.
			matrix.postRotate(degrees2, 230, 1220);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bitmaps[1], matrix, null);
			matrix.reset();
			matrix.postTranslate(720, 980);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bitmaps[2], matrix, null);
			// Layer 3 is null until startBoxAnimation loads it and stays null with no box; layer 4
			// stays null until the second box step. Their paints carry the cross-fade alpha.
			if (bitmaps[3] != null) {
				matrix.reset();
				matrix.postTranslate(boxLocationX1, boxLocationY1);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bitmaps[3], matrix, boxPaint1);
			}
			if (bitmaps[4] != null) {
				matrix.reset();
				matrix.postTranslate(boxLocationX2, boxLocationY2);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bitmaps[4], matrix, boxPaint2);
			}
			matrix.reset();
			matrix.postTranslate(150, 960);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bitmaps[5], matrix, null);
			matrix.reset();
			matrix.postTranslate(650, 1200);
			matrix.postRotate(degrees3, 650 + bitmaps[6].getWidth(), 1200);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bitmaps[6], matrix, null);
			matrix.reset();
			matrix.postTranslate(230, 1220);
			matrix.postRotate(degrees4, 230, 1220);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bitmaps[7], matrix, null);
			// Sleep frames exist only when setAnswerStats chose zero boxes.
			if (leftZZZBmps != null) {
				matrix.reset();
				matrix.postTranslate(320, 910);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(leftZZZBmps[frameNum], matrix, null);
			}
			if (rightZZZBmps != null) {
				matrix.reset();
				matrix.postTranslate(440, 910);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(rightZZZBmps[frameNum], matrix, null);
			}
			// Portraits are painted last, on top, stretching the whole source bitmap into the
			// prepared rectangles.
			if (peerPortraitBmp != null) {
				Rect bmpRect = new Rect(0, 0, peerPortraitBmp.getWidth(),
						peerPortraitBmp.getHeight());
				canvas.drawBitmap(peerPortraitBmp, bmpRect, peerPortraitRectF,
						null);
			}
			if (myPortraitBmp != null) {
				Rect bmpRect = new Rect(0, 0, myPortraitBmp.getWidth(),
						myPortraitBmp.getHeight());
				canvas.drawBitmap(myPortraitBmp, bmpRect, myPortraitRectF, null);
			}
		}
	}

	public void setAnswerStats(ArrayList<Integer> answerStats) {
		int correctAnswerNum = 0;
		// Only entries equal to 1 count as correct; any other value is ignored.
		for (int stats : answerStats) {
			if (stats == 1)
				correctAnswerNum++;
		}
		bitmaps = new Bitmap[ANIMATION_LAYER_NUM];
		for (int i = 0; i < ANIMATION_LAYER_NUM; i++) {
			if (i == 4)
				continue;
			// Slots 0 to 3 use suffixes 0 to 3 and slots 5 to 7 use suffixes 4 to 6, one less,
			// because slot 4 is skipped; slot 3 loads no resource here either.
			String resourceName = "collect_reward_animation_";
			if (i > 4) {
				resourceName += i - 1;
			} else {
				resourceName += i;
			}
			int identifier;
			// Integer division rounding up: 0 correct gives 0 boxes, 1 or 2 give 1, 3 gives 2, 7
			// gives 4.
			if (i == 3) {// 处理-宝箱-动画
				// 每答对两题得一个宝箱（向上取整）。
				boxNum = (correctAnswerNum + 1) / 2;
				
				// Each box count sets a bound pair, a start angle and a step per 100 ms for the
				// four angles; in these branches every angle starts at its bound 0.
				if (boxNum > 0) {// 如果有宝箱
					if (boxNum == 1) {
						myLeftDegreeArrange = new int[] { -90, 0 };
						myRightDegreeArrange = new int[] { 90, 60 };
						oppLeftDegreeArrange = new int[] { -60, -70 };
						oppRightDegreeArrange = new int[] { 30, 0 };
						degrees2 = -90;
						detalDegrees2 = 9;
						degrees4 = 90;
						detalDegrees4 = 3;
						degrees3 = -60;
						detalDegrees3 = 1;
						degrees1 = 30;
						detalDegrees1 = 3;
					} else if (boxNum == 2) {
						myLeftDegreeArrange = new int[] { 30, 60 };
						myRightDegreeArrange = new int[] { 90, 120 };
						oppLeftDegreeArrange = new int[] { -60, -120 };
						oppRightDegreeArrange = new int[] { -60, -90 };
						degrees2 = 30;
						detalDegrees2 = 1;
						degrees4 = 90;
						detalDegrees4 = 1;
						degrees3 = -60;
						detalDegrees3 = 2;
						degrees1 = -60;
						detalDegrees1 = 1;
					} else if (boxNum == 3) {
						myLeftDegreeArrange = new int[] { 0, -30 };
						myRightDegreeArrange = new int[] { 0, 30 };
						oppLeftDegreeArrange = new int[] { -30, 0 };
						oppRightDegreeArrange = new int[] { -30, 0 };
						degrees2 = 0;
						detalDegrees2 = 1;
						degrees4 = 0;
						detalDegrees4 = 1;
						degrees3 = -30;
						detalDegrees3 = 1;
						degrees1 = -30;
						detalDegrees1 = 1;
					} else if (boxNum == 4) {
						myLeftDegreeArrange = new int[] { -30, -60 };
						myRightDegreeArrange = new int[] { 90, -30 };
						oppLeftDegreeArrange = new int[] { -60, 60 };
						oppRightDegreeArrange = new int[] { 0, 30 };
						degrees2 = -30;
						detalDegrees2 = 1;
						degrees4 = 90;
						detalDegrees4 = 4;
						degrees3 = -60;
						detalDegrees3 = 4;
						degrees1 = 0;
						detalDegrees1 = 1;
					}
				} else {// 如果一个宝箱都没有
					// Here the angles start outside their ranges. degrees2 and degrees1 have step
					// 0 and stay at 90 and -90. degrees4 falls from 90 by 2 to 30, then swings
					// between 30 and 60; degrees3 rises from -90 to -30, then swings between -60
					// and -30.
					myLeftDegreeArrange = new int[] { 60, 60 };
					myRightDegreeArrange = new int[] { 60, 30 };
					oppLeftDegreeArrange = new int[] { -60, -30 };
					oppRightDegreeArrange = new int[] { -60, -30 };
					degrees2 = 90;
					detalDegrees2 = 0;
					degrees4 = 90;
					detalDegrees4 = 2;
					degrees3 = -90;
					detalDegrees3 = 2;
					degrees1 = -90;
					detalDegrees1 = 0;
					bitmaps[i] = null;
					// Instead of a box image, 15 sleep frames per side are loaded by the names
					// left_zzz_j and right_zzz_j.
					leftZZZBmps = new Bitmap[ZZZ_FRAME_SIZE];
					rightZZZBmps = new Bitmap[ZZZ_FRAME_SIZE];
					for (int j = 0; j < ZZZ_FRAME_SIZE; j++) {
						String leftNameString = "left_zzz_" + j;
						identifier = resources.getIdentifier(leftNameString,
								"drawable", "com.dratavio.questopia");
						leftZZZBmps[j] = ((BitmapDrawable) resources
								.getDrawable(identifier)).getBitmap();

						String rightNameString = "right_zzz_" + j;
						identifier = resources.getIdentifier(rightNameString,
								"drawable", "com.dratavio.questopia");
						rightZZZBmps[j] = ((BitmapDrawable) resources
								.getDrawable(identifier)).getBitmap();

					}
				}
			} else {
				identifier = resources.getIdentifier(resourceName, "drawable",
						"com.dratavio.questopia");
				bitmaps[i] = ((BitmapDrawable) resources
						.getDrawable(identifier)).getBitmap();
			}
		}
	}

	/**
	 * Needs setAnswerStats and setOnAnimationControl first; with no box, the callback fires before
	 * the loop is submitted.
	 */
	public void startAnimation() {
		if (boxNum > 0) {
			startBoxAnimation();
		} else {
			onAnimationControl.animationControl(ANIMATION_BOXS_END);
		}
		// The angle loop runs on the pool until destroyView clears flag.
		GBExecutionPool.getExecutor().execute(animationThread);
	}

	/**
	 * On its own thread, step i shows image 3_(i+1) in layer 3 fading in while image 3_i in layer
	 * 4 fades out, so each new box cross-fades over the previous one.
	 */
	private void startBoxAnimation() {
		boxPaint1 = new Paint();
		boxPaint2 = new Paint();
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < boxNum; i++) {
					String boxAnimResString = "collect_reward_animation_3_"
							+ (i + 1);
					int boxAnimResid = resources.getIdentifier(
							boxAnimResString, "drawable",
							"com.dratavio.questopia");
					Bitmap box1BmpTemp = ((BitmapDrawable) resources
							.getDrawable(boxAnimResid)).getBitmap();
					bitmaps[3] = box1BmpTemp;
					if (i > 0) {
						boxAnimResString = "collect_reward_animation_3_" + i;
						boxAnimResid = resources
								.getIdentifier(boxAnimResString, "drawable",
										"com.dratavio.questopia");
						Bitmap box2BmpTemp = ((BitmapDrawable) resources
								.getDrawable(boxAnimResid)).getBitmap();
						bitmaps[4] = box2BmpTemp;
					}
					// Layer 3 climbs one slot per step (y 1339, 1153, 958, 756, with x alternating
					// between 400 and 414), and layer 4 takes the slot layer 3 held before, so the
					// new box appears stacked above the old one.
					if (i == 0) {
						boxLocationX1 = 400;
						boxLocationY1 = 1339;
					} else if (i == 1) {
						boxLocationX2 = 400;
						boxLocationX1 = 414;
						boxLocationY2 = 1339;
						boxLocationY1 = 1153;
					} else if (i == 2) {
						boxLocationX2 = 414;
						boxLocationX1 = 400;
						boxLocationY2 = 1153;
						boxLocationY1 = 958;
					} else if (i == 3) {
						boxLocationX2 = 400;
						boxLocationX1 = 414;
						boxLocationY2 = 958;
						boxLocationY1 = 756;
					}
					// 52 steps: paint1 alpha goes 0 to 255 and paint2 goes 255 to 0, with j = 51
					// giving exactly 255 and 0; at 10 ms each a box takes about half a second.
					for (int j = 0; j <= 51; j++) {
						boxPaint1.setAlpha(5 * j);
						boxPaint2.setAlpha(255 - j * 5);
						postInvalidate();
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
							onAnimationControl
									.animationControl(ANIMATION_BOXS_END);
						}
						// The end is reported on the last step of the last box; the callback runs
						// on this background thread, not the UI thread.
						if (i == boxNum - 1 && j == 51) {
							onAnimationControl
									.animationControl(ANIMATION_BOXS_END);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * The Facebook-based URL is used when the third-party id is non-blank after trimming,
	 * otherwise the user's image URL; the bitmap is then looked up in the memory cache and,
	 * failing that, in the copy saved under the user id.
	 */
	public void setUserPortrait(User user) {
		String peerFacebookId = user.getThirdPartyId();
		final String peerUserId = user.getId();
		String peerUserPortraitUrl;
		if (peerFacebookId != null && peerFacebookId.trim().length() > 0) {
			peerUserPortraitUrl = Util.getImgUrlByFacebookId(peerFacebookId);
		} else {
			peerUserPortraitUrl = user.getImgUrl();
		}
		final String imgUrl = peerUserPortraitUrl;
		final MemoryCache memoryCache = new MemoryCache();
		peerPortraitBmp = memoryCache.get(imgUrl);
		// On a cache miss, any saved copy is shown while a download still runs; a successful
		// download is cached, saved as a PNG named by the user id, rounded and then replaces the
		// shown bitmap.
		if (peerPortraitBmp == null) {
			peerPortraitBmp = Util.getBitmapFromDevice(peerUserId);
			GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {

				public void run() {
					Bitmap downloadedBmp = Util.getBitmap(imgUrl);
					if (downloadedBmp != null) {
						memoryCache.put(imgUrl, downloadedBmp);
						Util.writeBitmapToExternalStorageAsPNG(
								QuestopiaConstants.PORTRAIT_PATH,
								downloadedBmp, peerUserId);
						peerPortraitBmp = Util.toRoundCorner(downloadedBmp,
								downloadedBmp.getWidth());
						postInvalidate();
					}
				}
			}));
		}
		// Uses invalidate rather than postInvalidate, so this method has to be called on the UI
		// thread.
		if (peerPortraitBmp != null) {
			memoryCache.put(imgUrl, peerPortraitBmp);
			peerPortraitBmp = Util.toRoundCorner(peerPortraitBmp,
					peerPortraitBmp.getWidth());
			invalidate();
		}

	}

	/**
	 * Top centre of the current box layer in unscaled design coordinates: for a box 120 wide after
	 * the third step, the point is (460, 958). It is null while no box image is loaded.
	 */
	public Point getCoinAnimStartPoint() {
		if (bitmaps[3] == null)
			return null;
		return new Point(400 + bitmaps[3].getWidth() / 2,
				boxLocationY1);
	}

	/**
	 * Clearing flag ends the loop after its current sleep and one more postInvalidate; the loop is
	 * stopped through this flag, not through the field.
	 */
	public void destroyView() {
		flag = false;
		animationThread = null;
	};

}
