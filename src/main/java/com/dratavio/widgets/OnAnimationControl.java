/*
 * Callback that passes one integer control code to its implementer.
 */
package com.dratavio.widgets;

public interface OnAnimationControl {
	public void animationControl(int controlType);
}
