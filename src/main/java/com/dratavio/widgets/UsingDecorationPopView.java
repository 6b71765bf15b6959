/*
 * Lays out a pop-up panel sized to its background bitmap and stacks its child views top to bottom,
 * each the size of the move_off bitmap and horizontally centered. The constructor fixes all sizes
 * from the bitmaps once, onLayout applies them, and the getters report the panel size.
 */
package com.dratavio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaPref;

public class UsingDecorationPopView extends ViewGroup {
	private Resources resources;
	private int viewWidth, viewHeight;
	private int childWidth, childHeight;
	private int paddingLeft, paddingTop;
	private Bitmap backgroundBmp, moveBmp;


	public UsingDecorationPopView(Context context, AttributeSet attr) {
		super(context, attr);
		QuestopiaPref pref = new QuestopiaPref(context);
		float heightRate = pref.getFloat("heightRate");
		resources = context.getResources();
		backgroundBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.plant_popview_background)).getBitmap();
		moveBmp = ((BitmapDrawable) resources.getDrawable(R.drawable.move_off)).getBitmap();

		viewWidth = backgroundBmp.getWidth();
		viewHeight = backgroundBmp.getHeight();
		
		childWidth = moveBmp.getWidth();
		childHeight = moveBmp.getHeight();
		// Centers the children: a 300 px background and a 100 px child leave 100 px on each side.
		paddingLeft = (viewWidth - childWidth) / 2;
		// The top gap is 10 design units scaled by heightRate from preferences.
		paddingTop = (int)(10 * heightRate);
		setBackgroundResource(R.drawable.plant_popview_background);
	}

	// stack the children vertically, horizontally centered
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int numOfChildren = getChildCount();
		for (int i = 0; i < numOfChildren; i++) {
			View childView = getChildAt(i);
			childView.measure(childWidth, childHeight);
			int left = paddingLeft;
			// Each child sits one child height below the previous one, so child 2 starts at
			// paddingTop + 2*childHeight; the stack is not limited to the panel height.
			int top = paddingTop + i * childHeight;
			int right = left + childWidth;
			int bot = top + childHeight;
			childView.layout(left, top, right, bot);
		}
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

}
