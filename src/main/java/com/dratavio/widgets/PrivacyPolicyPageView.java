/*
 * Draws a top board, a bottom board and a back button, each placed in design units and scaled by
 * the stored rates. Touches on the back button are turned into an onViewClick callback. While a
 * finger is down on the button, the "on" image is shown until the finger lifts or slides off. The
 * callback fires only when the lift point is inside the button.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class PrivacyPolicyPageView extends View
{
    /**
     * TAP_IN_NONE is -1, so the checks of "> TAP_IN_NONE" treat any non-negative value as a
     * button.
     */
    private static final int TAP_IN_NONE = -1;
    public static final int TAP_IN_BACK_BUTTON = 0;

    private Resources resources;
    /**
     * Holds the currently pressed button; onDraw reads it to pick the back button image.
     */
    private int buttonTapNum;
    private float widthRate, heightRate;
    private RectF backRectF;
    private Bitmap topCardboardBmp, bottomCardboardBmp, backOffBmp, backOnBmp;
    private Matrix matrix;

    private OnViewClick onViewClick;
    private TextPaint textPaint;

    public PrivacyPolicyPageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        resources = context.getResources();
        QuestopiaPref questopiaPref = new QuestopiaPref(context);
        widthRate = questopiaPref.getFloat("widthRate");
        heightRate = questopiaPref.getFloat("heightRate");

        topCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.top_cardboard)).getBitmap();
        bottomCardboardBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.bottom_cardboard_x0_y1689)).getBitmap();
        backOffBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_off)).getBitmap();
        backOnBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.back_button_on)).getBitmap();
        // The hit area shares the drawn button's origin (408,1689); at both rates 0.5 with a
        // 200x100 bitmap it becomes (204,844.5,304,894.5).
        backRectF = new RectF(408 * widthRate, 1689 * heightRate, (backOffBmp.getWidth() + 408) * widthRate, (backOffBmp.getHeight() + 1689) * heightRate);

        matrix = new Matrix();

        buttonTapNum = TAP_IN_NONE;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

        // 上方的木版
        matrix.reset();
        // postScale after postTranslate also scales the offset, so design coordinates map straight
        // to pixels; for example, 1696 at heightRate 0.5 draws at 848.
        matrix.postTranslate(0, 0);
        matrix.postScale(widthRate, heightRate);
        canvas.drawBitmap(topCardboardBmp, matrix, null);

        // 下方的木版
        matrix.reset();
        matrix.postTranslate(0, 1696);
        matrix.postScale(widthRate, heightRate);
        canvas.drawBitmap(bottomCardboardBmp, matrix, null);

        // 返回鈕
        matrix.reset();
        matrix.postTranslate(408, 1689);
        matrix.postScale(widthRate, heightRate);
        // Any state other than pressed-on-back draws the off image.
        if (buttonTapNum != TAP_IN_BACK_BUTTON)
            canvas.drawBitmap(backOffBmp, matrix, null);
        else
            canvas.drawBitmap(backOnBmp, matrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float touchX, touchY;
        touchX = event.getX();
        touchY = event.getY();
        int tapThisButton = tapButtonType(touchX, touchY);
        // Sliding off the button clears the press and redraws once; the second test skips the
        // redraw when nothing is pressed.
        if (tapThisButton == TAP_IN_NONE && buttonTapNum > TAP_IN_NONE) {
            buttonTapNum = TAP_IN_NONE;
            invalidate();
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (tapThisButton > TAP_IN_NONE) {
                buttonTapNum = tapThisButton;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            // Lifting always clears the press, and the callback fires only when the lift point is
            // inside the button.
            buttonTapNum = TAP_IN_NONE;
            invalidate();
            if (tapThisButton > TAP_IN_NONE && onViewClick != null)
            	onViewClick.onViewClick(tapThisButton);
            break;
        }
        // Always returns true, so the view receives the whole gesture even when it starts outside
        // the button.
        return true;
    }
    
    public void setTypeface(Typeface typeface)
    {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50 * widthRate);
        textPaint.setTypeface(typeface);
        textPaint.setColor(resources.getColor(R.color.brown));
    }

    private int tapButtonType(float touchX, float touchY)
    {
        if (backRectF.contains(touchX, touchY))
            return TAP_IN_BACK_BUTTON;
        return TAP_IN_NONE;
    }
    
    public void setOnViewClick(OnViewClick onViewClick)
    {
    	this.onViewClick = onViewClick;
    }
}
