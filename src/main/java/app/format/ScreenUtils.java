/*
 * Screen sizes and unit conversions read from the system resources' display metrics on every call,
 * so they describe the whole display and are not tied to any activity's configuration. Pixel sizes
 * are turned into dp by dividing by the metrics' density. The status bar height comes from the
 * platform's dimen resource, with 24 dp as the fallback.
 */
package app.format;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen sizes and unit conversions from the device's display metrics.
 */
public final class ScreenUtils {
    /** Screens narrower than this (in dp) get the compact layouts. */
    private static final int SMALL_DEVICE_HEIGHT_DP = 640;
    /**
     * Compared with the rounded width in dp: 1080 px at density 2.625 is 411 dp, so it counts as
     * wide.
     */
    private static final int WIDE_SCREEN_WIDTH_DP = 400;

    private ScreenUtils() {
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    public static Point getScreenSize() {
        return new Point(getScreenWidth(), getScreenHeight());
    }

    /** The shorter side of the screen, in pixels. */
    public static int getDisplayDimension() {
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    /** The screen width in dp. */
    public static int getScreenRelWidth() {
        // 1080 / 2.625 = 411.43, which rounds to 411.
        return Math.round(getScreenWidth() / metrics().density);
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, and then 24 dp is used instead, 72
        // px at density 3.
        return id > 0 ? resources.getDimensionPixelSize(id) : dpToPx(24);
    }

    public static int statusBarHeight() {
        return getStatusBarHeight();
    }

    /** The screen height less the status bar. */
    public static int getAvailableHeight() {
        return getScreenHeight() - getStatusBarHeight();
    }

    public static boolean isSmallDevice() {
        // The height in dp is compared without rounding: 1920 px at density 3 is exactly 640,
        // which is not small.
        return getScreenHeight() / metrics().density < SMALL_DEVICE_HEIGHT_DP;
    }

    public static boolean isWideScreen() {
        return getScreenRelWidth() >= WIDE_SCREEN_WIDTH_DP;
    }

    public static int dpToPx(float dp) {
        // applyDimension multiplies by the density: 24 dp at density 2.625 is 63 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }
}
