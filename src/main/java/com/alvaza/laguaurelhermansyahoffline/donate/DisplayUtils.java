/*
 * Two static helpers that read the display from a Context's resources: one classifies the layout
 * by smallest width, the other gives the width in portrait.
 */
package com.alvaza.laguaurelhermansyahoffline.donate;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * A phone's configuration: its smallest width is under 600dp.
	 */
	static boolean isPhoneLayout(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * The display's width in portrait, in pixels: the width that column widths are measured
	 * against, so that a wider view (landscape) gets more columns of about the same width.
	 */
	static int getAvailableWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080 by 1920 display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
