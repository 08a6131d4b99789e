/*
 * Single-method callback interface whose method takes no arguments and returns nothing.
 */
package com.alvotor.ui;

public interface AnimationListener
{
	void onAnimationCompleted();
}
