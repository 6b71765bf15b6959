/*
 * Plays one of three overlay animations on top of other content: a looping sequence of bitmap
 * frames, a sparkle movie shown once at a decoration, or the same movie shown at up to five tower
 * positions at once. playGifType chooses the branch that onDraw takes. isPlayGif gates the frames
 * and the decoration sparkle, and per-tower flags gate the tower sparkles. While an animation
 * plays, paging on the attached pager is off, and it is switched back on when the sparkle time
 * runs out or setPlayGif(false) is called. Positions are stored in design units and scaled by
 * widthRate and heightRate when drawn.
 */
package com.dratavio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.minetia.gblibrary.GBExecutionPool;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Decoration;
import com.dratavio.questopia.utils.QuestopiaPref;

@SuppressLint("DrawAllocation")
public class GifView extends View {

	/**
	 * Values for playGifType, each selecting one branch of onDraw; the constructor's 0 selects
	 * none.
	 */
	public static final int GIF_TYPE_DECORDATION_SPARKLY = 1;
	public static final int GIF_TYPE_DUST = 2;
	public static final int GIF_TYPE_TOWER_GROWED_SPARKLY = 3;

	/**
	 * Milliseconds a sparkle plays, measured from the start time recorded when it was requested.
	 */
	private static final long SPARKLY_GIF_TIMES = 3000;// 3s
	/**
	 * Number of frame drawables loaded by name with suffixes 0 through 13; also the point where
	 * currentFrame wraps.
	 */
	private static final int MIRACLE_DUST_FRAMES = 14;

	/**
	 * Decoded on first use and shared by the decoration sparkle and every tower sparkle.
	 */
	private Movie mMovie;
	/**
	 * Uptime of the first sparkle frame drawn; the base from which the movie's looping time is
	 * measured.
	 */
	private long movieStart;
	/**
	 * Design-to-screen scale factors read from preferences; stored locations are multiplied by
	 * these when drawn.
	 */
	private float widthRate;
	private float heightRate;
	private float locationX;
	private float locationY;
	private Decoration decoration;
	private Resources resources = getResources();
	/**
	 * Volatile because the background frame loop reads these while the UI thread writes them.
	 */
	private volatile boolean isPlayGif;
	private volatile int dustGeneration;
	
	private CustomViewPager customViewPager;
	private long startTime;

	private Matrix matrix;

	/**
	 * Screen-pixel area covered by the current frame; only this part of the view is invalidated on
	 * each step.
	 */
	private Rect reshRect;
	private int currentFrame;
	private int playGifType;
	private Bitmap[] miracleDustBmps;
	private int bmpWidth;
	private int bmpHeight;

	/**
	 * Five slots indexed by tower number: whether its sparkle still plays, its design-unit
	 * position and its start time. They are created on the first tower request.
	 */
	private boolean[] isTowersGifPlay;
	private int[][] towerGifPlayLocations;
	private long[] startTimes;

	private GifControll gifControll;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		QuestopiaPref questopiaPref = new QuestopiaPref(context);
		widthRate = questopiaPref.getFloat("widthRate");
		heightRate = questopiaPref.getFloat("heightRate");

		matrix = new Matrix();

