/*
 * Draws a question-selection screen from bitmaps placed at fixed design coordinates, all scaled by
 * width and height rates read from preferences, and shows a coin count as one digit image per
 * character. Touches are hit-tested against two scaled rectangles: pressing swaps in "on" images,
 * and releasing calls the listener, then restores the "off" images. Setters change the spin,
 * submit and coin state and request redraws. While spin or spin-again is allowed, one background
 * thread flips the glow flag every 500 ms, and blinkLock keeps a second such thread from starting.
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
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

/**
 * 問題選択View
 *
 */
@SuppressLint("DrawAllocation")
public class SelectQuestionView extends View{

	/** 上部の問題カード */
	private Bitmap topCarboardBmp;
	
	/** 金貨の数の数字画像 */
	private Bitmap[] digitBmps;
	
	/** スロットのボタン */
	private Bitmap spinButtonBmp,
					spinButtonGlowBmp,
					spinButtonOffBmp,
					spinButtonOnBmp,
					spinAgainOffBmp,
					spinAgainOnBmp;
	
	/** スロットのボタンエリア */
	private RectF spinRectF;
	
	/** 中部の問題カード */
	private Bitmap questionBoxMiddleBmp;
	
	/** 下部の問題カード */
	private Bitmap bottomCardboardBmp;
	
	/** 金貨ボタン */
	private Bitmap goldButtonBmp,
					goldButtonOnBmp,
					goldButtonOffBmp;
	
	/** 金貨ボタンエリア */
	private RectF goldRectF;
	
	private Resources resources;
	
	/** 画面横幅変化率 */
	private float widthRate;
	/** 画面縦幅変化率 */
	private float heightRate;
	
	/**
	 * One matrix is reused for every bitmap in onDraw, so it is reset before each placement.
	 */
	private Matrix matrix;
	
	/** スロットが引けるか、引けないか */
	private volatile boolean isSpinCanTap;
	
	/** スロットが再試行できるか、できないか */
	private volatile boolean isSpinCanTapAgain;
	
	/** スロットのGlowが光るか、光らないか */
	private volatile boolean isSpinGlowShow;
	
	/** 点滅処理の同期用オブジェクト */
	private final Object blinkLock = new Object();
	
	/** 点滅スレッドが動いているか */
	private boolean isBlinkRunning;
	
	/** コインを表示するか、しないか */
	private boolean isCoinNumShow;
	
	/** 問題を提出できるか、できないか */
	private boolean isCanSubmit;
	
	/** ログインの種類 */
	private int loginType;
	
	/** 最後にタップされたボタン */
	private int lastTapType;
	
	/** 金貨の数 */
	private String coinsStr;
	
	/** 点滅間隔時間 */
	private static final int TIME_INTERVAL = 500;
	/** スロットを引くボタン */
	public final static int TAP_IN_BUTTON_SPIN =0;
	/** スロットを再試行するボタン */
	public final static int TAP_IN_BUTTON_SPIN_AGAIN =1;
	/** 金貨ボタン */
	public final static int TAP_IN_BUTTON_GOLD =2;
	/** 何もタップされない */
	public final static int TAP_IN_NONE =-1;

