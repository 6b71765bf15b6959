package com.dratavio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that forwards key and touch events to its
 * {@link DragView} while that view is shown.
 */
public class DragLayer extends FrameLayout {
	/**
	 * Package-private. Events go to it only while its isShow is true.
	 */
	DragView mDragView;
	
    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Sets the view that receives the events while it is shown.
     *
     * @param controller the drag view to forward events to
     */
    public void setDragController(DragView controller) {
        mDragView = controller;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (mDragView != null && mDragView.isShow)
        		? mDragView.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the drag view is not shown, the touch handlers drop the reference. After it hides,
        // setDragController must be called again before events reach it. The key and
        // unhandled-move paths keep the reference.
        if(mDragView != null && mDragView.isShow) {
        	return mDragView.onInterceptTouchEvent(ev);
        } else {
        	mDragView = null;
        	return super.onInterceptTouchEvent(ev);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if( mDragView != null && mDragView.isShow) {
			return mDragView.onTouchEvent(ev);
    	} else {
			mDragView = null;
        	return super.onTouchEvent(ev);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return (mDragView != null && mDragView.isShow)
        		? mDragView.dispatchUnhandledMove(focused, direction) 
        		: super.dispatchUnhandledMove(focused, direction);
    }
}
