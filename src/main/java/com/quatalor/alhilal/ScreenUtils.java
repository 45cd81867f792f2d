/*
 * Reads two screen facts from the context's resources: whether the smallest width marks a phone,
 * and the current width in pixels.
 */
package com.quatalor.alhilal;

import android.content.Context;

public final class ScreenUtils {

	/**
	 * A device whose smallest screen width is under 600 dp is a phone.
	 */
	public static boolean isPhone(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * @return the screen's width in pixels
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
