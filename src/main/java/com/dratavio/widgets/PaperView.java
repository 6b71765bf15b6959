/*
 * Draws a paper bitmap and, once revealed, an option on it, either a picture or centred wrapped
 * text, at positions given in design units and scaled by the widthRate and heightRate read from
 * preferences. Animation frames come in through setPaperBitmapNum, which can run on any thread
 * because it posts its redraw. The last frame of either animation snaps the paper to its final X,
 * and the opening animation's last frame also reveals the option. resetOption starts a new option
 * load and bumps loadId, so a background file read or download that a newer reset has overtaken
 * throws its bitmap away. Touches inside the option rectangle are reported as OnSelectOption once
 * both tap flags are set.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaConstants;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

import java.io.File;

@SuppressLint({ "Recycle", "DrawAllocation" })
public class PaperView extends View
{
    // A touch is handled only when isPaperCanTap and isSelectedOption are both true; isShowOption
    // controls whether the option is drawn over the paper.
    private boolean isPaperCanTap, isSelectedOption, isShowOption;
    private int drawableId, optionIndex;
    // The location fields are in design units: locationX moves from firstLocationX to
    // lastLocationX as frames arrive, and each is multiplied by widthRate or heightRate before
    // drawing.
    private float widthRate, heightRate, locationX, firstLocationX, locationY, lastLocationX;
    private Rect srcRect, refreshRect;
    private RectF dstRectF, optionRectF, picOptionRectF;
    private PointF centerPoint;
    private String picName, optionContent;
    private Bitmap[] paperOpeningBitmaps, paperBallBitmaps;
    private Bitmap paperBmp, optionBmp;
    private Resources resources = getResources();
    private TextPaint textPaint;
    private StaticLayout sl;
    // Each resetOption increments this counter, and each background load compares the number it
    // captured against it; volatile lets the download loop see a newer reset without taking the
    // lock.
    private volatile int loadId;

    // The last index of each frame array (10) is the frame that moves the paper to its final X.
    public static final int PAPER_OPENING_FRAME_SIZE = 11;
    public static final int PAPER_BALL_FRAME_SIZE = 11;

    private OptionShowComplete optionShowComplete;
    private QuestionOnClickView onClickView;

    /** 紙張的寬與高 */
    private static final int PICTURE_WIDTH = 527, PICTURE_HEIGHT = 401;
    /** 捲軸動畫種類 */
    public static final int PAPER_OPENING_ANIMATION = 0, PAPER_BALL_ANIMATION = 1;
    // Types for setAnswerBackground: TYPE_ANSWER and any unknown value show the last opening
    // frame, while TYPE_GUESS and TYPE_WATCH show the wrong-answer image.
    public static final int TYPE_ANSWER = 0, TYPE_GUESS = 1, TYPE_WATCH = 2;

    public PaperView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PaperView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        QuestopiaPref questopiaPref = new QuestopiaPref(context);
        widthRate = questopiaPref.getFloat("widthRate");
        heightRate = questopiaPref.getFloat("heightRate");

        if (attrs != null) {
            // Styled attributes are read by index: 0 is the option index, 1 the starting X, 2 the
            // Y and 3 the final X.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PaperView);
            optionIndex = typedArray.getInteger(0, 0);
            locationX = typedArray.getFloat(1, 0.0f);
            firstLocationX = locationX;
            locationY = typedArray.getFloat(2, 0.0f);
            lastLocationX = typedArray.getFloat(3, 0.0f);
            typedArray.recycle();
            // With both rates 1, lastLocationX 0 and locationY 0, optionRectF is (0,0,527,401) and
            // picOptionRectF is (101,26,431,356), a fixed inset of the paper; centerPoint is then
            // (263.5,200.5).
            optionRectF = new RectF(lastLocationX * widthRate, locationY * heightRate,
                    (PICTURE_WIDTH + lastLocationX) * widthRate, (PICTURE_HEIGHT + locationY) * heightRate);
            picOptionRectF = new RectF((lastLocationX + 101) * widthRate, (locationY + 26) * heightRate,
                    (PICTURE_WIDTH - 96 + lastLocationX) * widthRate, (PICTURE_HEIGHT - 45 + locationY) * heightRate);
            centerPoint = new PointF(optionRectF.centerX(), optionRectF.centerY());
            // The left, top and right edges add 0.5 before the int cast so they round to the
            // nearest pixel; this region is what every redraw invalidates.
            refreshRect = new Rect((int) (0.5 + firstLocationX * widthRate), (int) (0.5 + locationY * heightRate),
                    (int) (0.5 + (600 + locationX) * widthRate), (int) ((450 + locationY) * heightRate));
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

        if (paperBmp != null) {
            // The full bitmap is scaled into dstRectF, which is stretched to 646 units while the
            // paper is moving; at the final position it equals optionRectF, the rectangle touches
            // are tested against.
            srcRect = new Rect(0, 0, paperBmp.getWidth(), paperBmp.getHeight());

            // 尚未移到最終位置時使用較寬的繪製範圍
            if (locationX != lastLocationX)
                dstRectF = new RectF(locationX * widthRate, locationY * heightRate, (646 + locationX) * widthRate, (PICTURE_HEIGHT + locationY) * heightRate);
            else
                dstRectF = new RectF(locationX * widthRate, locationY * heightRate, (PICTURE_WIDTH + locationX) * widthRate, (PICTURE_HEIGHT + locationY) * heightRate);
            canvas.drawBitmap(paperBmp, srcRect, dstRectF, null);

            // A non-blank picName takes precedence over text; while the picture is still loading,
            // optionBmp is null and no option is drawn.
            if (isShowOption)
                // 這個選項是圖片，不是文字
                if (picName != null && picName.trim().length() > 0) {
                    if (optionBmp != null) {
                        srcRect = new Rect(0, 0, optionBmp.getWidth(), optionBmp.getHeight());
                        canvas.drawBitmap(optionBmp, srcRect, picOptionRectF, null);
                    }
                    // 這個選項是文字，不是圖片
                } else if (optionContent != null) {
                    // The wrap width is the paper width less 50 units, which leaves the 25-unit
                    // margin applied by the translate below on each side; at widthRate 1 the
                    // 527-wide paper gives 477 px.
                    sl = new StaticLayout(optionContent, textPaint, (int) (dstRectF.width() - 50 * widthRate + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                    // Moves the origin so the text block is centred vertically on the paper,
                    // raised by 10 units.
                    canvas.translate(dstRectF.left + 25 * widthRate, dstRectF.centerY() - sl.getHeight() / 2 - 10 * heightRate);
                    sl.draw(canvas);
                }
        }

    }

    public void setPaperBitmaps(Bitmap[] paperOpeningBitmaps, Bitmap[] paperBallBitmaps)
    {
        this.paperOpeningBitmaps = paperOpeningBitmaps;
        this.paperBallBitmaps = paperBallBitmaps;
    }

    public PointF getCenterPoint()
    {
        return centerPoint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean touch = false;
        // When either flag is false the method returns false, so the view does not take the
        // gesture.
        if (isPaperCanTap && isSelectedOption)

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on a down inside the option is what makes the matching up event
                // reach this view.
                if (isSelected(event.getX(), event.getY()))
                    touch = true;
                break;
            case MotionEvent.ACTION_UP:
                if (isSelected(event.getX(), event.getY())) {
                    if (onClickView != null)
                        onClickView.OnSelectOption(optionIndex, 1);
                    touch = true;
                }
                break;
            }
        return touch;
    }

    public void setAnswerBackground(boolean isAnswer, int type)
    {
        if (isAnswer) {
            drawableId = R.drawable.correct_answer;
            paperBmp = ((BitmapDrawable) getResources().getDrawable(drawableId)).getBitmap();
        } else {
            switch (type) {
            case TYPE_ANSWER:
            default:
                // Index 10 is PAPER_OPENING_FRAME_SIZE - 1, so setPaperBitmaps must already have
                // supplied the opening frames.
                paperBmp = paperOpeningBitmaps[10];
                break;
            case TYPE_GUESS:
            case TYPE_WATCH:
                drawableId = R.drawable.wrong_answer;
                paperBmp = ((BitmapDrawable) getResources().getDrawable(drawableId)).getBitmap();
                break;
            }
        }
        // invalidate, unlike postInvalidate, has to be called on the UI thread.
        invalidate(refreshRect.left, refreshRect.top, refreshRect.right, refreshRect.bottom);
    }

    // A new paint is built on each call, with text size scaled by widthRate; text options are laid
    // out with this paint.
    public void setTypeface(Typeface typeface)
    {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50 * widthRate);
        textPaint.setTypeface(typeface);
        textPaint.setColor(resources.getColor(R.color.brown));
    }

    public void setSelectedOption(boolean isSelectedOption)
    {
        this.isSelectedOption = isSelectedOption;
    }

    // The hit test uses the final-position rectangle, not the current dstRectF.
    private boolean isSelected(float touchX, float touchY)
    {
        return optionRectF.contains(touchX, touchY);
    }

    public synchronized void resetOption(final String picName, final String content)
    {
        // The number is captured before any work starts, so a load whose number no longer matches
        // loadId knows it has been superseded.
        final int loadNo = ++loadId;
        isPaperCanTap = false;
        isShowOption = false;
        this.picName = picName;
        this.optionContent = content;
        optionBmp = null;
        // 這個選項是圖片，不是文字
        if (picName != null && picName.trim().length() > 0) {
            // The picture is cached as a hidden file named "." + picName + ".png" under
            // PICTURE_PATH.
            final File picUrlFile = new File(QuestopiaConstants.PICTURE_PATH + "/." + picName + ".png");
            if (!picUrlFile.exists()) {
                Thread downloadPictureThread = new Thread(new Runnable() {
                    public void run() {
                        String imgUrl = resources.getString(R.string.server_url) + resources.getString(R.string.url_download_picture) + picName;
                        // Retries once a second until Util.getBitmap returns a bitmap or a later
                        // resetOption replaces this load.
                        Bitmap bmp = null;
                        while (bmp == null && loadNo == loadId) {
                            bmp = Util.getBitmap(imgUrl);
                            if (bmp == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // bmp is null here only when a newer resetOption ended the retries.
                        if (bmp == null)
                            return;
                        // The file is written before the loadId check, so even a superseded
                        // download is cached for a later reset with the same name.
                        Util.writeBitmapToExternalStorageAsPNG(QuestopiaConstants.PICTURE_PATH, bmp, picName);
                        // Uses the same lock as resetOption, so the check and the assignment
                        // cannot interleave with a reset that clears optionBmp.
                        synchronized (PaperView.this) {
                            if (loadNo != loadId)
                                return;
                            optionBmp = bmp;
                        }
                        // hadShow runs on the pool thread, outside the lock.
                        if (optionShowComplete != null) {
                            optionShowComplete.hadShow();
                        }
                    }
                });
                GBExecutionPool.getExecutor().execute(downloadPictureThread);
            } else {
                Thread getPictureFile = new Thread(new Runnable() {
                    public void run() {
                        // Decodes the cached file at the pixel size of picOptionRectF, rounded.
                        Bitmap bmp = Util.getBitmapFromFile((int) (0.5 + picOptionRectF.width()), (int) (0.5 + picOptionRectF.height()), picUrlFile.getAbsolutePath());
                        synchronized (PaperView.this) {
                            if (loadNo != loadId)
                                return;
                            optionBmp = bmp;
                        }
                        if (optionShowComplete != null) {
                            optionShowComplete.hadShow();
                        }
                    }
                });
                GBExecutionPool.getExecutor().execute(getPictureFile);
            }
        } else if (optionShowComplete != null && content.trim().length() > 0) {
            optionShowComplete.hadShow();
        }
        // Returns the paper to its starting X and clears it, so nothing is drawn until the next
        // frame is set.
        locationX = firstLocationX;
        paperBmp = null;
        invalidate(refreshRect.left, refreshRect.top, refreshRect.right, refreshRect.bottom);
    }

    public void setPaperCanTap(boolean isPaperCanTap)
    {
    	this.isPaperCanTap = isPaperCanTap;
    }
    
    public void setShowOption(boolean isShowOption)
    {
        this.isShowOption = isShowOption;
    }
    // bmpNum indexes the chosen frame array; an unknown animation type changes nothing but still
    // posts a redraw.
    public synchronized void setPaperBitmapNum(int animationTpy, int bmpNum)
    {
        // 捲軸動畫 or 捲軸球體的影格
        switch (animationTpy) {
        case PAPER_OPENING_ANIMATION:
            paperBmp = paperOpeningBitmaps[bmpNum];
            if (bmpNum == PAPER_OPENING_FRAME_SIZE - 1) {
                locationX = lastLocationX;
                isShowOption = true;
            }
            break;
        case PAPER_BALL_ANIMATION:
            paperBmp = paperBallBitmaps[bmpNum];
            if (bmpNum == PAPER_BALL_FRAME_SIZE - 1)
                locationX = lastLocationX;
            break;
        }
        // 重畫Image
        postInvalidate(refreshRect.left, refreshRect.top, refreshRect.right, refreshRect.bottom);
    }

    public void setQuestionOnClickView(QuestionOnClickView onClickView)
    {
        this.onClickView = onClickView;
    }

    public void setOptionShowComplete(OptionShowComplete optionShowComplete)
    {
        this.optionShowComplete = optionShowComplete;
    }

    // hadShow fires once the option is ready: immediately for text, and after optionBmp is set for
    // a picture.
    public interface OptionShowComplete
    {
        void hadShow();
    }

}
