/*
 * Draws the top strip of a message screen: a cardboard background, a back button that is always
 * shown and, while messages exist, one toggle that either checks or unchecks all. The toggle's
 * mode flag picks its idle and pressed images and also which code is sent on release, so the same
 * hit rectangle yields code 1 or 2. Touch handling follows the finger: pressed images on down and
 * move, and idle images when the finger leaves a button or the gesture is cancelled. Lifting
 * inside a button calls the listener. Codes 0 to 2 do not overlap the bottom strip's 3.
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
public class MessageTopView extends View
{
   private OnViewClick onViewClick;
   private boolean isHadMessage;
   /**
    * True shows the check-all artwork and reports TAP_IN_CHECK_ALL_BUTTON on release; false shows
    * uncheck-all and reports TAP_IN_UNCHECK_ALL_BUTTON.
    */
   private boolean isShowChaeckAll;

   /** back按鈕 */
   private Bitmap backBmp, backOffBmp, backOnBmp;
   private Bitmap checkBmp, unCheckAllOffBmp, unCheckAllOnBmp, checkAllOffBmp,
         checkAllOnBmp;
   private Bitmap topCardboardBmp;

   public final static int TAP_IN_BACK_BUTTON = 0;
   public final static int TAP_IN_CHECK_ALL_BUTTON = 1;
   /**
    * tapButtonType never returns this value; it is only the code reported on release in
    * uncheck-all mode.
    */
   public final static int TAP_IN_UNCHECK_ALL_BUTTON = 2;
   private final static int TAP_IN_NONE = -1;

   /**
    * Previous hit-test result, compared on each event so that idle images come back once the
    * finger leaves a button.
    */
   private int lastType;

   private RectF backRectF, checkRectF;
   private Matrix matrix;
   private Resources resources;
   private float widthRate, heightRate;
   private int screenWidth;

   @SuppressWarnings("deprecation")
   public MessageTopView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      resources = context.getResources();
      QuestopiaPref qp = new QuestopiaPref(context);
      widthRate = qp.getFloat("widthRate");
      heightRate = qp.getFloat("heightRate");
      screenWidth = qp.getInt("screenWidth", 1080);

      topCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            top_cardboard_friendlist)).getBitmap();

      backOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            back_button_off)).getBitmap();
      backBmp = backOffBmp;
      backOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            back_button_on)).getBitmap();

      unCheckAllOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            uncheck_all_off)).getBitmap();
      unCheckAllOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            uncheck_all_on)).getBitmap();

      checkAllOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            check_all_off)).getBitmap();
      checkBmp = checkAllOffBmp;
      checkAllOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.
            check_all_on)).getBitmap();

      // Back hit area: design offset (33, 27) plus the idle image's size, scaled per axis.
      backRectF = new RectF(33 * widthRate, 27 * heightRate,
            (backBmp.getWidth() * widthRate) + 33 * widthRate,
            (backBmp.getHeight() + 27) * heightRate);
      // Sized from the check-all idle image and shared by both toggle modes.
      checkRectF = new RectF(615 * widthRate, 45 * heightRate, 
            (checkBmp.getWidth() + 615) * widthRate, 
            (checkBmp.getHeight() + 45) * heightRate);

      isShowChaeckAll = false;
      matrix = new Matrix();
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

      // 背景上方的卡紙
      matrix.reset();
      matrix.postTranslate(0, 0);
      matrix.postScale(widthRate, heightRate);
      canvas.drawBitmap(topCardboardBmp, matrix, null);

      // back按鈕
      matrix.reset();
      // Translating before scaling keeps the offset in design units, matching backRectF.
      matrix.postTranslate(33, 27);
      matrix.postScale(widthRate, heightRate);
      canvas.drawBitmap(backBmp, matrix, null);

      // The toggle is hidden when there are no messages, and tapButtonType also ignores its area
      // then.
      if (isHadMessage)
      {
         // check all按鈕 or uncheck all按鈕
         matrix.reset();
         matrix.postTranslate(615, 48);
         matrix.postScale(widthRate, heightRate);
         canvas.drawBitmap(checkBmp, matrix, null);
      }
   }

   public void setHadMessage(boolean isHadMessage)
   {
      this.isHadMessage = isHadMessage;
      invalidate();
   }

   /**
    * Replaces any pressed image, so switching modes during a press shows the new mode's idle image
    * until the next move event.
    */
   public void setShowCheckAll(boolean isShowCheckAll)
   {
      isShowChaeckAll = isShowCheckAll;
      // The idle image names what a tap does: check all when true, otherwise uncheck all.
      if (isShowCheckAll)
         checkBmp = checkAllOffBmp;
      else
         checkBmp = unCheckAllOffBmp;

      invalidate();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      boolean isHandleEvent = true;
      float x = event.getX();
      float y = event.getY();

      int tapButtonType = tapButtonType(x, y);

      // Returning false here on ACTION_DOWN stops the framework from delivering the rest of that
      // gesture to this view.
      if (tapButtonType == TAP_IN_NONE)
      {
         if (lastType != TAP_IN_NONE)
            showOffImages();
         lastType = tapButtonType;
         isHandleEvent = false;
      }
      else
      {
         lastType = tapButtonType;
         // getAction is compared unmasked, so actions of secondary pointers fall into the default
         // branch.
         switch (event.getAction())
         {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_MOVE:
            if (tapButtonType == TAP_IN_BACK_BUTTON)
            {
               backBmp = backOnBmp;
               invalidate();
            }
            else if (tapButtonType == TAP_IN_CHECK_ALL_BUTTON)
            {
               if (isShowChaeckAll)
                  checkBmp = checkAllOnBmp;
               else
                  checkBmp = unCheckAllOnBmp;

               invalidate();
            }
            break;
         // Lifting inside a button resets it to idle and notifies the listener; a lift outside
         // takes the TAP_IN_NONE branch and sends nothing.
         case MotionEvent.ACTION_UP:
            if (tapButtonType == TAP_IN_BACK_BUTTON)
            {
               backBmp = backOffBmp;
               invalidate();

               if (onViewClick != null)
                  onViewClick.onViewClick(TAP_IN_BACK_BUTTON);
            }
            else if (tapButtonType == TAP_IN_CHECK_ALL_BUTTON)
            {
               // Resets to the idle image of the current mode; the reported code also depends on
               // the flag.
               if (isShowChaeckAll)
                  checkBmp = checkAllOffBmp;
               else
                  checkBmp = unCheckAllOffBmp;
               if (onViewClick != null)
               {
                  if (isShowChaeckAll)
                     onViewClick.onViewClick(TAP_IN_CHECK_ALL_BUTTON);
                  else
                     onViewClick.onViewClick(TAP_IN_UNCHECK_ALL_BUTTON);
               }
               invalidate();
            }
            break;
         // Cancel resets both buttons, not only the one under the finger.
         case MotionEvent.ACTION_CANCEL:
            showOffImages();
            break;
         default: // 其他動作不處理
         }
      }

      return isHandleEvent;
   }

   // Both buttons back to their idle images, the check-all one in its current mode.
   private void showOffImages()
   {
      backBmp = backOffBmp;
      if (isShowChaeckAll)
         checkBmp = checkAllOffBmp;
      else
         checkBmp = unCheckAllOffBmp;

      invalidate();
   }

   /**
    * Back is tested first, so where the rectangles overlap the back button wins; the toggle counts
    * only while messages exist.
    */
   private int tapButtonType(float x, float y)
   {
      if (backRectF.contains(x, y))
         return TAP_IN_BACK_BUTTON;
      else if (isHadMessage && checkRectF.contains(x, y))
         return TAP_IN_CHECK_ALL_BUTTON;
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
      // 寬度設定成跟螢幕一樣,高度為上方卡紙圖片縮放後的高度
      setMeasuredDimension(screenWidth, (int) (topCardboardBmp.getHeight() * heightRate + 0.5));
   }
}
