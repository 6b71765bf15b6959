/*
 * Draws a fixed-size tap-to-play hint: a button background with a centered string, and a hand
 * picture that is rotated once at construction. Everything is placed in reference coordinates
 * scaled by rates read from preferences. onMeasure reports a size based only on the background
 * bitmap and those rates, and setTypeface changes the paint that the next draw uses.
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

public class TapToPlayView extends View {
    private Bitmap showTextBmp;
    private Bitmap handBmp;
    private TextPaint textPaint;
    private float widthRate;
    private float heightRate;
    private StaticLayout sl;
    private Matrix matrix;
    private String tapToPlayStr;

    /**
     * 
     * @description 생성자
     */
    public TapToPlayView(Context context) {
        super(context);
        Resources resources = getResources();
        QuestopiaPref questopiaPref = new QuestopiaPref(context);
        widthRate = questopiaPref.getFloat("widthRate");
        heightRate = questopiaPref.getFloat("heightRate");
        handBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.tutorial_hand)).getBitmap();
        showTextBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.button_background)).getBitmap();
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(70 * widthRate);
        textPaint.setColor(resources.getColor(R.color.brown));
        matrix = new Matrix();
        matrix.reset();
        // Rotating by -90 degrees turns the hand a quarter turn counterclockwise once here, so
        // each draw only has to translate and scale it.
        matrix.postRotate(-90);
        handBmp = Bitmap.createBitmap(handBmp, 0, 0, handBmp.getWidth(), handBmp.getHeight(), matrix, true);
        tapToPlayStr = resources.getString(R.string.tap_to_play);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        matrix.reset();
        matrix.postTranslate(0, 177);
        matrix.postScale(widthRate, heightRate);
        canvas.drawBitmap(showTextBmp, matrix, null);
        matrix.reset();
        matrix.postTranslate(50, 0);
        matrix.postScale(widthRate, heightRate);
        canvas.drawBitmap(handBmp, matrix, null);
        // The text is centered across the background's scaled width. Vertically, the leftover
        // space is halved and 172 reference units are added, which puts the text over the
        // background that was drawn 177 units down.
        sl = new StaticLayout(tapToPlayStr, textPaint, (int) (showTextBmp.getWidth() * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        canvas.translate(0, (showTextBmp.getHeight() * heightRate - sl.getHeight()) / 2 + 172 * heightRate);
        sl.draw(canvas);
    }

    /**
     * 
     * @description TextPaint 및 TextPaint 관련 세팅
     */
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    /**
     * 
     * @description onMeasure를 자체적으로 정의해서 고정된 사이즈를 반환한다.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size ignores the parent's specs. With a 600 px background and widthRate 0.5 the
        // width is 300. The height is always 380 reference units times heightRate.
        int measuredWidth = (int) (showTextBmp.getWidth() * widthRate + 0.5);
        int measuredHeight = (int) (380 * heightRate + 0.5);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
