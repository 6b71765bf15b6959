/*
 * Draws a tutorial overlay: a translucent grey rectangle over the screen, then, depending on the
 * tutorial type, a paper bitmap, a pointing hand and wrapped, centered text. Callers first pick
 * the type with setTutorialType, which loads the bitmaps and the text paint and requests a redraw.
 * Text comes either from resources for each type or from setTutorialText and
 * setTutorialTextAndLocations, and types 8 and 9 also need setWhichDecordation. onDraw places
 * everything in 1080 by 1920 design coordinates, translating to a design position and then scaling
 * by widthRate and heightRate read from preferences.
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

/*
 * use to draw the tutorial picture, text and the hand.
 */
@SuppressLint("DrawAllocation")
public class TutorialView extends View {

	/**
	 * Sentinel that makes onDraw draw nothing; the constructor starts here, so the view stays
	 * blank until setTutorialType is called.
	 */
	public static final int TUTORIAL_TYPE_NONE = -1;
	public static final int TUTORIAL_TYPE_FIRST_ANSWER_QUESTION = 1;
	public static final int TUTORIAL_TYPE_FIRST_ANSWER_COMPLETE = 2;
	public static final int TUTORIAL_TYPE_FIRST_RECORD = 3;
	public static final int TUTORIAL_TYPE_GET_GAME_IN_WAREHOUSE = 4;
	public static final int TUTORIAL_TYPE_FIRST_GET_VOICE = 5;
	public static final int TUTORIAL_TYPE_FIRST_GET_TREE_GIFT = 6;
	public static final int TUTORIAL_TYPE_FIRST_PLACE_DECORATION = 7;
	public static final int TUTORIAL_TYPE_FIRST_SHOW_USE_DECORATION_DIALOG = 8;
	public static final int TUTORIAL_TYPE_FIRST_PLACE_CAN_GROW_DECORATION = 9;
	/**
	 * Together with TUTORIAL_TYPE_CHOOSE_A_PLOT, this type takes paper and hand positions from
	 * setTutorialTextAndLocations rather than fixed coordinates, and uses the notification_show
	 * paper.
	 */
	public static final int TUTORIAL_SHOW_FIFTEEN_SECONDS = 11;
	/**
	 * Draws the notification_show paper centered on the design screen, with text and no hand.
	 */
	public static final int TUTORIAL_WITHOUT_HAND = 12;
	public static final int TUTORIAL_TYPE_CHOOSE_A_PLOT = 13;

	private Resources resources;
	/**
	 * Rebuilt on each draw for the text being drawn; it is held only between steps of onDraw.
	 */
	private StaticLayout sl;
	/**
	 * Created anew by every setTutorialType call, so it is unset until that first call.
	 */
	private TextPaint textPaint;
	/**
	 * Paints the grey overlay that covers the whole screen before the tutorial pieces are drawn.
	 */
	private Paint mPaint;

	// rate to control the screen size,for different size equipment.
	private float widthRate, heightRate;

	/**
	 * Selects the branch taken in onDraw; compared against the TUTORIAL_ constants.
	 */
	private int tutorialType;

	/**
	 * Screen size in device pixels, used only to size the grey overlay rectangle.
	 */
	private int screenWidth, screenHeight;
	/**
	 * Reused by every drawing step; each step resets it first so the previous step's transform
	 * does not carry over.
	 */
	private Matrix matrix;

