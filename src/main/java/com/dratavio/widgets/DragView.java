package com.dratavio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view a DragLayer hands its key and touch events to while the view is shown. It is a
 * ViewGroup, since DragLayer also asks it to intercept touches.
 */
public class DragView extends FrameLayout {
	/**
	 * Package-private; DragLayer reads it to decide whether events go to this view.
	 */
	boolean isShow;

	public DragView(Context context) {
		super(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
