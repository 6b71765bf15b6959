/*
 * Draws one inventory item in one of several display types: hidden, locked, newly unlocked,
 * decoration with a count badge, or tower slot with a downloaded portrait. setItemTypeAndNum
 * stores the type, count and scale, loads the needed bitmaps from a MemoryCache or from assets,
 * and starts a background download for tower portraits. onDraw and onMeasure then place and size
 * those bitmaps by type. Offsets are in an unscaled layout multiplied by widthRate, heightRate and
 * scale, and a few named items get extra vertical tweaks from the two name lists.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 依傳來的型態顯示<br>
 * -1 不顯示<br>
 * 1 顯示未解鎖<br>
 * 2 顯示new，和單純物品<br>
 * 3 顯示含有數量<br>
 * 0 塔位<br>
 */

@SuppressLint({ "DrawAllocation", "UseSparseArrays" })
public class ItemView extends View {

	public static final int ITEM_IS_NONE_TYPE = -1;
	public static final int ITEM_IS_LOCKED_TYPE = 1;
	public static final int ITEM_IS_UNLOCKED_TYPE = 2;
	public static final int ITEM_IS_DECORATION_TYPE = 3;
	public static final int ITEM_IS_TOWER_TYPE = 0;

	private Resources resources;
	private float widthRate, heightRate;

	private Bitmap itemBmp, lockedItemBmp, newItemBmp, numBmp, portraitBmp;

	private Matrix matrix;
	private String itemName;
	private TextPaint textPaint;

	private MemoryCache memoryCache;
	private float scale;
	private int itemType, itemNum;
	private boolean isShowInDialog = false;
	// Holds the latest requested portrait URL. It is volatile so the download thread sees the
	// newest value when it decides whether its result is still wanted.
	private volatile String portraitUrl;

	public ItemView(Context context) {
		super(context);
		init(context);
	}

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");

