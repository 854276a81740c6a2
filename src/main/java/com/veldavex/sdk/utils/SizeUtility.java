/*
 * Converts dp sizes to pixels for the current screen density.
 */
package com.veldavex.sdk.utils;

import android.content.Context;
import android.util.TypedValue;

public class SizeUtility {

    /**
     * Converts density-independent pixels to whole pixels for the context's display, so 50 on a
     * 2.0 density screen gives 100.
     */
    public static int dipToPixels(Context context, float dipValue) {
        // The cast truncates: 1.5 dp at density 1.5 is 2.25 and becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }
}
