/*
 * Shows a centered banner bitmap with wrapped, centered text over a grey background. setText
 * displays a message, and two seconds later a Timer thread posts to a Handler that starts a
 * fade-out on the Handler's thread. When the fade ends, the view is set GONE and FadeAnimEnd is
 * notified. setTypeface must run before text is drawn, since only it creates textPaint.
 * destroyView stops a pending timer and any running animation.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"DrawAllocation","HandlerLeak"})
public class NotificationView extends View {

	private Context	context;
	private Resources	resources;

	private float		widthRate;
	private float		heightRate;
	private int			bmpWidth;

	private TextPaint	textPaint;
	private StaticLayout	sl;
	private Bitmap		notificationBmp;
	private Matrix		matrix;
	private FadeAnimEnd	fadeAnimEnd;
	private String		text;
	private Animation	fadeOutAnim;
	// Created during construction, so it delivers to that thread's Looper; any message starts the
	// fade, and its content is ignored.
	private Handler		handler		= new Handler() {

										@Override
										public void handleMessage(Message msg) {
											startAnimation(fadeOutAnim);
										}
									};
	private Timer		timer;

	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
		this.context = context;
		resources = context.getResources();
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		notificationBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.notification_show)).getBitmap();
		bmpWidth = notificationBmp.getWidth();
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		
		matrix.reset();
		// Centers the bitmap in a 1080-unit design width using integer division: a width of 801
		// gives x 139. The +20 and -20 below inset the text by 10 units on each side.
		matrix.postTranslate((1080 - bmpWidth) / 2, 40F);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(notificationBmp, matrix, null);
		
		if (text != null) {
			sl = new StaticLayout(text, textPaint, (int) ((bmpWidth - 20) * widthRate + 0.5),
					Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
			// Vertically centers the text block on design y 129 by subtracting half the layout
			// height.
			canvas.translate((1080 - bmpWidth + 20) / 2 * widthRate, 129 * heightRate - sl.getHeight() / 2);
			sl.draw(canvas);
		}
		
	}

	public void setTypeface(Typeface type) {
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(50 * widthRate);
		textPaint.setTypeface(type);
		textPaint.setColor(resources.getColor(R.color.brown));
	}

	public void setFadeAnimEnd(FadeAnimEnd fadeAnimEnd) {
		this.fadeAnimEnd = fadeAnimEnd;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
		// A fresh animation and listener are created for each message. Visibility is not set here,
		// and onAnimationEnd leaves the view GONE, so callers make it visible again.
		fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
		final Timer t = timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's thread, so it hands the fade to the handler
				// instead of starting it here; the timer then cancels itself after one run.
				handler.sendEmptyMessage(0);
				t.cancel();
			}
		}, 2000L);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(GONE);
				if (fadeAnimEnd != null) fadeAnimEnd.fadeAnimEnd();
			}
		});
	}

	public void destroyView() {
		this.clearAnimation();
		// Cancelling here prevents a fade that is still waiting to start.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	public interface FadeAnimEnd {
		public void fadeAnimEnd();
	}
}