		playGifType = 0;
	}

	public void setCustomViewPager(CustomViewPager customViewPager) {
		this.customViewPager = customViewPager;
	}

	// just for sparkly gif
	public synchronized void playTowersGif(int type, int whichTower, int locationX, int locationY) {

		// setCustomViewPager must have been called, because the pager is disabled here
		// unconditionally; whichTower must be 0 to 4.
		playGifType = type;

		if (mMovie == null) {
			mMovie = decodeSparklyMovie();
		}

		customViewPager.setPagingEnabled(false);
		if (isTowersGifPlay == null) {
			isTowersGifPlay = new boolean[5];
			towerGifPlayLocations = new int[5][2];
			startTimes = new long[5];
		}
		isTowersGifPlay[whichTower] = true;
		// Places the movie 30 units left of x and centred 80 units below y; e.g. y 400 with a
		// 200-high movie gives 400 - 100 + 80 = 380.
		towerGifPlayLocations[whichTower][0] = locationX - 30;
		towerGifPlayLocations[whichTower][1] = locationY - mMovie.height() / 2 + 80;
		startTimes[whichTower] = System.currentTimeMillis();
		// Starts the onDraw cycle, which keeps invalidating itself until every tower slot has
		// expired.
		invalidate();
	}

	private Movie decodeSparklyMovie() {
		// The stream is closed in finally whether decoding returns or throws; a failure to close
		// is only printed.
		InputStream is = resources.openRawResource(R.drawable.sparkly);
		try {
			return Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setGifControll(GifControll gifControll) {
		this.gifControll = gifControll;
	}

	// just for sparkly gif and miracle dust
	public void setPlayGifTypeAndLocation(int type, RectF rectF) {

		playGifType = type;
		isPlayGif = true;

		if (customViewPager != null) {
			customViewPager.setPagingEnabled(false);
		}

		if (type == GIF_TYPE_DUST) {
			currentFrame = 0;

			// Frames are loaded once and kept, and the size of frame 0 is used for every frame.
			if (miracleDustBmps == null) {
				miracleDustBmps = new Bitmap[MIRACLE_DUST_FRAMES];

				for (int i = 0; i < MIRACLE_DUST_FRAMES; i++) {
					String resource = "miracle_dust" + i;
					int imageResource = resources.getIdentifier(resource, "drawable", "com.dratavio.questopia");
					miracleDustBmps[i] = ((BitmapDrawable) resources.getDrawable(imageResource)).getBitmap();
				}

				bmpWidth = miracleDustBmps[0].getWidth();
				bmpHeight = miracleDustBmps[0].getHeight();
			}

			// Centres the frame on the rectangle and puts its bottom at the rectangle's bottom, in
			// design units, then shifts it 45 right and 15 down. Example: left 100, right 300,
			// width 60, widthRate 2 gives (400 - 60) / 4 + 45 = 130.
			locationX = (rectF.left + rectF.right - bmpWidth) / (widthRate * 2) + 45;
			locationY = (rectF.bottom - bmpHeight) / heightRate + 15;
			reshRect = new Rect((int) (locationX * widthRate), (int) (locationY * heightRate + 0.5), (int) (locationX * widthRate + bmpWidth + 0.5), (int) (locationY * heightRate + bmpHeight + 0.5));

			// advance the dust frames in the background while the gif plays
			final int generation = ++dustGeneration;
			// Each call bumps dustGeneration, so an older loop sees a mismatch and ends; only the
			// newest loop steps frames, until isPlayGif is cleared.
			GBExecutionPool.getExecutor().execute(new Thread(new Runnable() {

				@Override
				public void run() {
					while (isPlayGif && generation == dustGeneration) {
						try {
							// One step every 80 ms: the region is invalidated, then currentFrame
							// advances and wraps from 13 back to 0.
							Thread.sleep(80);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						postInvalidate(reshRect.left, reshRect.top, reshRect.right, reshRect.bottom);
						int nextFrame = currentFrame + 1;
						if (nextFrame >= MIRACLE_DUST_FRAMES) {
							nextFrame = 0;
						}
						currentFrame = nextFrame;
					}
				}
			}));
		} else if (type == GIF_TYPE_DECORDATION_SPARKLY) {
			if (mMovie == null) {
				mMovie = decodeSparklyMovie();
			}
			// Centres the movie on the rectangle's centre in design units, 50 units higher;
			// startTime begins the 3-second limit.
			locationX = rectF.centerX() / widthRate - mMovie.width() / 2;
			locationY = rectF.centerY() / heightRate - mMovie.height() / 2 - 50;
			startTime = System.currentTimeMillis();
			invalidate();
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long now;
		int relTime;
		int dur;

		// Frames and the decoration sparkle draw nothing once isPlayGif is cleared. A finished
		// tower run re-enables paging and draws nothing.
		if ((playGifType == GIF_TYPE_DUST || playGifType == GIF_TYPE_DECORDATION_SPARKLY) && !isPlayGif) {
			return;
		} else if (playGifType == GIF_TYPE_TOWER_GROWED_SPARKLY && isTowerGifComplete()) {
			customViewPager.setPagingEnabled(true);
			return;
		}

		if (playGifType == GIF_TYPE_DUST) {
			matrix.reset();
			matrix.postTranslate(locationX * widthRate, locationY * heightRate);
			canvas.drawBitmap(miracleDustBmps[currentFrame], matrix, null);
		} else if (playGifType == GIF_TYPE_DECORDATION_SPARKLY) {
			now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			if (mMovie != null) {
				dur = mMovie.duration();
				// A zero duration is replaced so the modulo never divides by zero; e.g. 2500 ms
				// elapsed over a 1000 ms movie gives time 500.
				if (dur == 0) {
					dur = 1000;
				}
				relTime = (int) ((now - movieStart) % dur);
				mMovie.setTime(relTime);

				canvas.save();
				canvas.scale(widthRate, heightRate);
				mMovie.draw(canvas, locationX, locationY);
				canvas.restore();

				// After 3 s, setPlayGif(false) re-enables paging and invalidates once more, which
				// reaches the early return; otherwise the next frame is requested.
				if (System.currentTimeMillis() - startTime >= SPARKLY_GIF_TIMES) {
					setPlayGif(false);
				} else {
					invalidate();
				}
			}
		} else if (playGifType == GIF_TYPE_TOWER_GROWED_SPARKLY) {
			now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			if (mMovie != null) {
				dur = mMovie.duration();
				if (dur == 0) {
					dur = 1000;
				}

				relTime = (int) ((now - movieStart) % dur);
				// One movie time is shared, so all active towers show the same frame at their own
				// positions, each expiring 3 s after its own start.
				mMovie.setTime(relTime);
				for (int i = 0; i < 5; i++) {
					if (isTowersGifPlay[i]) {
						canvas.save();
						canvas.scale(widthRate, heightRate);
						mMovie.draw(canvas, towerGifPlayLocations[i][0], towerGifPlayLocations[i][1]);
						canvas.restore();

						if (System.currentTimeMillis() - startTimes[i] >= SPARKLY_GIF_TIMES) {

							isTowersGifPlay[i] = false;

							// When the last tower expires, paging returns and the listener is
							// told; returning skips invalidate, so the draw loop stops.
							if (isTowerGifComplete()) {
								customViewPager.setPagingEnabled(true);
								if (gifControll != null) {
									gifControll.towerGifPlayEnd();
								}
								return;

							}
						}
					}
				}
				invalidate();
			}
		}
	}

	private boolean isTowerGifComplete() {
		// True when no tower slot is still playing.
		boolean isAllTowerGifPlayComplete = true;
		for (boolean isTowerGifPlay : isTowersGifPlay) {
			if (isTowerGifPlay) {
				isAllTowerGifPlayComplete = false;
				break;
			}
		}
		return isAllTowerGifPlayComplete;
	}

	public Decoration getDecoration() {
		return decoration;
	}

	public void setDecoration(Decoration decoration) {
		this.decoration = decoration;
	}

	public int getPlayGifType() {
		return playGifType;
	}

	public boolean isPlayGif() {
		return isPlayGif;
	}

	public void setPlayGif(boolean isPlayGif) {
		// Clearing the flag ends the frame loop, re-enables paging and redraws, so the early
		// return in onDraw blanks the animation.
		this.isPlayGif = isPlayGif;
		if (!isPlayGif && customViewPager != null) {
			customViewPager.setPagingEnabled(true);
		}
		invalidate();
	}

	public void destroyView() {
		// Stops the frame loop and the flag-gated draws, without re-enabling paging or redrawing.
		isPlayGif = false;
	}

	/**
	 * Called from onDraw when the last tower sparkle ends.
	 */
	public interface GifControll {
		void towerGifPlayEnd();
	}

}
