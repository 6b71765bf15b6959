/*
 * Callback through which MoreGamesView reports a tapped button's TAP_IN_* index.
 */
package com.dratavio.widgets;

public interface OnViewClick {
	public void onViewClick(int buttonType);
}
