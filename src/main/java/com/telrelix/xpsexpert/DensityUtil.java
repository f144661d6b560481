package com.telrelix.xpsexpert;

import android.content.Context;

/**
 * Unit conversions. A page is measured at 72 px per inch, times the screen density.
 */
public class DensityUtil {
    private static final float PIXELS_PER_INCH = 72.0f;
    private static final float CM_PER_INCH = 2.54f;

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * getDensity(context) + 0.5f);
    }

    public static float px2dip(Context context, float pxValue) {
        return pxValue / getDensity(context);
    }

    public static float inch2cm(float inch) {
        return inch * CM_PER_INCH;
    }

    public static float cm2inch(float cm) {
        return cm / CM_PER_INCH;
    }

    public static float inch2pixel(float inch, Context context) {
        return inch * PIXELS_PER_INCH * getDensity(context);
    }

    public static float cm2pixel(float cm, Context context) {
        return cm * PIXELS_PER_INCH / CM_PER_INCH * getDensity(context);
    }
}
