/*
 * Draws one tile of a four-across row: an item picture with the peer user's portrait set into it,
 * and a name plate below it showing the user's display name. setItemView supplies the name, both
 * bitmaps and the paint. It takes the portrait from a memory cache, or else from the device and
 * then a pooled download that stores the result to external storage and the cache. onMeasure reads
 * the bitmaps, so setItemView must run before the view is measured. setMarginLeft sets the side
 * margins that onDraw and onMeasure use.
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
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.MemoryCache;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

/**
 * 
 * @description 라인, 타워 구현한 뷰
 *
 */
@SuppressLint({"DrawAllocation", "UseSparseArrays"})
public class TowerView extends View {
	private float towerMarginLeft;
	private float userNameMarginLeft;
	private Bitmap portraitBmp;
	private Bitmap notificationBmp;
	private Bitmap itemBmp;
	private StaticLayout sl;
	private String peerUserName;
	private TextPaint textPaint;
	private float widthRate;
	private float heightRate;
	private MemoryCache memoryCache;
	private Matrix matrix;

	public TowerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TowerView(Context context) {
		super(context);
		init(context);
	}

	// Margins start at zero, so until setMarginLeft runs the pictures sit at the left edge and the
	// measured width is just the item width.
	private void init(Context context) {
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");
		memoryCache = new MemoryCache();
		matrix = new Matrix();
		towerMarginLeft = 0;
		userNameMarginLeft = 0;
	}

	/**
	 * 
	 * @description 기준 너비 1080에서 아이템 4개의 너비를 뺀 여백을 8등분해 좌우 여백으로 쓴다.
	 */
	public void setMarginLeft() {
		// With a 200 px item, (1080 − 800) / 8 gives 35, so each tile is 200 + 2 × 35 = 270 wide,
		// a quarter of the reference width. This must run after setItemView because it reads both
		// bitmaps.
		towerMarginLeft = (1080 - itemBmp.getWidth() * 4) / 8.0F;
		userNameMarginLeft = (1080 - notificationBmp.getWidth() * 4) / 8.0F;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (itemBmp != null) {
			matrix.reset();
			matrix.postTranslate(towerMarginLeft, 0);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(itemBmp, matrix, null);
			if (portraitBmp != null) {
				Rect src = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
				// The portrait is stretched into a fixed box from (69, 124) to (192, 250) in
				// reference units, shifted right by the margin, whatever the portrait's own size.
				RectF dst = new RectF((69 + towerMarginLeft) * widthRate, 124 * heightRate, (192 + towerMarginLeft) * widthRate, 250 * heightRate);
				canvas.drawBitmap(portraitBmp, src, dst, null);
			}
		}
		if (notificationBmp != null) {
			matrix.reset();
			matrix.postTranslate(userNameMarginLeft, itemBmp.getHeight() + 20);
			matrix.postScale(widthRate, heightRate);
			canvas.drawBitmap(notificationBmp, matrix, null);
			if (peerUserName != null) {
				// The name layout is built on the first draw that has a name and is reused on
				// later draws.
				if (sl == null) {
					sl = new StaticLayout(peerUserName, textPaint, (int) ((notificationBmp.getWidth() - 20) * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
				}
				// The text starts 10 reference units inside the plate, which matches the layout
				// width of plate minus 20. It is centered vertically in the plate, which sits 20
				// units below the item.
				canvas.translate((userNameMarginLeft + 10) * widthRate, (notificationBmp.getHeight() * heightRate - sl.getHeight()) / 2 + (itemBmp.getHeight() + 20) * heightRate);
				sl.draw(canvas);
			}
		}
	}

	/**
	 * 
	 * @description view의 높이를 강제 지정해 크기를 정의한다.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is the item plus both margins, and height is the item, a 20-unit gap and the
		// plate, each scaled. The parent's specs only reach super and are then replaced.
		int measuredWidth = (int) ((itemBmp.getWidth() + towerMarginLeft * 2) * widthRate + 0.5);
		int measuredHeight = (int) ((itemBmp.getHeight() + notificationBmp.getHeight() + 20) * heightRate + 0.5);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public void setItemView(User peerUser, Typeface typeface, Bitmap... bmps) {
		peerUserName = peerUser.getDisplayname();
		// Names longer than 23 characters are cut to their first 20 plus three dots, so the result
		// is 23 characters long, the same as the longest name left untouched.
		if (peerUserName.length() > 23) {
			peerUserName = peerUserName.substring(0, 20) + "...";
		}
		itemBmp = bmps[0];
		notificationBmp = bmps[1];
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(30 * widthRate);
		textPaint.setTypeface(typeface);
		textPaint.setColor(getContext().getResources().getColor(R.color.brown));

		final String imgUrl = peerUser.getImgUrl();
		if (imgUrl != null) {
			portraitBmp = memoryCache.get(imgUrl);// 문자열로 얻어온 imgUrl을 스트링캐시키로 받고
			if (portraitBmp != null) {// 이미지 캐시에서 비트맵을 가져오게 되는데, 아직 생성된 비트맵이 없을 수도 있으므로 null검사를 해야한다. 만일 이미 존재하는 비트맵이 있다면 바로 이미지를 표시해준다.
				invalidate();
			} else {
				final String userId = peerUser.getId();
				portraitBmp = Util.getBitmapFromDevice(userId);
				if (portraitBmp != null) {
					memoryCache.put(imgUrl, portraitBmp);
					postInvalidate();
				}
				// On a cache miss the download runs even when a device copy was found. The stored
				// portrait is shown first and is replaced if the download returns a bitmap.
				GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap downloaded = Util.getBitmap(imgUrl);
						if (downloaded != null) {
							portraitBmp = downloaded;
							Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PORTRAIT_PATH, downloaded, userId);
							memoryCache.put(imgUrl, downloaded);
							postInvalidate();
						}
					}
				}));
			}
		}
		invalidate();
	}
}
