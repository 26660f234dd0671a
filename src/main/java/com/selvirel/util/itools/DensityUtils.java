package com.selvirel.util.itools;

import android.content.Context;

/**
 * Converts between dp and pixels for the current display.
 */
public class DensityUtils {

	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
