package com.dratavio.widgets;

/**
 * Listener for a tween's start, each value change and its finish.
 */
interface TweenCallback {
	/*
	 * invoke when a tween has started
	 */
	public void onTweenStarted();
	
	/*
	 * invoke when the tween's value has changed
	 */
	public void onTweenValueChanged(float pastTime, float newValue);

	/*
	 * invoke when a tween has finished.
	 */
	public void onTweenFinished();
}
