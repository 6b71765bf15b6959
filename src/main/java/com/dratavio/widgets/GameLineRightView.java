/*
 * Draws the right-hand avatar item in a line-matching screen: an avatar background, a portrait, a
 * translucent overlay while selected, a gold frame when the line is correct and an optional
 * user-name band. setBitmaps supplies the frame and background and fixes the measured size.
 * setTypeface creates the text paint, so it must run before the name band is shown. setPortrait
 * shows a cached or device-stored portrait at once and starts a download that, when it succeeds,
 * replaces the portrait, saves it to storage and caches it.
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
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint("DrawAllocation") 
public class GameLineRightView extends View {
	private float widthRate;
	private float heightRate;
	private Bitmap avaterBmp;
	private Bitmap portraitBmp;
	private Matrix matrix;
	private int viewWidth;
	private int viewHeight;
	private int linePointX;
	private int linePointY;
	private Paint mPaint;
	private boolean isSelected;
	private boolean isLineCorrect;
	private Bitmap goldFrameAvaterBmp;
	private TextPaint textPaint;
	private String userName;
	private boolean isShowUserName;
	private StaticLayout sl;
	private RectF portraitRectF;
	
	public GameLineRightView(Context context) {
		super(context);
		
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		matrix = new Matrix();
		
		// Anchor at design point (23, 138), near the left edge; at rate 0.5 this is (12, 69).
		linePointX = (int)(23*widthRate+0.5);
		linePointY = (int)((18+120)*heightRate+0.5);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// One paint, colored from transparent_grey, fills both the selection overlay and the name
		// band.
		mPaint.setColor(getResources().getColor(R.color.transparent_grey));
		isSelected = false;
		isLineCorrect = false;
		isShowUserName = false;
		// The portrait is stretched into this design rectangle whatever its pixel size.
		portraitRectF = new RectF(50*widthRate, 18*heightRate, 277*widthRate, 249*heightRate);
	}
	
	public void setBitmaps(Bitmap... params) {
		goldFrameAvaterBmp = params[0];
		avaterBmp = params[1];
		// The extra 23 design units hold the gold frame, which onDraw draws offset by 23. Each
		// dimension uses its own rate.
		viewWidth  = (int)((goldFrameAvaterBmp.getWidth()+23) * widthRate + 0.5);
		viewHeight = (int)((goldFrameAvaterBmp.getHeight()) * heightRate + 0.5);
	}
	
	public void setPortrait(final String imgUrl, final String userId) {
		 final MemoryCache memoryCache = new MemoryCache();
		 portraitBmp = memoryCache.get(imgUrl);
		 
		 if(null == portraitBmp) {
			 // A stored copy, looked up by userId, is shown at once, and the download below starts
			 // even when that copy exists.
			 portraitBmp = Util.getBitmapFromDevice(userId);
			 GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {	
					@Override
					public void run() {
							Bitmap downloaded = Util.getBitmap(imgUrl);
							
							// A failed download leaves the stored copy, or no portrait, in place.
							if(null != downloaded) {
								portraitBmp = downloaded;
								Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PORTRAIT_PATH, downloaded, userId);
								memoryCache.put(imgUrl, downloaded);
								// postInvalidate is needed because this runs on a pool thread.
								postInvalidate();
							}
						}
					})
			    );
		 }
		 
		 // This runs before the download finishes; it caches the stored copy under the URL and
		 // redraws.
		 if(null != portraitBmp) {
			 memoryCache.put(imgUrl, portraitBmp);
			 invalidate();
		 }
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		matrix.reset();
		// The avatar background sits 12 design units lower, with the offset scaled along with it.
		matrix.postTranslate(0, 12);
		matrix.postScale(widthRate, heightRate);
		canvas.drawBitmap(avaterBmp, matrix, null);
		
		if(null != portraitBmp) {
			Rect srcRect = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
			canvas.drawBitmap(portraitBmp, srcRect, portraitRectF, null);
		 }
		 
		if(isSelected) {
			canvas.drawRect(47 * widthRate, 15 * heightRate, 280 * widthRate
							       		 , 250 * heightRate, mPaint);
	    }
	    if(isLineCorrect) {
	    	matrix.reset();
			// The frame is shifted 23 units right, which matches the extra width reserved in
			// setBitmaps.
			matrix.postTranslate(23, 0);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(goldFrameAvaterBmp, matrix, null);
	    }
	    if(isShowUserName) {
		   // The band spans y 154..250, and the text is centered on its midpoint (154+250)/2 =
		   // 202.
		   canvas.drawRect(47 * widthRate, 154 * heightRate, 280 * widthRate
	       								 , 250 * heightRate, mPaint);
		   
		   // The layout width of 233 design units equals the band width, 280 minus 47.
		   sl = new StaticLayout(userName, textPaint, (int)(233 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		   canvas.translate(47*widthRate, 202*heightRate-(sl.getHeight()/2));
		   canvas.translate(0, 0);
		   sl.draw(canvas);
	   } 
	}
	
	public int getLinePointX() {
	   return linePointX;
	}
	public int getLinePointY() {
	   return linePointY;
	}
	public int getViewWidth() {
	   return viewWidth;
	}
	public int getViewHeight() {
	   return viewHeight;
	}
	@Override
	public void setSelected(boolean isSelected) {
	   this.isSelected = isSelected;
	   invalidate();
	}
	public void setLineCorrect(boolean isLineCorrect) {
		this.isLineCorrect = isLineCorrect;
		invalidate();
	}
	public void setTypeface(Typeface fontType) {
		textPaint = new TextPaint();
	    textPaint.setAntiAlias(true);
	    // Text size follows the width rate, so 30 at rate 1 and 15 at rate 0.5.
	    textPaint.setTextSize(30 * widthRate);
	    textPaint.setTypeface(fontType);
	    textPaint.setColor(getResources().getColor(R.color.white));
	}
	public void setShowUserName(String userName, boolean isShowUserName) {
		this.userName = userName;
		this.isShowUserName = isShowUserName;
		
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the size is 0x0 until setBitmaps has run.
		setMeasuredDimension(viewWidth, viewHeight);
	}

}
