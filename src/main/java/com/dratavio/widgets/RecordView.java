/*
 * Draws a microphone level meter: a fixed background bitmap, plus a slice of a foreground bitmap
 * anchored at the bottom whose height follows the level passed to setVolume. The view always
 * measures to the foreground bitmap's size.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dratavio.questopia.R;

@SuppressLint("DrawAllocation")
public class RecordView extends View {

    private Resources resources = getResources();
    private Bitmap recordBackgroundBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.record_background)).getBitmap();
    private Bitmap recordForegroundBmp = ((BitmapDrawable)resources.getDrawable(R.drawable.record_foreground)).getBitmap();
    private static final int VOLUME_NUM = 8;
    /**
     * Field initializers run in declaration order, so the foreground bitmap must be declared above
     * every field derived from it.
     */
    private int foreWidth = recordForegroundBmp.getWidth();
    private int foreHeight = recordForegroundBmp.getHeight();

    /*每格音量占的高度*/
    private float peerVolumn = recordForegroundBmp.getHeight()/((float)VOLUME_NUM);

    private Bitmap coverBmp;
    /*当前应该显示的音量高度*/
    private int volumnHeight;

    public RecordView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                                                      Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

        /*绘制背景*/
        canvas.drawBitmap(recordBackgroundBmp, 0, 0, null);

        /*画出音量*/
        if(volumnHeight>0){
            // Crops the bottom volumnHeight rows of the foreground and draws them at the same
            // offset, so the meter fills upward. With foreHeight 80 and volumnHeight 30, rows 50
            // to 79 are copied and drawn at y 50. A new bitmap is created on each draw.
            int startY = foreHeight-volumnHeight;
            coverBmp = Bitmap.createBitmap(recordForegroundBmp,
                                                  0,
                                                  startY,
                                                  recordForegroundBmp.getWidth(),
                                                  volumnHeight);
            canvas.drawBitmap(coverBmp, 0, startY, null);
        }
    }

    public void setVolume(int volume){
        // Each level is one eighth of the foreground height, rounded. With foreHeight 80, level 3
        // gives 30.5, truncated to 30. Levels above 8 clamp to the full height, and 0 draws
        // nothing.
        this.volumnHeight = (int)(volume*peerVolumn+0.5);
        if(volumnHeight>foreHeight){
            volumnHeight = foreHeight;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs.
        setMeasuredDimension(foreWidth, foreHeight);
    }
}
