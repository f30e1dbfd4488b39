/*
 * Reads screen facts from a context's resources: a tablet has a smallest width of at least 600dp,
 * and the screen width is given in pixels, not dp.
 */
package com.selredor.jordandev;

import android.content.Context;

final class ScreenUtils {
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