	// the picture and text of tutorial
	private Bitmap tutorialPaperBmp, tutorialHandBmp;
	/**
	 * Icons drawn at native pixel size beside the three text rows of the decoration-dialog
	 * tutorial; loaded only for that type.
	 */
	private Bitmap moveBmp, toWareHouseBmp, placeBmp;
	/**
	 * Cached paper bitmap size, used to compute the text width and to center text vertically on
	 * the paper.
	 */
	private int tutorialPaperBmpWidth, tutorialPaperBmpHeight;
	/**
	 * Design-space top-left of the paper for the current branch; the shared text step after the
	 * branches reads these to place the text.
	 */
	private int offsetWidth, offsetHeight;
	/**
	 * Index into the 20-entry position tables of types 8 and 9, so it must be 0 to 19; any other
	 * value makes onDraw throw ArrayIndexOutOfBoundsException for those types.
	 */
	private int whichDecordation;
	/**
	 * Most fixed types overwrite this from resources on every draw, while types 5, 11, 12 and 13
	 * use whatever a setter stored, and they skip their text when it is null.
	 */
	private String tutorialStr;
	/**
	 * This array and tutorialHandLocations are two-element {x, y} pairs in design units, read only
	 * by the branch for types 11 and 13.
	 */
	private int tutorialPaperLocations[]; // distance from top-left corner of the
											// screen
	private int tutorialHandLocations[]; // distance from top-left corner of
											// the screen