	/** スロットを点滅するハンドラ */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread of the looper this handler was created on; setSpinCanTapAgain
			// starts blinking through here instead of calling startBlinkSpinButton directly.
			startBlinkSpinButton();
		}
    	
    };
    
    /**
     * Also set through setQuestionOnClickView; while null, taps still swap the button images but
     * no callback is made.
     */
    public QuestionOnClickView onClickView;
    
    // constructor
    public SelectQuestionView(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		/** 画面横幅、縦幅を変化率を取得する */
		QuestopiaPref pref = new QuestopiaPref(context);
		// Every design coordinate below is multiplied by these rates, both in the hit rectangles
		// and in the draw matrices.
		widthRate=pref.getFloat("widthRate");
		heightRate=pref.getFloat("heightRate");
	
		resources=getResources();
		
		// 上部の問題カード
		topCarboardBmp=((BitmapDrawable)resources.getDrawable(R.drawable.top_cardboard_question)).getBitmap();
		// スロットのボタン
		spinButtonGlowBmp=((BitmapDrawable)resources.getDrawable(R.drawable.spin_button_glow)).getBitmap();
		spinButtonOffBmp=((BitmapDrawable)resources.getDrawable(R.drawable.spin_button_off)).getBitmap();
		spinButtonBmp=spinButtonOffBmp;
		spinButtonOnBmp=((BitmapDrawable)resources.getDrawable(R.drawable.spin_button_on)).getBitmap();
		spinAgainOffBmp=((BitmapDrawable)resources.getDrawable(R.drawable.spin_again_off)).getBitmap();
		spinAgainOnBmp=((BitmapDrawable)resources.getDrawable(R.drawable.spin_again_on)).getBitmap();
		// Hit area of the spin button: design origin (859,242) plus the off bitmap's size, scaled.
		// With widthRate 0.5 and a 200-wide bitmap, left is 429.5 and right is 529.5, matching
		// where onDraw puts the bitmap.
		spinRectF=new RectF(859*widthRate,242*heightRate,(spinButtonBmp.getWidth()+859)*widthRate,(spinButtonBmp.getHeight()+242)*heightRate);
		// 下部
		bottomCardboardBmp=((BitmapDrawable)resources.getDrawable(R.drawable.bottom_cardboard_collect_reward)).getBitmap();
		// 金貨
		goldButtonOffBmp=((BitmapDrawable)resources.getDrawable(R.drawable.gold_button_off_question)).getBitmap();
		goldButtonBmp=goldButtonOffBmp;
		goldButtonOnBmp=((BitmapDrawable)resources.getDrawable(R.drawable.gold_button_on_question)).getBitmap();
		// 中部
		questionBoxMiddleBmp=((BitmapDrawable)resources.getDrawable(R.drawable.question_box_middle)).getBitmap();
		// Gold button hit area starts at design y 1689 on the left edge, the same spot where
		// onDraw draws it.
		goldRectF=new RectF(0,1689*heightRate,goldButtonBmp.getWidth()*widthRate,(goldButtonBmp.getHeight()+1689)*heightRate);
		
		// 0，1，2，3，4，5，6，7，8，9の画像
		digitBmps=new Bitmap[10];
		for(int i=0;i<10;i++){
			// Drawables named digit_0 to digit_9 are looked up by name, so array index i holds the
			// image for digit i.
			int id = resources.getIdentifier("digit_"+i,"drawable","com.dratavio.questopia");
			digitBmps[i]=((BitmapDrawable)resources.getDrawable(id)).getBitmap();
		}
		
		matrix=new Matrix();
		
		// The coin digits start visible, and isCanSubmit starts false, so onDraw shows the spin
		// button.
		isCoinNumShow=true;
		// 問題を提出できない
		isCanSubmit=false;
	}

    // ログインの種類
    public void setLoginType(int type){
    	this.loginType=type;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// アンチエイリアスとビットマップフィルタを有効にする
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// 上部の問題カードを描画する
    	matrix.reset();
		// Translating before scaling means the offset is in design units and gets scaled too, so a
		// bitmap at design (x,y) lands at (x*widthRate, y*heightRate) on screen.
		matrix.postTranslate(0, 0);
    	matrix.postScale(widthRate,heightRate);
    	canvas.drawBitmap(topCarboardBmp, matrix, null);
    	// 中部の問題カードを描画する
    	matrix.reset();
    	matrix.postTranslate(0, 236);
    	matrix.postScale(widthRate,heightRate);
    	canvas.drawBitmap(questionBoxMiddleBmp, matrix, null);
    	// 問題を提出できない場合、スロットボタンを表示する
    	if(!isCanSubmit){
    		// スロットボタンを描画する
	    	matrix.reset();
	    	matrix.postTranslate(859, 242);
	    	matrix.postScale(widthRate,heightRate);
	    	canvas.drawBitmap(spinButtonBmp, matrix, null);
	    	// Glowを描画する
	    	if(isSpinGlowShow){
		    	matrix.reset();
		    	// The glow sits 16 design units up and left of the button and is drawn after it,
		    	// so it lies on top; postInvalidate uses the same 16-unit margin.
		    	matrix.postTranslate(843, 226);
		    	matrix.postScale(widthRate,heightRate);
		    	canvas.drawBitmap(spinButtonGlowBmp, matrix, null);
	    	}
    	}
    	// 下部を描画する
    	matrix.reset();
    	matrix.postTranslate(0, 1671);
    	matrix.postScale(widthRate,heightRate);
    	canvas.drawBitmap(bottomCardboardBmp, matrix, null);
    	// 金貨ボタンを描画する
    	matrix.reset();
    	matrix.postTranslate(0, 1689);
    	matrix.postScale(widthRate,heightRate);
    	canvas.drawBitmap(goldButtonBmp, matrix, null);
    	// isCoinNumShow is false while the gold button is held down, which hides the digits under
    	// the pressed image.
    	if(coinsStr != null && isCoinNumShow){
    		int coinsStrLength=coinsStr.length();
    		// Each digit's position depends only on its index, so the drawing order does not
    		// matter. For "305", '3' lands at design x 30, '0' at 70 and '5' at 110.
    		for(int i=coinsStrLength-1;i>=0;i--){
	    		// コインの数の文字を描画する
	    		matrix.reset();
		    	matrix.postTranslate(30+i*40,1719);
		    	matrix.postScale(widthRate,heightRate);
		    	// 金貨の数
		    	int num=Integer.parseInt(String.valueOf(coinsStr.charAt(i)));
		    	canvas.drawBitmap(digitBmps[num], matrix, null);
	    	}
    	}
    }
    
    /** スロットが引ける時に、スロットを点滅する */
    private void startBlinkSpinButton(){
    	// The check and the set happen under one lock, so a call made while a blink thread is
    	// running returns without starting a second one.
    	synchronized(blinkLock){
    		if(isBlinkRunning){
    			return;
    		}
    		isBlinkRunning=true;
    	}
    	new Thread(new Runnable(){

			@Override
			public void run() {
				// Only one blink thread runs at a time; the loop ends only once both flags are false,
				// toggling the glow every 500 ms until then.
				while(true){
					synchronized(blinkLock){
						// The exit check and the isBlinkRunning reset share the lock with
						// startBlinkSpinButton. A start call made after this thread has decided to
						// stop therefore launches a new thread.
						if(!(isSpinCanTap || isSpinCanTapAgain)){
							isBlinkRunning=false;
							break;
						}
						isSpinGlowShow=!isSpinGlowShow;
					}
					// Called from the background thread, so it uses postInvalidate. Only the spin
					// rectangle widened by 16 scaled units is redrawn, which covers the glow
					// bitmap.
					postInvalidate((int)(spinRectF.left-16*widthRate), (int)(spinRectF.top-16*heightRate), (int)(spinRectF.right+16*widthRate), (int)(spinRectF.bottom+16*heightRate));
		    		try {
						// The sleep is outside the lock, so the setters that clear the glow are
						// not blocked for the interval. An interrupt is only printed, and the loop
						// goes on.
						Thread.sleep(TIME_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
    		
    	}).start();
    	
    }
    
    /** コインの数を設定する */
    public void setCoins(int coins){
    	// The count is kept as its decimal string, and onDraw maps each character to a digit
    	// bitmap.
    	this.coinsStr=String.valueOf(coins);
    	invalidate();
    }
    
    /** 問題を提出できるかどうか */
    public void setCanSubmit(boolean flg){
    	this.isCanSubmit=flg;
    	// Both true and false trigger a redraw so the spin button is hidden or shown at once.
    	invalidate();
    }
    
    /** スロットが引けるか */
    public void setSpinCanTap(boolean flg){
    	// The flag is set before the blink starts, so the thread's first check sees it as true.
    	this.isSpinCanTap=flg;
    	if(flg){
    		// スロットボタンをOFFに設定する
    		spinButtonBmp=spinButtonOffBmp;
    		// スロットを点滅させる
    		startBlinkSpinButton();
    		invalidate();
    	}else{
    		// 点滅しない
    		synchronized(blinkLock){
    			// Cleared under the same lock the thread toggles under. If isSpinCanTapAgain is
    			// also false, the thread stops at its next check and leaves the glow off.
    			isSpinGlowShow=false;
    		}
        	invalidate();
    	}
    }
    
    /** スロットが再試行できるか */
    public void setSpinCanTapAgain(boolean flag){
    	// Unlike setSpinCanTap, this setter starts the blink through the handler and redraws with
    	// postInvalidate.
    	this.isSpinCanTapAgain=flag;
    	if(flag){
    		// スロットを再試行するボタンをOFFに設定する
			spinButtonBmp=spinAgainOffBmp;
			// スロットを点滅させる
    		handler.sendEmptyMessage(0);
    		postInvalidate();
    	}else{
    		// 点滅しない
    		synchronized(blinkLock){
    			isSpinGlowShow=false;
    		}
        	postInvalidate();
    	}
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// flg stays false only when a press or move lands on the spin area while neither spin
    	// state is allowed. Returning false on ACTION_DOWN makes Android stop sending this view
    	// the rest of that gesture.
    	boolean flg=false;
    	float x = event.getX(), y = event.getY();
        int tapType= tapButtonType(x,y);
        switch (event.getAction()) {
        // On release, the callback fires only if the finger is still over a button, and the button
        // images are reset wherever the finger is.
        case MotionEvent.ACTION_UP:
            if (tapType == TAP_IN_BUTTON_SPIN) {
                if (null != onClickView) {
                	// The same spin rectangle reports TAP_IN_BUTTON_SPIN_AGAIN to the listener
                	// when only a retry is allowed.
                	if(isSpinCanTap){
	                    spinButtonBmp =spinButtonOnBmp;
	                    onClickView.OnClick(TAP_IN_BUTTON_SPIN);
                	}else if(isSpinCanTapAgain){
                		spinButtonBmp =spinAgainOnBmp;
                		// スロットを再試行する
	                    onClickView.OnClick(TAP_IN_BUTTON_SPIN_AGAIN);
                	}
                }
            } else if (tapType == TAP_IN_BUTTON_GOLD){
            	if (null != onClickView) {
                    onClickView.OnClick(tapType);
                }
            }
            // The image after release comes from isSpinCanTap first and then from loginType, not
            // from isSpinCanTapAgain. With spin not allowed and loginType 0, the spin-again off
            // image is shown.
            if(isSpinCanTap){
            	// スロットを引くボタンを表示する
				spinButtonBmp=spinButtonOffBmp;
			}else if(loginType==0){
				// スロットを再試行するボタンを表示する
				spinButtonBmp=spinAgainOffBmp;
			}else{
				spinButtonBmp=spinButtonOffBmp;
			}
        	goldButtonBmp=goldButtonOffBmp;
        	isCoinNumShow=true;
        	invalidate();
        	flg= true;
            break;
        // Moves fall through to the press branch, so the pressed image follows the finger and
        // sliding off a button resets it.
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_DOWN:
            // ボタンをタップする
        	if (tapType == TAP_IN_BUTTON_SPIN){
        		if(isSpinCanTap){
        			spinButtonBmp=spinButtonOnBmp;
        		}else if(isSpinCanTapAgain){
        			spinButtonBmp=spinAgainOnBmp;
        		}else{
        			// スロットが引けない時はイベントを処理しない
        			break;
        		}
            	invalidate();
            } else if (tapType == TAP_IN_BUTTON_GOLD) {
            	goldButtonBmp=goldButtonOnBmp;
            	isCoinNumShow=false;
            	invalidate();
            } else {
                // 別のところをタップしたり、スライドしたりする
                if(lastTapType != TAP_IN_NONE){
                	if(isSpinCanTap){
                		// スロットボタンをOFFに設定する
        				spinButtonBmp=spinButtonOffBmp;
        			}else if(isSpinCanTapAgain){
        				spinButtonBmp=spinAgainOffBmp;
        			}
	            	goldButtonBmp=goldButtonOffBmp;
	            	isCoinNumShow=true;
	            	invalidate();
                }
            }
            // 最後にタップされたボタンを記録する
            lastTapType=tapType;
            flg= true;
            break;
        default:
            flg= true;
            break;
        }
        return flg;
    }

    /** どのボタンをタップするかを判定する */
    private int tapButtonType(float x, float y) {
        // The spin area is checked first, so a point inside both rectangles counts as a spin tap.
        if (spinRectF.contains(x, y)) {
            return TAP_IN_BUTTON_SPIN;
        } else if (goldRectF.contains(x, y)){
        	return TAP_IN_BUTTON_GOLD;
        }else{
        	return TAP_IN_NONE;
        }
    }
    
    public void setQuestionOnClickView(QuestionOnClickView onClickView){
		this.onClickView=onClickView;
	}
    
}
