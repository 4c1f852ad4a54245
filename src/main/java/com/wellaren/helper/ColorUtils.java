/*
 * Holds one static colour helper; the class cannot be instantiated.
 */
package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {

	private ColorUtils() {
	}

	/** White on dark colours, black on light ones, by perceived brightness. */
	public static int getContrastColor(int color) {
		// For #FFEB3B: 76.2 + 137.9 + 6.7 = 220.9, not below 128, so the result is black.
		double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return brightness < 128 ? Color.WHITE : Color.BLACK;
	}
}
