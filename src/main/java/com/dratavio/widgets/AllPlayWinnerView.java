/*
 * Shows the last top user's portrait inside a frame bitmap and swings the view back and forth
 * around the Y axis. setLastHighestUser loads the frame and takes the portrait from the memory
 * cache or the device, while a pool task downloads, stores and rounds a fresh copy and redraws.
 * Nothing is drawn until startAnimation, whose two animators restart each other until destroyView
 * clears the flag.
 */
package com.dratavio.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint({ "NewApi", "DrawAllocation" })
public class AllPlayWinnerView extends View {

	private Resources resources;
	private Bitmap portraitBg, portraitBmp;
	private Matrix matrix;
	private float widthRate, heightRate;
	// Gates both drawing and the animation chain.
	private boolean isAnimationStart;

	public AllPlayWinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		isAnimationStart = false;
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		if (isAnimationStart) {
			matrix.reset();
			// Translating before scaling scales the 190-unit offset too, matching onMeasure, e.g.
			// a 400-high frame with heightRate 1.5 measures (400 + 190) × 1.5 = 885 px.
			matrix.postTranslate(0, 190);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(portraitBg, matrix, null);
			
			if (portraitBmp != null) {
				Rect src = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
				// Portrait box in frame design units, scaled per axis, so any portrait is
				// stretched to fill it.
				RectF dst = new RectF(135f * widthRate, 332f * heightRate, 280f * widthRate, 478f * heightRate);
				canvas.drawBitmap(portraitBmp, src, dst, null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (portraitBg != null) {
			setMeasuredDimension((int) (portraitBg.getWidth() * widthRate + 0.5), (int) ((portraitBg.getHeight() + 190) * heightRate + 0.5));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/*****************************************
	 * custom method
	 ********************************************/

	public void setLastHighestUser(User tuple) {
		portraitBg = ((BitmapDrawable) resources.getDrawable(R.drawable.top_player)).getBitmap();

		final String imgUrl = tuple.getImgUrl();
		final String userId = tuple.getId();
		final MemoryCache memoryCache = new MemoryCache();
		// On a cache miss the device copy stored under the user id is shown, and the download
		// still runs and replaces it when done.
		portraitBmp = memoryCache.get(imgUrl);

		if (portraitBmp == null) {
			portraitBmp = Util.getBitmapFromDevice(userId);
			GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {

				@Override
				public void run() {
					Bitmap downloaded = Util.getBitmap(imgUrl);
					if (downloaded != null) {
						Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PORTRAIT_PATH, downloaded, userId);
						memoryCache.put(imgUrl, downloaded);
						// Set from the worker thread, hence postInvalidate.
						portraitBmp = Util.toRoundCorner(downloaded, downloaded.getWidth());
						postInvalidate();
					}
				}
			}));
		}

		if (portraitBmp != null) {
			memoryCache.put(imgUrl, portraitBmp);
			portraitBmp = Util.toRoundCorner(portraitBmp, portraitBmp.getWidth());
			invalidate();
		}
	}

	public void startAnimation() {
		if (!isAnimationStart) {
			final ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "rotationY", 30, -30);
			animator1.setDuration(1500);

			final ObjectAnimator animator2 = ObjectAnimator.ofFloat(this, "rotationY", -30, 30);
			animator2.setDuration(1500);

			animator2.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// Each 1.5 s leg starts the other when it ends; destroyView lets the running
					// leg finish and then stops.
					if (isAnimationStart) {
						animator1.start();
					}
				}
			});

			animator1.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					if (isAnimationStart) {
						animator2.start();
					}
				}
			});

			animator1.start();
			isAnimationStart = true;
		}
	}

	public void destroyView() {
		isAnimationStart = false;
	}

}
