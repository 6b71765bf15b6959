/*
 * Draws the bottom strip of a message screen: a cardboard background and, only while a message is
 * present, an accept button whose pressed image follows the finger. All artwork is placed in
 * design-pixel coordinates and scaled by the width and height ratios read from preferences. The
 * same ratios build the hit rectangle that the touch handler tests. A release inside that
 * rectangle reports code 3 to the registered click listener.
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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class MessageBottomView extends View
{
   private OnViewClick onViewClick;
   /**
    * Controls both the drawing and the hit-testing of the accept button; it changes only through
    * setHadMessage.
    */
   private boolean isHadMessage;

   /** 背景上卡紙 */
   private Bitmap bottomCarboardBmp;
   /** 已收信件頁面的接受按鈕 */
   private Bitmap acceptBmp, acceptOffBmp, acceptOnBmp;

   public final static int TAP_IN_ACCEPT_BUTTON = 3;
   private final static int TAP_IN_NONE = -1;
   /**
    * Result of the previous hit test, used to put the idle image back once the finger slides off
    * the button.
    */
   private int lastType;

   private RectF acceptRectF;
   private Matrix matrix;
   private float widthRate, heightRate;
   private int screenWidth;
   private Resources resources;

   @SuppressWarnings("deprecation")
   public MessageBottomView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      resources = context.getResources();
      QuestopiaPref qp = new QuestopiaPref(context);
      widthRate = qp.getFloat("widthRate");
      heightRate = qp.getFloat("heightRate");
      screenWidth = qp.getInt("screenWidth", 1080);
      
      bottomCarboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
      
      acceptOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.accept_bottun_off)).getBitmap();
      acceptBmp = acceptOffBmp;
      acceptOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.accept_bottun_on)).getBitmap();

      // Hit area in view pixels: the design offset (615, 39) plus the pressed image's size, all
      // scaled; with widthRate 0.5 the left edge is 307.5.
      acceptRectF = new RectF(615 * widthRate, 
            39 * heightRate, 
            (acceptOnBmp.getWidth() + 615) * widthRate, 
            (acceptOnBmp.getHeight() + 39) * heightRate);
      matrix = new Matrix();
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
      
      // 背景上的卡紙
      matrix.reset();
      matrix.postTranslate(0, 0);
      matrix.postScale(widthRate, heightRate);
      canvas.drawBitmap(bottomCarboardBmp, matrix, null);
      
      if(isHadMessage){
         // 收信件時的accept按鈕
         matrix.reset();
         // Translating before scaling keeps the offset in design units, so the drawn button lands
         // at 615 * widthRate and matches acceptRectF.
         matrix.postTranslate(615, 39);
         matrix.postScale(widthRate, heightRate);
         canvas.drawBitmap(acceptBmp, matrix, null);
      }
   }
   
   public void setHadMessage(boolean isHadMessage)
   {
      this.isHadMessage = isHadMessage;
      invalidate();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      boolean isHandleEvent = true;
      float x = event.getX();
      float y = event.getY();

      int type = tapButtonType(x, y);

      // Nothing outside the button is consumed; returning false for ACTION_DOWN means the
      // framework sends no further events of that gesture to this view.
      if (type == TAP_IN_NONE)
      {
         if (lastType != TAP_IN_NONE)
         {
            acceptBmp = acceptOffBmp;
            invalidate();
         }
         lastType = type;
         isHandleEvent = false;
      }
      else
      {
         lastType = type;
         // getAction is compared unmasked, so actions of secondary pointers fall through to the
         // default branch.
         switch (event.getAction())
         {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_MOVE:
            if(type == TAP_IN_ACCEPT_BUTTON)
            {
               acceptBmp = acceptOnBmp;
               invalidate();
            }
            break;
         // The click fires only when the finger lifts inside the rectangle; a lift elsewhere takes
         // the TAP_IN_NONE path and only restores the idle image.
         case MotionEvent.ACTION_UP:
            if(type == TAP_IN_ACCEPT_BUTTON)
            {
               acceptBmp = acceptOffBmp;
               invalidate();
               
               if(onViewClick != null)
                  onViewClick.onViewClick(TAP_IN_ACCEPT_BUTTON);
            }
            break;
         case MotionEvent.ACTION_CANCEL:
            acceptBmp = acceptOffBmp;
            invalidate();
            break;
         default: // 其他動作不處理
         }
      }
      return isHandleEvent;
   }
   
   /**
    * Returns TAP_IN_NONE whenever no message is present, so the hidden button cannot be pressed.
    */
   private int tapButtonType(float x, float y)
   {
      if (isHadMessage && acceptRectF.contains(x, y))
         return TAP_IN_ACCEPT_BUTTON;
      else
         return TAP_IN_NONE;
   }
   
   public void setOnViewClick(OnViewClick onViewClick)
   {
      this.onViewClick = onViewClick;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // Ignores the parent's constraints: width is the stored screen width (1080 if unset) and
      // height is the scaled cardboard height, rounded by adding 0.5 and truncating, e.g. 301 *
      // 0.5 + 0.5 gives 151.
      setMeasuredDimension(screenWidth, (int) (bottomCarboardBmp.getHeight() * heightRate + 0.5));
   }
}
