/*
 * Animates a set of gold-brick sprites from their own start points to one shared end point, and
 * reports a running score for each sprite through a callback. The calls must come in order:
 * setAnimationTotalNum sizes the parallel per-index arrays, setEndPointF sets the target, and
 * setAnimationdetail fills each index, reading endPointF. startCoinAnimation then runs a loop on a
 * pool thread that every 30 ms cycles each visible sprite's frame, moves it one step and reports
 * its score. onDraw paints from the same arrays the loop changes. destroyView clears the flag,
 * which ends the loop.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.minetia.gblibrary.GBExecutionPool;

import java.lang.reflect.Array;

/**
 * 开始时，点击按钮，开始刷新
 */
@SuppressLint("DrawAllocation")
public class AllPlayGameCoinAnimation extends View {
    private Resources resources;
    public static final int TOTAL_MOVES = 50;//移动次数
    public static final long EACH_SLEEP_TIME = 30;//每个画面的停留时间ms
    private static final int GOLD_BRICKS_NUM = 10;//金砖图片张数

    /**
     * Holds the 10 animation frames; a sprite's frame counter indexes this array.
     */
    private Bitmap[] goldBrickBmps ;//金砖

    /**
     * Keeps the worker loop running; it is volatile so the loop sees destroyView's write.
     */
    private volatile boolean flag;
    private boolean[] isAnimationShowing;//是否显示这个坐标的动画
    private PointF[] animationLocations;//每个动画的坐标
    private int[] animationFrameNum ;//每个动画的帧数
    private int[] animationTotalAddCoins;//每个题目的总得分
    private int[] animationMoveNum ;//动画走的次数
    /**
     * Row i holds the per-tick step, [0] for x and [1] for y, added to sprite i's location.
     */
    private float[][] eachMoveXY ;//每次要移动的距离，相对原来真实坐标需要加的偏移量
    private PointF endPointF;//结束的位置

    private int totalNum;//得分总次数
    private OnCoinsAdd onCoinsAdd;

    @SuppressWarnings("deprecation")
	public AllPlayGameCoinAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = this.getResources();

        goldBrickBmps = new Bitmap[GOLD_BRICKS_NUM];
        for (int i = 0; i < GOLD_BRICKS_NUM; i++)
        {
            // Frames golden_brick0 to golden_brick9 are looked up by name in that package, so each
            // must exist or the cast below fails.
            int id = resources.getIdentifier("golden_brick"+i, "drawable", "com.dratavio.questopia");
            goldBrickBmps[i] = ((BitmapDrawable)resources.getDrawable(id)).getBitmap();
        }

