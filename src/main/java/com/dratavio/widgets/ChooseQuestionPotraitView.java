/*
 * Draws the answer-prompt area: a bear head plus a label bitmap, and a round-cornered portrait
 * over the head when one is available. setType chooses the bitmaps: types 0 and 2 use the player's
 * own portrait and the green head, and every other type uses a peer's portrait and the blue head.
 * A peer portrait comes from a MemoryCache, then from the device; on a cache miss, a download on
 * the GBExecutionPool executor stores the image and redraws the view when it is done. setType must
 * run before the first draw, because onDraw always draws the head and label bitmaps.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

@SuppressLint({ "Recycle", "DrawAllocation" })
public class ChooseQuestionPotraitView extends View {
	private Bitmap bearHeadBmp;
	private Bitmap portraitBmp;
	private Bitmap chooseAnswerBmp;
	
	private float widthRate;
	private float heightRate;
	
	private Context context;
	private Resources resources;
	
	private Matrix matrix;
	
	public ChooseQuestionPotraitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		resources = getResources();
		
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		
		matrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		
		// With a portrait, the label is drawn first and the head over it; without one, the order
		// is reversed so the label lies on top of the head.
		if (portraitBmp != null) {
			matrix.reset();
			matrix.postTranslate(237, 1085);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(chooseAnswerBmp, matrix, null);
			
			matrix.reset();
			matrix.postTranslate(405, 1008);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bearHeadBmp, matrix, null);
			
			Rect src = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
			// The portrait is stretched into a fixed box of 186 by 183 design units, scaled by the
			// rates, whatever its own size.
			RectF dst = new RectF(438*widthRate, 1029*heightRate, 624*widthRate, 1212*heightRate);
			canvas.drawBitmap(portraitBmp, src, dst, null);
		} else {
			matrix.reset();
			matrix.postTranslate(405, 1008);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(bearHeadBmp, matrix, null);

			matrix.reset();
			matrix.postTranslate(237, 1085);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(chooseAnswerBmp, matrix, null);
		}
	}

	public void setType(int type, final String facebookId, final String userId) {
		if (type == 0 || type == 2) {
			// own portrait
			bearHeadBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.bear_head_green)).getBitmap();
			
			portraitBmp = Util.base64ToBitmap(context);
			// When no own portrait is returned, a different label bitmap is used and portraitBmp
			// stays null, which selects the no-portrait branch in onDraw.
			if (portraitBmp != null) {
				portraitBmp = Util.toRoundCorner(portraitBmp, portraitBmp.getWidth());
				chooseAnswerBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.choose_answer)).getBitmap();
			} else {				
				chooseAnswerBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.choose_your_answer)).getBitmap();
			}
		} else {
			// peer portrait: cache, then device, then download in the background
			bearHeadBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.bear_head_blue)).getBitmap();
			
			final String peerImgUrl = Util.getImgUrlByFacebookId(facebookId);
			// The cache key is the image URL derived from facebookId.
			final MemoryCache memoryCache = new MemoryCache();
			portraitBmp = memoryCache.get(peerImgUrl);
			if (portraitBmp == null) {
				// The device copy is looked up by userId; the download below starts on every cache
				// miss, even when a device copy was found.
				portraitBmp = Util.getBitmapFromDevice(userId);
				
				GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap downloaded = Util.getBitmap(peerImgUrl);
						if (downloaded != null) {
							Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PORTRAIT_PATH, downloaded, userId);
							memoryCache.put(peerImgUrl, downloaded);
							
							portraitBmp = Util.toRoundCorner(downloaded, downloaded.getWidth());
							// postInvalidate is used because this runs off the UI thread, where
							// invalidate may not be called.
							postInvalidate();
						}
					}
				}));
			}
			
			if (portraitBmp != null) {
				// The bitmap is cached before rounding and is then replaced by its round-cornered
				// version for drawing.
				memoryCache.put(peerImgUrl, portraitBmp);
				portraitBmp = Util.toRoundCorner(portraitBmp, portraitBmp.getWidth());
				invalidate();
			}
			
			chooseAnswerBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.choose_answer)).getBitmap();
		}
	}

}