		resources = context.getResources();
		memoryCache = new MemoryCache();
		numBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.badge_label)).getBitmap();

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(resources.getColor(R.color.brown));
		matrix = new Matrix();

		itemType = ITEM_IS_NONE_TYPE;
		scale = 1.0f;
	}

	public void setIsShowInDialog(boolean is){
		isShowInDialog = is;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		if (itemType != ITEM_IS_NONE_TYPE) {
			if (itemType == ITEM_IS_DECORATION_TYPE && itemBmp != null) {
				int y1 = 0;
				if(isShowInDialog) {
					// In a dialog a decoration is shifted up by an amount set by its list
					// membership; names in neither list stay at 0.
					if(NEED_ADJUST_ITEM1.contains(itemName)) {			//調整裝飾物位置
						y1 = -50;
					} else if(NEED_ADJUST_ITEM2.contains(itemName)) {
						y1 = -37;
						if(itemName.equals("Fire Leaf Bonsai") || itemName.equals("Plastic Trash Bin")) {
							y1 = -32;
						}
					}
				}
				matrix.reset();
				matrix.postTranslate(0, y1);
				matrix.postScale(widthRate * scale, heightRate * scale);
				canvas.drawBitmap(itemBmp, matrix, null);
				
				if (itemNum > 0) {								//顯示數量
					// Centres the badge under the item: scaled item width minus badge width, cast
					// to int, then halved. For example, 200 px at widthRate 1 with an 80 px badge
					// gives x 60. The badge top sits at the item height less 10, scaled by
					// heightRate but not by scale.
					int x = (int) (itemBmp.getWidth() * widthRate - numBmp.getWidth()) / 2;
					canvas.drawBitmap(numBmp, x, (itemBmp.getHeight() - 10) * heightRate, null);
				}

			} else if (itemType == ITEM_IS_UNLOCKED_TYPE && itemBmp != null) {
				int y2 = 0;
				if(isShowInDialog) {
					y2 = -40;
				}
				matrix.reset();
				matrix.postTranslate(0, y2);
				matrix.postScale(widthRate * scale, heightRate * scale);
				
				// The frame is drawn first, then the item is squeezed into a small slot inside it.
				// The slot's vertical range depends on the name lists.
				canvas.drawBitmap(newItemBmp, matrix, null);
				
				Rect rect1 = new Rect(0, 0, itemBmp.getWidth(),
					itemBmp.getHeight());
				RectF rect2;
				//微調
				if(NEED_ADJUST_ITEM1.contains(itemName)) {			
					rect2 = new RectF(56 * widthRate * scale, (138 + y2)
						* heightRate * scale, 94 * widthRate * scale,
						(188 + y2) * heightRate * scale);
				} else if(NEED_ADJUST_ITEM2.contains(itemName)) {
					rect2 = new RectF(56 * widthRate * scale, (141 + y2)
							* heightRate * scale, 94 * widthRate * scale,
							(191 + y2) * heightRate * scale);
				} else {
					rect2 = new RectF(56 * widthRate * scale, (147 + y2)
						* heightRate * scale, 94 * widthRate * scale,
						(197 + y2) * heightRate * scale);
				}
				canvas.drawBitmap(itemBmp, rect1, rect2, null);

			} else if (itemType == ITEM_IS_LOCKED_TYPE) {
				int y3 = 0;
				if(isShowInDialog) {
					y3 = -40;
				}
				matrix.reset();
				matrix.postTranslate(0, y3);
				matrix.postScale(widthRate * scale, heightRate * scale);
				// Order matters: frame, then item, then the lock overlay on top so it covers the
				// item.
				canvas.drawBitmap(newItemBmp, matrix, null);

				if(itemBmp != null && itemName != null) {
					Rect rect1 = new Rect(0, 0, itemBmp.getWidth(), itemBmp.getHeight());
					RectF rect2 = new RectF(54 * widthRate * scale, (150 + y3) * heightRate * scale,
						92 * widthRate * scale, (200 + y3) * heightRate * scale);
					canvas.drawBitmap(itemBmp, rect1, rect2, null);
				}
				
				matrix.reset();
				matrix.postTranslate(0, y3);
				matrix.postScale(widthRate * scale, heightRate * scale);
				canvas.drawBitmap(lockedItemBmp, matrix, null);
			} else if (itemType == ITEM_IS_TOWER_TYPE) {
				if (itemBmp != null) {
					matrix.reset();
					// Tower images ignore scale. The portrait is fitted into the fixed box
					// (69,124)-(192,250).
					matrix.postScale(widthRate, heightRate);
					canvas.drawBitmap(itemBmp, matrix, null);
					if (portraitBmp != null) {
						Rect rect1 = new Rect(0, 0, portraitBmp.getWidth(), portraitBmp.getHeight());
						RectF rect2 = new RectF(69 * widthRate,
								124 * heightRate, 192 * widthRate,
								250 * heightRate);
						canvas.drawBitmap(portraitBmp, rect1, rect2, null);
					}
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A hidden item still measures a 201x251 scaled cell plus the badge height. Otherwise the
		// cell matches the item bitmap, less 10 in height, plus the badge. With no item bitmap,
		// the size from super.onMeasure stands.
		if (itemType == ITEM_IS_NONE_TYPE) {
			setMeasuredDimension((int) (201 * widthRate * scale + 0.5),
					(int) (251 * heightRate * scale + 0.5)
							+ numBmp.getHeight());
		} else {
			if (itemBmp != null && numBmp != null) {
				setMeasuredDimension(
						(int) (itemBmp.getWidth() * widthRate * scale + 0.5),
						(int) ((itemBmp.getHeight() - 10) * heightRate * scale + 0.5)
								+ numBmp.getHeight());
			}
		}
	}

	public void setItemNoneType() {
		// Only changes the type; it triggers no redraw or re-measure itself.
		itemType = -1;
	}

	public void setItemTypeAndNum(String itemName, int num, final String imgUrl,
			int type, float scale) {
		this.itemName = itemName;
		itemType = type;
		itemNum = num;
		this.scale = scale;
		// Clearing itemBmp first means a failed load below leaves no image from the previous item.
		itemBmp = null;

		// Shared frame bitmaps are looked up by fixed keys and decoded from assets only on a cache
		// miss.
		if (itemType == ITEM_IS_LOCKED_TYPE) {
			lockedItemBmp = memoryCache.get("locked item");
			if (lockedItemBmp == null) {
				try {
					lockedItemBmp = decodeAsset("items/locked item.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				memoryCache.put("locked item", lockedItemBmp);
			}
			
			newItemBmp = memoryCache.get("new item");
			if (newItemBmp == null) {
				try {
					newItemBmp = decodeAsset("items/new item.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				memoryCache.put("new item", newItemBmp);
			}
			
		} else if (itemType == ITEM_IS_UNLOCKED_TYPE) {
			newItemBmp = memoryCache.get("new item");
			if (newItemBmp == null) {
				try {
					newItemBmp = decodeAsset("items/new item.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				memoryCache.put("new item", newItemBmp);
			}
		} else if (itemType == ITEM_IS_DECORATION_TYPE && itemNum > 0) {
			// A decoration with a positive count gets a fresh badge with the number drawn in. A
			// zero count keeps the old badge, which onDraw then skips.
			numBmp = getNewBitmap(itemNum);
		} else if (itemType == ITEM_IS_TOWER_TYPE && imgUrl != null) {
			portraitUrl = imgUrl;
			portraitBmp = memoryCache.get(imgUrl);
			if (portraitBmp == null) {
				// On a cache miss the portrait downloads on a pooled thread. The URL check stops a
				// slow download from an earlier call from overwriting a newer portrait, while its
				// result is still cached.
				GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bmp = Util.getBitmap(imgUrl);
						memoryCache.put(imgUrl, bmp);
						if (imgUrl.equals(portraitUrl)) {
							portraitBmp = bmp;
						}
						postInvalidate();
					}
				}));
			}
		}

		// Item art is keyed by item name and loaded from items/<name>.png on a miss.
		itemBmp = memoryCache.get(itemName);
		if (itemBmp == null) {
			try {
				itemBmp = decodeAsset("items/" + itemName + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			memoryCache.put(itemName, itemBmp);
		}

		invalidate();
	}

	private Bitmap decodeAsset(String path) throws IOException {
		// Closing in finally releases the stream even when decoding throws.
		InputStream in = resources.getAssets().open(path);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	private Bitmap getNewBitmap(int num) {
		Bitmap oldBitmap = ((BitmapDrawable) resources
				.getDrawable(R.drawable.badge_label)).getBitmap();
		Bitmap newBitmap;
		newBitmap = Bitmap.createBitmap(oldBitmap.getWidth(),
				oldBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(oldBitmap, 0, 0, null);

		// The text size is a fixed 20 pixels, not scaled. The number is centred across the badge
		// width, and vertically by (badge height - layout height)/2, nudged one pixel left and up;
		// for example, 40 and 24 give y 7.
		textPaint.setTextSize(20);
		StaticLayout sl = new StaticLayout(String.valueOf(num), textPaint,
				newBitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F,
				0.0F, false);
		canvas.translate(-1, ((newBitmap.getHeight() - sl.getHeight()) / 2) - 1);			//物品數量位置
		sl.draw(canvas);
		return newBitmap;
	}
	
	// Item names whose art needs its own dialog offset and a shifted slot in the unlocked frame.
	// Two names in the second list use -32 instead of -37.
	private static final List<String> NEED_ADJUST_ITEM1 = Arrays.asList(
			"Bamboo Trash Bin",
			"Friendly Environment Recycling Box", "Lucky Red Bin");
		private static final List<String> NEED_ADJUST_ITEM2 = Arrays.asList(
			"Booty Bin",
			"Fire Leaf Bonsai", "Plastic Trash Bin");
}