        flag = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));//抗锯齿

        for (int i = 0; i < totalNum; i++)
        {
            if (isAnimationShowing[i] )
            {
            	// Always within 0..9, because the worker loop wraps the counter back to 0.
            	int index = animationFrameNum[i];
                canvas.drawBitmap(goldBrickBmps[index] , animationLocations[i].x, animationLocations[i].y, null);
            }
        }
    }

    /**
     * 开始动画播放
     */
    public void startCoinAnimation()
    {
        flag = true;
        //new一个线程，用于每次动画每次的移动同步性
        GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each pass sleeps first, then requests a redraw and advances the state, so a
				// frame shows positions from the previous pass.
				while(flag)
	            {
	                try {
	                    Thread.sleep(EACH_SLEEP_TIME);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }

	                //每次循环刷新当前画面
	                postInvalidate();

	                for (int i = 0; i < totalNum; i++)
	                {
	                    if (isAnimationShowing[i])
	                    {
	                        animationFrameNum[i]++;
		                	// Cycles the frame: after frame 9 the next tick shows frame 0.
		                	if(animationFrameNum[i] >= GOLD_BRICKS_NUM)
		                		animationFrameNum[i] = 0;
	                        animationLocations[i].x += eachMoveXY[i][0];//X坐标移动
	                        // Clamping with <= on x and >= on y holds the sprite at the end point
	                        // only when it moves left and down, that is when end.x <= start.x and
	                        // end.y >= start.y.
	                        if(animationLocations[i].x <= endPointF.x) {
	                        	animationLocations[i].x = endPointF.x ;
	                        }
	                        animationLocations[i].y += eachMoveXY[i][1];//Y坐标移动
	                        if(animationLocations[i].y >= endPointF.y) {
	                        	animationLocations[i].y = endPointF.y ;
	                        }
	                        animationMoveNum[i]++;
	                        // A sprite stops on the tick it reaches the end point or on its 50th
	                        // move. For example, start (500, 200) and end (60, 1680) give steps of
	                        // -8.8 and 29.6, which arrive after 50 moves.
	                        if ((animationLocations[i].x <= endPointF.x && 
	                        		animationLocations[i].y >= endPointF.y)
	                        		|| animationMoveNum[i] == TOTAL_MOVES) {
	                        	isAnimationShowing[i] = false; //取值动画播放完毕则，变成非显示状态
	                        }
	                        
	                        
	                        //计算得分加的规则
	                        //总分*movenum/TOTAL_MOVES
	                        int questionScore = animationTotalAddCoins[i] * animationMoveNum[i] / AllPlayGameCoinAnimation.TOTAL_MOVES;
	                        // Integer score share = total * moves / 50; a total of 30 after 10
	                        // moves gives 6. Callbacks run on the pool thread, not the UI thread.
	                        if(onCoinsAdd != null) {
	                        	// A moving sprite reports its proportional share on each tick. On
	                        	// the tick it stops it reports the full total once, because later
	                        	// passes skip it.
	                        	if(isAnimationShowing[i]) {
	                        		//按照比例加分
	                            	int coinText = questionScore;
	                                onCoinsAdd.coinsAdd(i, coinText);
	                        	} else {
	                        		// Only index totalNum-1 triggers coinAddEnd, whether or not
	                        		// lower indices have finished by then.
	                        		if(i < totalNum - 1) {
	                        			//直接加上这个题目总共的分数
	                        			onCoinsAdd.coinsAdd(i, animationTotalAddCoins[i]);
	                            	} else {
	                            		//如果是最后一个则要更新总得分可以进行撒金币了
	                            		onCoinsAdd.coinAddEnd(i, animationTotalAddCoins[i]);
	                            	}
	                        	}
	                        }
	                    }
	                }
	            }
			}
		}));
    }
    
    /**
     * 加分回调
     */
    public interface OnCoinsAdd 
    {
        /**
         * Called for a moving sprite with its proportional share, and for a finished sprite other
         * than the last one with its full total.
         */
        public void coinsAdd(int questionIdx, int questionScore);
        /**
         * Called once, when the sprite at the last index finishes, with that sprite's full total.
         */
        public void coinAddEnd(int questionIdx, int questionScore);
    }
    
    /**
     * Must run before setAnimationdetail and startCoinAnimation. Calling it again replaces every
     * array and discards all sprite state.
     */
    public void setAnimationTotalNum(int totalNum)
    {
        this.totalNum = totalNum;
        //定义各个数组
        isAnimationShowing = new boolean[totalNum];
        animationLocations = new PointF[totalNum];
        animationFrameNum = new int[totalNum];
        animationTotalAddCoins = new int[totalNum];
        animationMoveNum = new int[totalNum];
        int[] size = new int[]{totalNum ,2};
        // Builds a totalNum x 2 float array through reflection; it is equivalent to new
        // float[totalNum][2].
        eachMoveXY = (float[][]) Array.newInstance(float.class, size);
    }

    /**
     * 设置批量动画每个移动的停止位置
     */
    public void setEndPointF(PointF endPointF)
    {
        this.endPointF = endPointF;
    }

    public void setOnCoinsAdd(OnCoinsAdd onCoinsAdd)
    {
        this.onCoinsAdd = onCoinsAdd;
    }

    /**
     * 设置每个动画的开始
     * @param position
     * @param startPointF
     * @param isShow
     */
    public void setAnimationdetail(int position ,PointF startPointF , boolean isShow ,int questionScore)
    {
        // position must be below totalNum. The loop moves the caller's startPointF object itself
        // in place.
        isAnimationShowing[position] = isShow;
        //开始的位置
        animationLocations[position] = startPointF;
        //动画的真实图片帧数
        animationFrameNum[position] = 0;
        //总得分
        animationTotalAddCoins[position] = questionScore;
        animationMoveNum[position] = 0 ;

        //每次要移动的距离
        eachMoveXY[position][0] = (endPointF.x - startPointF.x) / TOTAL_MOVES;
        // Splits the distance into 50 equal steps and needs endPointF already set. End x 60 from
        // start x 560 gives -10 per tick.
        eachMoveXY[position][1] = (endPointF.y - startPointF.y) / TOTAL_MOVES;
    }

    public void destroyView() {
        // The loop exits after its current pass, within one 30 ms sleep.
        flag = false;
    }

}
