/*
 * Shows a story screen: a story picture chosen by number, a character, a text box, and the story's
 * introduction typed into the box one character at a time by a pooled background thread.
 * setTypeface has to run before setStoryNum because the text layout needs the paint, and
 * setBitmaps supplies the pictures that onDraw needs. Each setStoryNum call takes a new typingId
 * under the view's lock, so a thread from an earlier call stops adding characters. onDraw lays out
 * whatever prefix has been typed so far.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;

public class StoryView extends View {
    private float widthRate;
    private float heightRate;
    private Resources resources;
    private Bitmap storyBmp;
    private TextPaint textPaint;
    private StaticLayout sl;
    private Bitmap bearCaracterBmp;
    private Bitmap texBoxBmp;
    private String allIntroduction;
    private String storyIntroduction;
    private float startY;
    private volatile boolean flag;
    private int typingId;
    private Matrix matrix;

    /**
     * Scale factors compare the screen to a 1080 by 1920 reference, so a 720 by 1280 screen gives
     * about 0.667 for both. The context has to be an Activity because its window manager supplies
     * the metrics.
     */
    public StoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = ((Activity) context).getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(dm);
        widthRate = (float) dm.widthPixels / 1080;
        heightRate = (float) dm.heightPixels / 1920;
        matrix = new Matrix();
        // Starting empty rather than null lets a draw before setStoryNum lay out an empty string.
        storyIntroduction = "";
    }

    /**
     * 
     * @description TextPaint 및 TextPaint 관련 세팅
     */
    public void setTypeface(Typeface typeface) {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(60 * widthRate);
        textPaint.setTypeface(typeface);
        textPaint.setColor(resources.getColor(R.color.brown));
    }

    /**
     * 
     * @description 필요한 Bitmap, 스토리 캐릭터 Bitmap, 텍스트 박스 Bitmap 세팅됨
     * @param storyNum
     * @param bitmaps
     */
    public void setBitmaps(int storyNum, Bitmap... bitmaps) {
        // The drawable is looked up by name, so story3 must exist under that name in the questopia
        // package. bitmaps[0] becomes the character and bitmaps[1] the text box, so at least two
        // bitmaps are needed.
        String storyStr = "story" + storyNum;
        int resourcesId = resources.getIdentifier(storyStr, "drawable", "com.dratavio.questopia");
        storyBmp = ((BitmapDrawable) resources.getDrawable(resourcesId)).getBitmap();
        bearCaracterBmp = bitmaps[0];
        texBoxBmp = bitmaps[1];
        invalidate();
    }

    /**
     * 
     * @description 여기서 텍스트 쓰레드 돌리고 onDraw에서 처리한다
     * @param storyNum
     */
    public void setStoryNum(int storyNum) {
        String storyStr = "story_introduction" + storyNum;
        int resourcesId = resources.getIdentifier(storyStr, "string", "com.dratavio.questopia");
        final int id;
        synchronized (this) {
            // Raising typingId stops any typing thread still running for an earlier story, because
            // each thread compares its own id with the current one.
            id = ++typingId;
            this.allIntroduction = "";
            storyIntroduction = "";
            this.allIntroduction = resources.getString(resourcesId);
        }
        final String text = allIntroduction;
        // The layout of the whole text fixes the starting height: its middle sits at reference y
        // 1418. With heightRate 1 and a 300 px tall text, startY is 1268, and the typed lines then
        // fill downward from that fixed top.
        sl = new StaticLayout(allIntroduction, textPaint, (int) (552 * widthRate + 0.5), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        startY = 1418 * heightRate - sl.getHeight() / 2;
        flag = true;
        if (allIntroduction != null) {
            GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    // Appends one character every 65 ms, so 200 characters take about 13 seconds.
                    // flag is checked again after the sleep, so a showAllText call during a sleep
                    // adds no character after the full text. Setting flag false at the end marks
                    // typing as done, unless a newer story has started typing.
                    int length = text.length();
                    for (int i = 0; i < length; i++) {
                        if (flag && id == typingId) {
                            try {
                                Thread.sleep(65);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The id check under the lock keeps a thread from an older story from
                            // appending to the text of a newer story that has reset
                            // storyIntroduction.
                            synchronized (StoryView.this) {
                                if (flag && id == typingId) {
                                    storyIntroduction += text.charAt(i);
                                    StoryView.this.postInvalidate();
                                }
                            }
                        }
                    }
                    synchronized (StoryView.this) {
                        if (id == typingId) {
                            flag = false;
                        }
                    }
                }
            }));
        }
    }

    /**
     * Returns true from setStoryNum until every character is typed or showAllText is called.
     */
    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * 
     * @description 전체텍스트가 모두 나오도록 한다
     */
    public void showAllText() {
        // Holding the lock makes stopping the typing and switching to the full text one step as
        // seen by the typing thread.
        synchronized (this) {
            flag = false;
            storyIntroduction = allIntroduction;
        }
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (storyBmp != null) {
            matrix.reset();
            // Each bitmap is placed in reference coordinates and then scaled. The offset (57, 252)
            // lands at (57 × widthRate, 252 × heightRate), and the bitmap is resized by the same
            // rates.
            matrix.postTranslate(57, 252);
            matrix.postScale(widthRate, heightRate);
            canvas.drawBitmap(storyBmp, matrix, null);

            matrix.reset();
            matrix.postTranslate(456, 1050);
            matrix.postScale(widthRate, heightRate);
            canvas.drawBitmap(bearCaracterBmp, matrix, null);

            matrix.reset();
            matrix.postTranslate(3, 1077);
            matrix.postScale(widthRate, heightRate);
            canvas.drawBitmap(texBoxBmp, matrix, null);

            if (textPaint != null) {
                // The layout is rebuilt on every draw from the typed prefix, at the same 552
                // reference width as the full layout used for startY.
                sl = new StaticLayout(storyIntroduction, textPaint, (int) (552 * widthRate + 0.5), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                canvas.translate(85 * widthRate, startY);
                sl.draw(canvas);
            }
        }
    }
}
