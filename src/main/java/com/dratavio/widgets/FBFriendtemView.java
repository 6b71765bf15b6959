/*
 * Draws a list row made of a scaled message-box background, a portrait and a player name.
 * setBitmaps supplies the background, creates the text paint and enables measuring at the scaled
 * bitmap size. setPortraitBmp records the image URL, then either uses a cached bitmap or downloads
 * one on a pool thread and asks for a redraw. onDraw paints the portrait only while the view's tag
 * equals the recorded URL, so the owner must keep the tag set to that URL. The name is drawn only
 * if setBitmaps ran earlier, because that call creates textPaint.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint("DrawAllocation") 
public class FBFriendtemView extends View {

	private Bitmap messageBoxBmp;
	private Bitmap portraitBmp;
	private Matrix matrix;
	private float widthRate;
	private float heightRate;
	private RectF portraitRectF;
	/**
	 * It is volatile because the download thread compares its URL against this field after
	 * fetching.
	 */
	private volatile String imgUrl;
	private String playerName;
	private TextPaint textPaint;
	private StaticLayout sl;

	public FBFriendtemView(Context context,AttributeSet set) {
		super(context,set);
		
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		
		portraitRectF = new RectF(47*widthRate, 14*heightRate, 280*widthRate, 242*heightRate);
		matrix = new Matrix();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Antialiasing and bitmap filtering smooth the rate-scaled bitmaps.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		if(null != messageBoxBmp) {
			matrix.reset();
			matrix.postTranslate(0, 0);
			// A scale with no translation draws the background from the origin at its rate-scaled
			// size.
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(messageBoxBmp, matrix, null);
			
			if(null != portraitBmp && null != imgUrl) {
				// getTag() must be non-null once a portrait and a URL are set.
				if(imgUrl.equals(getTag().toString())) {
					Rect srcRect = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
					canvas.drawBitmap(portraitBmp, srcRect, portraitRectF, null);
				}
			}
			
			if(null != playerName) {
			   // Wraps at 578 design units, with a 0.8 line-spacing multiplier that pulls wrapped
			   // lines closer together.
			   sl = new StaticLayout(playerName, textPaint, (int)(578 * widthRate + 0.5), Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.0f, false);
			   // Centers the text block on y=123 design units; for example, at heightRate 1 a
			   // 60-pixel layout starts at y=93.
			   canvas.translate(338*widthRate, 123*heightRate-(sl.getHeight()/2));
			   sl.draw(canvas);
		    } 
		}
	}
	
	public void setBitmaps(Typeface typeface ,Bitmap messageBoxBmp) {
		this.messageBoxBmp = messageBoxBmp;
	    
	    textPaint = new TextPaint();
	    textPaint.setAntiAlias(true);
	    // Text size follows the width rate, so at 0.5 it is 25 pixels.
	    textPaint.setTextSize(50 * widthRate);
	    textPaint.setTypeface(typeface);
	    textPaint.setColor(getResources().getColor(R.color.brown));
	}
	
	public void setPlayerName(String name) {
		this.playerName = name;
		
		invalidate();
	}
	
	public void setPortraitBmp(final String imgUrl, final String userId) {
		this.imgUrl = imgUrl;
		
		final MemoryCache memoryCache = new MemoryCache();
		// A cache hit skips the download and only repaints the portrait area.
		portraitBmp = memoryCache.get(imgUrl);
			
		if(null == portraitBmp) {
			try {
				GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
							@Override
							public void run() {
							Bitmap bmp = Util.getBitmap(imgUrl);
							memoryCache.put(imgUrl, bmp);
							// A row reused for another friend meanwhile keeps that friend's portrait.
							if (imgUrl.equals(FBFriendtemView.this.imgUrl)) {
								portraitBmp = bmp;
							}
							// postInvalidate is used because this runs off the UI thread; the
							// 1-pixel margin also repaints the antialiased edge.
							postInvalidate((int)(portraitRectF.left-1), (int)(portraitRectF.top-1), (int)(portraitRectF.right+1), (int)(portraitRectF.bottom+1));
							}
						})
				);
		   }catch(Exception e) { }
		}else {
			invalidate((int)(portraitRectF.left-1), (int)(portraitRectF.top-1), (int)(portraitRectF.right+1), (int)(portraitRectF.bottom+1));
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(null != messageBoxBmp) {
			// Size is the background bitmap scaled per axis and rounded; for example, 1000x250 at
			// rates 0.5 gives 500x125.
			setMeasuredDimension((int)((messageBoxBmp.getWidth()) * widthRate + 0.5), (int)((messageBoxBmp.getHeight()) * heightRate + 0.5));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