	public TutorialView(Context context) {
		super(context);
		resources = context.getResources();
		// The rates stored in preferences map design coordinates to this device; a rate of 0.5
		// halves every position and every bitmap drawn with postScale.
		QuestopiaPref pref = new QuestopiaPref(context);
		widthRate = pref.getFloat("widthRate");
		heightRate = pref.getFloat("heightRate");
		// Screen size is read from preferences, with 1080 and 1920 passed as second arguments,
		// matching the design size used when centering the paper.
		screenWidth = pref.getInt("screenWidth", 1080);
		screenHeight = pref.getInt("screenHeight", 1920);
		matrix = new Matrix();
		tutorialType = TUTORIAL_TYPE_NONE;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(context.getResources()
				.getColor(R.color.transparent_grey));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Adds anti-aliasing and bitmap filtering to all drawing on this canvas, smoothing the
		// bitmaps that the matrix scales.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if(tutorialType != TUTORIAL_TYPE_NONE)
		{
			// The overlay spans device pixels directly and is not scaled by the rates.
			canvas.drawRect(0, 0, screenWidth, screenHeight, mPaint);
			// Receives a new rotated copy of the hand from Bitmap.createBitmap on each draw; -90
			// or 90 degrees is chosen per branch.
			Bitmap bmpTutorialHandRotated;
			if (tutorialType == TUTORIAL_TYPE_FIRST_ANSWER_QUESTION) {
				tutorialStr = resources.getString(R.string.first_answer_question);
				offsetWidth = 381;
				offsetHeight = 597;
				// draw the tutorial paper
				
				matrix.reset();
				// Translate comes before scale, so the design offset is scaled too: with both
				// rates at 0.5, (381, 597) lands at (190.5, 298.5) and the paper is drawn at half
				// size.
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand 90 degree
				matrix.reset();
				// Rotation is about the origin; createBitmap with this matrix returns a bitmap
				// sized to the turned image, so the later translate places its top-left corner.
				matrix.postRotate(-90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
				// draw the hand
				matrix.reset();
				// The hand position is a fixed design coordinate, scaled the same way as the
				// paper.
				matrix.postTranslate(855, 477);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
	
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_ANSWER_COMPLETE) {
				tutorialStr = resources.getString(R.string.first_answer_complete);
				offsetWidth = 258;
				offsetHeight = 843;
				// draw the paper bitmap
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand
				matrix.reset();
				matrix.postRotate(90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(753, 1419);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_RECORD) {
				tutorialStr = resources.getString(R.string.first_send_voice);
				offsetWidth = 105;
				offsetHeight = 864;
				// draw the paper bitmap
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand
				matrix.reset();
				matrix.postRotate(90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(123, 1460);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
			} else if (tutorialType == TUTORIAL_TYPE_GET_GAME_IN_WAREHOUSE) {
				tutorialStr = resources.getString(R.string.first_get_game_in_warehouse);
				offsetWidth = 51;
				offsetHeight = 870;
				// draw the paper bitmap
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand 90 degree
				matrix.reset();
				matrix.postRotate(-90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(87, 700);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_GET_VOICE) {
				// This branch does not load text from resources; it keeps whatever setTutorialText
				// stored, draws it itself after the hand and returns early when none was set.
				offsetWidth = 200;
				offsetHeight = 348;
				// draw the paper bitmap
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand 90 degree
				matrix.reset();
				matrix.postRotate(90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(798, 456);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
				if (tutorialStr == null)
					return;
				// Wraps the text to the paper width minus 40 design units, rounded to whole
				// pixels: a paper width of 600 at widthRate 0.5 gives 560*0.5+0.5 = 280.5, cast to
				// 280.
				sl = new StaticLayout(tutorialStr, textPaint,
						(int) (((tutorialPaperBmpWidth - 40) * widthRate) + 0.5),
						Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
				// Moves the canvas 20 design units in from the paper's left edge and centers the
				// block vertically: a 400 px paper at heightRate 0.5 is 200 px, and an 80 px text
				// block gives (200-80)/2 = 60 px plus the scaled offsetHeight.
				canvas.translate((offsetWidth + 20) * widthRate, ((float) tutorialPaperBmpHeight
						* heightRate - (float) sl.getHeight()) / 2.0F + offsetHeight
						* heightRate);
				sl.draw(canvas);
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_GET_TREE_GIFT) {
				tutorialStr = resources.getString(R.string.first_get_tree_gift);
				offsetWidth = 0;
				offsetHeight = 0;
				// draw the paper bitmap
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(519, 1689);
				matrix.postScale(widthRate, heightRate);
				// This hand is drawn unrotated, unlike the hands of the other fixed types.
				canvas.drawBitmap(tutorialHandBmp, matrix, null);
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_PLACE_DECORATION) {
				tutorialStr = resources
						.getString(R.string.first_place_decoration);
				offsetWidth = 6;
				offsetHeight = 480;
	
				// draw the paper bitmap
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand then draw
				// rotate the hand 90 degree
				matrix.reset();
				matrix.postRotate(-90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				matrix.reset();
				matrix.postTranslate(37, 310);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_SHOW_USE_DECORATION_DIALOG) {
				
				// [0] paper abscissa [1] paper ordinate
				int paperLocation[][] = { { -6, 140 }, { 30, 140 }, { 153, 127 },
						{ 249, 127 }, { 357, 140 }, { 380, 140 }, { 357, 127 },
						{ 380, 127 }, { 357, 140 }, { 380, 140 }, { -6, 316 },
						{ 30, 316 }, { 153, 277 }, { 249, 277 }, { 357, 316 },
						{ 380, 316 }, { 357, 277 }, { 380, 277 }, { 357, 316 },
						{ 380, 316 } };

	
				// [0] abscissa [1] ordinate
				int handLocation[][] = { { -24, 760 }, { 78, 760 }, { 183, 730 },
						{ 282, 730 }, { 390, 760 }, { 504, 760 }, { 585, 730 },
						{ 678, 730 }, { 771, 760 }, { 885, 760 }, { -24, 920 },
						{ 78, 920 }, { 183, 890 }, { 282, 890 }, { 390, 920 },
						{ 504, 920 }, { 585, 890 }, { 678, 890 }, { 771, 920 },
						{ 885, 920 } };


				// Both tables are indexed by whichDecordation, so entry i of the paper table pairs
				// with entry i of the hand table.
				offsetWidth = paperLocation[whichDecordation][0];
				offsetHeight = paperLocation[whichDecordation][1];
				// draw the tutorial paper background
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// draw the toWareHouse bitmap (unscaled)
				matrix.reset();
				// Icon positions are multiplied by the rates, but no postScale follows, so the
				// icons keep native pixel size; the rows sit 120, 290 and 460 design units below
				// the paper top.
				matrix.postTranslate((offsetWidth + 20) * widthRate, (offsetHeight + 120) * heightRate);
				canvas.drawBitmap(toWareHouseBmp, matrix, null);
	
				// draw the move bitmap
				matrix.reset();
				matrix.postTranslate((offsetWidth + 20) * widthRate, (offsetHeight + 290) * heightRate);
				canvas.drawBitmap(moveBmp, matrix, null);
	
				// draw the place bitmap
				matrix.reset();
				matrix.postTranslate((offsetWidth + 20) * widthRate, (offsetHeight + 460) * heightRate);
				canvas.drawBitmap(placeBmp, matrix, null);
	
				// rotate the hand then draw
				// rotate the hand 90 degree
				matrix.reset();
				matrix.postRotate(90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(handLocation[whichDecordation][0],
						handLocation[whichDecordation][1]);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
	
				// draw the ToWareHouseText
				int bmpWidth = moveBmp.getWidth();
				// One width and height, taken from moveBmp, lays out all three icon rows.
				int bmpHeight = moveBmp.getHeight(); // moveBmp placeBmp toWareHouseBmp
				// Text width is the paper width less 80 design units, scaled, minus the icon width
				// in pixels, which leaves room for the icon on the left.
				sl = new StaticLayout(
						resources.getString(R.string.to_warehouse_introduction),
						textPaint, (int) (((tutorialPaperBmpWidth - 80) * widthRate)
								- bmpWidth + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
						false);
				// Centers the text on the icon row: the scaled row top at offsetHeight+125, plus
				// half the icon height, minus half the text height, with both halves in integer
				// division.
				float dy = (((float) (offsetHeight + 125) * heightRate)
						+ (bmpHeight / 2) - (sl.getHeight() / 2));
				// x lies 40 design units into the paper plus the icon width, to the right of the
				// icon; the two later rows keep this x.
				canvas.translate(((float) (offsetWidth + 40) * widthRate)
						+ (float) bmpWidth, dy);
				sl.draw(canvas);
				// Undoes only the vertical shift so that each following row can apply its own
				// absolute dy while the x stays.
				canvas.translate(0.0F, -dy);
	
				// draw the MoveBmpText
				sl = new StaticLayout(
						resources.getString(R.string.move_introduction),
						textPaint, (int) (((tutorialPaperBmpWidth - 80) * widthRate)
								- bmpWidth + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
						false);
				dy = (((float) (offsetHeight + 295) * heightRate)
						+ (bmpHeight / 2) - (sl.getHeight() / 2));
				canvas.translate(0.0F, dy);
				sl.draw(canvas);
				canvas.translate(0.0F, -dy);
	
				// draw the PlaceBmpText
				sl = new StaticLayout(
						resources.getString(R.string.place_introduction),
						textPaint, (int) (((tutorialPaperBmpWidth - 80) * widthRate)
								- bmpWidth + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F,
						false);
				dy = (((float) (offsetHeight + 465) * heightRate)
						+ (bmpHeight / 2) - (sl.getHeight() / 2));
				canvas.translate(0.0F, dy);
				// This type draws no tutorialStr, and the shared text step below excludes it.
				sl.draw(canvas);
			} else if (tutorialType == TUTORIAL_TYPE_FIRST_PLACE_CAN_GROW_DECORATION) {
				// [0] paper abscissa [1] paper ordinate
				int paperLocation[][] = { { -6, 580 }, { 30, 580 }, { 153, 567 },
						{ 249, 567 }, { 357, 580 }, { 380, 580 }, { 357, 567 },
						{ 380, 567 }, { 357, 580 }, { 380, 580 }, { -6, 756 },
						{ 30, 756 }, { 153, 717 }, { 249, 717 }, { 357, 756 },
						{ 380, 756 }, { 357, 717 }, { 380, 717 }, { 357, 756 },
						{ 380, 756 } };

				// [0] abscissa [1] ordinate
				int handLocation[][] = { { -24, 1200 }, { 78, 1200 }, { 183, 1170 },
						{ 282, 1170 }, { 390, 1200 }, { 504, 1200 }, { 585, 1170 },
						{ 678, 1170 }, { 771, 1200 }, { 885, 1200 }, { -24, 1360 },
						{ 78, 1360 }, { 183, 1330 }, { 282, 1330 }, { 390, 1360 },
						{ 504, 1360 }, { 585, 1330 }, { 678, 1330 }, { 771, 1360 },
						{ 885, 1360 } };

				// Same 20-entry scheme as type 8 but lower on the screen; the shared text step
				// below draws this text at the chosen paper position.
				tutorialStr = resources.getString(R.string.first_place_can_grow_decoration);
				offsetWidth = paperLocation[whichDecordation][0];
				offsetHeight = paperLocation[whichDecordation][1];
				// draw the tutorial paper background
				matrix.reset();
				matrix.postTranslate(offsetWidth, offsetHeight);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
	
				// rotate the hand then draw
				// rotate the hand 90 degree
				matrix.reset();
				matrix.postRotate(90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
	
				// draw the hand
				matrix.reset();
				matrix.postTranslate(handLocation[whichDecordation][0],
						handLocation[whichDecordation][1]);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
			} else if (tutorialType != TUTORIAL_SHOW_FIFTEEN_SECONDS
					&& tutorialType != TUTORIAL_TYPE_CHOOSE_A_PLOT) {
				// This branch is reached by TUTORIAL_WITHOUT_HAND and by any unhandled type value
				// other than 11 and 13; only TUTORIAL_WITHOUT_HAND draws anything beyond the
				// overlay.
				if (tutorialType == TUTORIAL_WITHOUT_HAND) {
					// center the paper on the 1080x1920 design screen
					float paperStartWidth = (1080 - tutorialPaperBmpWidth) / 2;
					// Both centering values use integer division before the float conversion: a
					// 601-unit-wide paper gives (1080-601)/2 = 239, not 239.5.
					float paperStartHeight = (1920 - tutorialPaperBmpHeight) / 2;
					matrix.reset();
					matrix.postTranslate(paperStartWidth, paperStartHeight);
					matrix.postScale(widthRate, heightRate);
					canvas.drawBitmap(tutorialPaperBmp, matrix, null);
					if (tutorialStr == null)
						return;
					sl = new StaticLayout(tutorialStr, textPaint, (int) (((tutorialPaperBmpWidth - 40) * widthRate) + 0.5), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
					// Text starts 10 design units in from the paper and is vertically centered,
					// then moved 10 units up.
					canvas.translate((10.0F + paperStartWidth) * widthRate, ((float) tutorialPaperBmpHeight
									* heightRate - (float) sl.getHeight()) / 2.0F + (paperStartHeight - 10)
									* heightRate);
					sl.draw(canvas);
				}
			} else {
				// draw the tutorial paper
				matrix.reset();
				// the paper location is given by an array
				matrix.postTranslate((float) tutorialPaperLocations[0],
						(float) tutorialPaperLocations[1]);
				// The paper position comes from tutorialPaperLocations in design units and is
				// scaled like the fixed positions; types 11 and 13 need
				// setTutorialTextAndLocations first, because reading a null array throws
				// NullPointerException.
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(tutorialPaperBmp, matrix, null);
				// rotate the hand 90 degree
				matrix.reset();
				matrix.postRotate(90);
				bmpTutorialHandRotated = Bitmap.createBitmap(tutorialHandBmp, 0, 0,
						tutorialHandBmp.getWidth(), tutorialHandBmp.getHeight(),
						matrix, true);
				// draw the hand
				matrix.reset();
				matrix.postTranslate((float) tutorialHandLocations[0],
						(float) tutorialHandLocations[1]);
				matrix.postScale(widthRate, heightRate);
				canvas.drawBitmap(bmpTutorialHandRotated, matrix, null);
	
				if (tutorialStr == null)
					return;
				sl = new StaticLayout(
						tutorialStr,
						textPaint,
						(int) (((tutorialPaperBmpWidth - 40) * widthRate) + 0.5),
						Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
				// Text starts 10 design units into the paper and sits 20 design units above the
				// true vertical center.
				canvas.translate(
						(tutorialPaperLocations[0] + 10) * widthRate,
						((float) tutorialPaperBmpHeight * heightRate - (float) sl
								.getHeight()) / 2.0F
								+ ((tutorialPaperLocations[1] - 20) * heightRate));
	
				sl.draw(canvas);
			}
	
			// Shared text step for the types that did not draw their own text: it wraps
			// tutorialStr to the paper width and centers it on the paper at the offsetWidth and
			// offsetHeight the branch above set.
			if (tutorialType != TUTORIAL_TYPE_FIRST_SHOW_USE_DECORATION_DIALOG
					&& tutorialType != TUTORIAL_TYPE_FIRST_GET_VOICE
					&& tutorialType != TUTORIAL_SHOW_FIFTEEN_SECONDS
					&& tutorialType != TUTORIAL_WITHOUT_HAND
					&& tutorialType != TUTORIAL_TYPE_CHOOSE_A_PLOT)
			{
				if(tutorialStr != null)
				{
					sl = new StaticLayout(
							tutorialStr,
							textPaint,
							(int) (((tutorialPaperBmpWidth - 40) * widthRate) + 0.5),
							Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
					canvas.translate((offsetWidth + 20) * widthRate,
							((float) tutorialPaperBmpHeight * heightRate - (float) sl
									.getHeight()) / 2.0F + offsetHeight * heightRate);
					sl.draw(canvas);
				}
			}
		}
	}

	/*
	 * set the tutorial text and locations of tutorial paper and tutorial hand
	 */
	public void setTutorialTextAndLocations(String str, int TutorialPaperLocations[], int TutorialHandLocations[]) {
		// Stores the array references without copying and without redrawing, so the new values
		// show on the next draw.
		tutorialStr = str;
		tutorialPaperLocations = TutorialPaperLocations;
		tutorialHandLocations = TutorialHandLocations;
	}

	// set the tutorial string to show.
	public void setTutorialText(String str) {
		// Does not request a redraw; the text appears on the next draw.
		tutorialStr = str;
	}

	public void setTutorialType(int type, Typeface typeface) {
		// Loads the hand and, depending on the type, the paper (plus three icons for type 8),
		// caches the paper size, rebuilds the text paint and invalidates; it must run before any
		// draw that uses these fields.
		tutorialType = type;
		tutorialHandBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.tutorial_hand))
				.getBitmap();
		if (type == TUTORIAL_TYPE_FIRST_SHOW_USE_DECORATION_DIALOG) {
			tutorialPaperBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.tutorial_paper)).getBitmap();
			toWareHouseBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.warehouse_off)).getBitmap();
			moveBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.move_off))
					.getBitmap();
			placeBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.place_off))
					.getBitmap();
		} else if (type == TUTORIAL_TYPE_FIRST_GET_VOICE
				|| type == TUTORIAL_SHOW_FIFTEEN_SECONDS
				|| type == TUTORIAL_TYPE_CHOOSE_A_PLOT) {
			tutorialPaperBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.notification_show)).getBitmap();
		} else if (type == TUTORIAL_WITHOUT_HAND) {
			tutorialPaperBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.notification_show)).getBitmap();
		} else {
			tutorialPaperBmp = ((BitmapDrawable) resources
					.getDrawable(R.drawable.tutorial_paper)).getBitmap();
		}
		tutorialPaperBmpWidth = tutorialPaperBmp.getWidth();
		tutorialPaperBmpHeight = tutorialPaperBmp.getHeight();
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		// Text size is 50 design units scaled by widthRate, for example 25 px at a rate of 0.5.
		textPaint.setTextSize(50.0F * widthRate);
		textPaint.setTypeface(typeface);
		textPaint.setColor(resources.getColor(R.color.brown));
		invalidate(); // redraw the view component.

	}

	public void setWhichDecordation(int which) {
		// Read only by types 8 and 9, and takes effect on the next draw because nothing is
		// invalidated here.
		whichDecordation = which;

	}

}
