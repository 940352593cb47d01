/*
 * Converts density-independent pixels to physical pixels for the current device's display.
 */
package com.dorravo.architecture.utilities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class MetrixDisplayHelper {
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the display density; 16dp at density 2.0 returns 32.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }
}
