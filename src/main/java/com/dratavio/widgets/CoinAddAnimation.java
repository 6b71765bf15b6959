/*
 * Animates a set of coin sprites that each cycle through ten frame bitmaps while flying in 20
 * equal steps from their own start point to one shared end point. Callers size the arrays with
 * setAnimationTotalNum, set the end with setEndPointF and fill each index with setAnimationdetail;
 * only then do they call startCoinAnimation. A loop on the shared executor advances every showing
 * sprite about every 20 ms and posts redraws, and onDraw paints the sprites still marked as
 * showing. The loop keeps running after all sprites finish, until stopFlag or destroyView clears
 * flag.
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

/**
 * 工具类： 做加硬币动画的类, 当加硬币时，使用这个类
 *         主要方法是设置完每一个动画应该细节之后，就调用起 动画线程，并在之后可以停止动画线程
 *         
 * 实现过程：
 *        最后在须要动画的每个方法后面 调用stopFlag()即可。
 *        先setAnimationTotalNum()设置动画个数; 
 *        再setEndPointF()设置动画结束点位置; 
 *        然后对每个动画setAnimationdetail()设置细节; 
 *        所有动画都设置完后，last调用startCoinAnimation()来开始动画
 *        
 */
@SuppressLint("DrawAllocation")
public class CoinAddAnimation extends View {
	/** 所有动画的数量; */
	private int totalNum;
	private Resources resources;
	/** 动画开始点位置; */
	private PointF[] animationLocations;//起点即动画位置
	private PointF endPointF;///即动画需要移动结束处位置;
	private int[] animationFrameNum;//开始第几帧,0~9,10个不同的金券状态
	private int[] animationTotalAddCoins;
	private int[] animationMoveNum;
	private boolean[] isAnimationShowing;//标志着每个金券是否在动画当中
	/** 每个动画x、y方向每一步 移多少; */
	private float [][] eachMoveXY;
	private volatile boolean flag;//标志决定着动画线程是否运行，以及动画view是否显示
	public static final long EACH_SLEEP_TIME=20;//每一步动画之前要睡眠多少毫秒
	public static final int TOTAL_MOVES=20;//总共要移动多少步
	private Bitmap [] goldBrickBmps;//每帧的bitmap
	private static final int GOLD_BRICKS_NUM=10;//总共10帧;
	
	public CoinAddAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init();
	}
	public CoinAddAnimation(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		resources=getResources();
		goldBrickBmps=new Bitmap[GOLD_BRICKS_NUM];
		// Frames are looked up by name, golden_brick0 to golden_brick9, among the package's
		// drawable resources, so each of those ten names has to exist.
		for(int i=0;i<GOLD_BRICKS_NUM;i++){
			String drawableStr="golden_brick"+i;
			int id=resources.getIdentifier(drawableStr, "drawable", "com.dratavio.questopia");
			goldBrickBmps[i]=((BitmapDrawable) resources.getDrawable(id)).getBitmap();	
		}
		flag=false;
	}
	
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		// Sprites are drawn at their raw pixel positions with no scaling; before
		// setAnimationTotalNum, totalNum is 0 and nothing is drawn.
		for(int i=0;i<totalNum;i++){
			if(isAnimationShowing[i]){
				int frame=animationFrameNum[i];
				canvas.drawBitmap(goldBrickBmps[frame], animationLocations[i].x, animationLocations[i].y, null);
			}
		}
	}
	
	/** 接着开动画;*/
	public void startCoinAnimation(){
		flag=true;
		GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				while(flag){
					try {
						Thread.sleep(EACH_SLEEP_TIME);
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The redraw is posted before the positions change, so each frame shows the
					// state left by the previous pass.
					postInvalidate();			
					for(int i=0;i<totalNum;i++){
						if(isAnimationShowing[i]){//改变每个金券状态(第几帧)+修改每个金券当帧坐标位置+记录移动步数
							//金券状态
							animationFrameNum[i]++;//第几帧
							// The frame index wraps from 9 back to 0.
							if(animationFrameNum[i] >= GOLD_BRICKS_NUM){
								animationFrameNum[i] = 0;
							}
							//金券进入收集处动画
							animationLocations[i].x += eachMoveXY[i][0];
							// The clamps treat the end as lying left of and below the start: x
							// stops once it is at or left of the end, and y once it is at or below
							// it.
							if(animationLocations[i].x <= endPointF.x){
								animationLocations[i].x = endPointF.x;
							}
							animationLocations[i].y += eachMoveXY[i][1];
							if(animationLocations[i].y >= endPointF.y){
								animationLocations[i].y = endPointF.y;
							}
							// A sprite stops showing when both coordinates have reached the end or
							// after its 20th move, whichever comes first.
							animationMoveNum[i]++;//这是第几步;
							//如果到达最终位置，则停止该动画，即将该动画boolean指数为false
							if((animationLocations[i].x <= endPointF.x && animationLocations[i].y >= endPointF.y)
								||animationMoveNum[i] == TOTAL_MOVES){
								isAnimationShowing[i] = false;
							}
						}
					}
				}
			}
		}));
	}
	/** 开动画之前，首先要设置所有动画的总数;*/
	public void setAnimationTotalNum(int num){
		// Replaces every per-sprite array, so any earlier setup is dropped; this must run before
		// setAnimationdetail.
		this.totalNum=num;
		isAnimationShowing=new boolean[totalNum];
		animationLocations=new PointF[totalNum];
		animationFrameNum=new int[totalNum];
		animationTotalAddCoins=new int[totalNum];
		animationMoveNum=new int[totalNum];
		eachMoveXY=new float[totalNum][2];//x、y每一步移动多少;
	}
	/** 动画结束地点;（所有动画个性结束地点都一样）*/
	public void setEndPointF(PointF endPointF){
		this.endPointF=endPointF;
	}
	/** 对每个动画的详细赋值;注意，一定要等上边两个方法之后执行;num:从0~totalNum-1;*/
	public void setAnimationdetail(int num,PointF startPoint,boolean isStart,int coins){
		this.isAnimationShowing[num]=isStart;
		this.animationLocations[num]=startPoint;
		this.animationFrameNum[num]=0;
		this.animationTotalAddCoins[num]=coins;
		this.animationMoveNum[num]=0;
		// Each step is a twentieth of the distance: a start of (500,100) and an end of (100,900)
		// move the sprite (-20,40) per pass, so it arrives on move 20. The passed PointF is stored
		// and moved in place, and isStart false leaves the sprite hidden and still.
		this.eachMoveXY[num][0]=(endPointF.x -startPoint.x)/TOTAL_MOVES;
		this.eachMoveXY[num][1]=(endPointF.y -startPoint.y)/TOTAL_MOVES;
	}
	/** 可以随时让金券停止运行*/
	public void stopFlag(){
		// Only ends the loop; sprite state is kept, but nothing moves or gets redrawn by the loop
		// afterwards.
		flag=false;
	}
	/** 退出销毁该view */
	public void destroyView(){
		flag=false;
	}
	
	///////////////////接口/////////////////
	public interface OnCoinsAdd{
		public void coinsAdd(int num ,int coins);
		public void coinAddEnd(int num ,int coins);
	}
	
}
