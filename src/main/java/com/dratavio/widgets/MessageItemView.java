/*
 * Renders one row of a message list: a frame, a portrait stretched into a fixed box, a checked or
 * unchecked mark, and a wrapped text message centred vertically beside the portrait. Nothing is
 * drawn until setBitmaps supplies the frame, the check images and the text paint, so it must run
 * before the row is shown. After that, the check and message setters trigger redraws. Portraits
 * come from a memory cache or, on a miss, are fetched on an executor thread and painted once
 * loaded. The URL field decides whether a late result still belongs to this row.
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
public class MessageItemView extends View
{
   private Bitmap portraitBmp, messageBoxBmp, checkBmp, noCheckBmp;
   private boolean isCheck;
   private String message;
   /**
    * Written on the caller's thread and read by the download task; volatile so the task sees the
    * latest URL.
    */
   private volatile String portraitUrl;
   private TextPaint textPaint;
   private StaticLayout sl;
   private Matrix matrix;
   private RectF portraitRectF;
   private float widthRate, heightRate;

   public MessageItemView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      QuestopiaPref qp = new QuestopiaPref(context);
      widthRate = qp.getFloat("widthRate");
      heightRate = qp.getFloat("heightRate");
      // Portrait box in view pixels, the design rectangle (47,14)-(280,242) scaled; the whole
      // portrait is stretched to fill it whatever its own aspect ratio.
      portraitRectF = new RectF(47 * widthRate, 14 * heightRate,
            280 * widthRate, 242 * heightRate);
      matrix = new Matrix();
      isCheck = false;
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG));
      // The frame also shows that setBitmaps has run, which means checkBmp, noCheckBmp and
      // textPaint are set before they are used below.
      if (messageBoxBmp != null)
      {
         // 外框
         matrix.reset();
         matrix.postTranslate(0, 0);
         matrix.postScale(widthRate, heightRate);
         canvas.drawBitmap(messageBoxBmp, matrix, null);

         // 肖像圖
         if (portraitBmp != null)
         {
            Rect src = new Rect(0, 0, portraitBmp.getWidth(),
                  portraitBmp.getHeight());
            canvas.drawBitmap(portraitBmp, src, portraitRectF, null);
         }

         // 打勾框
         matrix.reset();
         // The two check images use different vertical design offsets, 75 when checked and 98 when
         // unchecked.
         if (isCheck)
         {
            matrix.postTranslate(927, 75);
            matrix.postScale(widthRate, heightRate);
            canvas.drawBitmap(checkBmp, matrix, null);
         }
         else
         {
            matrix.postTranslate(927, 98);
            matrix.postScale(widthRate, heightRate);
            canvas.drawBitmap(noCheckBmp, matrix, null);
         }

         // 留言
         if (message != null)
         {
            // 設定留言框
            sl = new StaticLayout(message, textPaint, (int) (578 * widthRate + 0.5), 
                                  Layout.Alignment.ALIGN_NORMAL, 0.8f, 0f, false);
            // 計算起始位置
            canvas.translate(338 * widthRate, 
                             123 * heightRate - sl.getHeight() / 2);
            // 畫出留言
            sl.draw(canvas);
         }
      }
   }

   // 設定外框、打勾框和沒打勾框,以及留言的字體
   public void setBitmaps(Typeface typeface, Bitmap... bmps)
   {
      // Expects at least three bitmaps in the order frame, checked, unchecked; fewer makes the
      // array access throw. onMeasure reads the frame, but no relayout is requested here, so the
      // frame should be set before the view is measured.
      messageBoxBmp = bmps[0];
      checkBmp = bmps[1];
      noCheckBmp = bmps[2];

      // 設定留言的字體
      textPaint = new TextPaint();
      textPaint.setAntiAlias(true);
      // Text size scales with width only: 50 design pixels, so 25 at widthRate 0.5.
      textPaint.setTextSize(50 * widthRate);
      textPaint.setTypeface(typeface);
      textPaint.setColor(getResources().getColor(R.color.brown));
   }

   public void setIsCheckAndMessage(boolean isCheck)
   {
      // Only the check flag changes here; the message is set through setMessage.
      this.isCheck = isCheck;
      invalidate();
   }

   public void setMessage(String message)
   {
      // When drawn, the message is wrapped to 578 * widthRate pixels at 0.8 line spacing and
      // centred on y = 123 design pixels; a 100-pixel-tall layout with heightRate 1 starts at y
      // 73.
      this.message = message;
      invalidate();
   }

   public void setPortraitBmp(final String imgUrl, final String userId)
   {
      // 從memory cache取得肖像
      final MemoryCache memoryCache = new MemoryCache();
      portraitUrl = imgUrl;
      // On a cache hit the else branch below redraws at once.
      portraitBmp = memoryCache.get(imgUrl);

      // 在memory cache裡找不到肖像,則從imgUrl取回來再放進MemoryCache裡
      if (portraitBmp == null)
      {
         // On a miss the portrait stays null until the task finishes; if the download returns
         // null, the row keeps no portrait and no redraw is posted.
         GBExecutionPool.getExecutor().execute(new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               Bitmap bmp = Util.getBitmap(imgUrl);
               if (bmp != null)
               {
                  memoryCache.put(imgUrl, bmp);
                  // A row reused for another user meanwhile keeps that user's portrait.
                  if (imgUrl.equals(portraitUrl))
                     portraitBmp = bmp;
                  // postInvalidate is used because this runs off the UI thread, where invalidate
                  // may not be called.
                  postInvalidate();
               }
            }
         }));
      }
      else
         invalidate();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // Before setBitmaps the default View measurement applies; after it, the size is the frame's
      // scaled and rounded size.
      if (messageBoxBmp != null)
         setMeasuredDimension((int) (messageBoxBmp.getWidth() * widthRate + 0.5),
               (int) (messageBoxBmp.getHeight() * heightRate + 0.5));
      else
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
}
