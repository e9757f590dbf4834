/*
 * Static helpers that load drawables from resources, tint them, draw bitmaps and do colour
 * arithmetic, all through the application context. Every path that loads from a resource goes
 * through getDrawable, which mutates the drawable so a tint stays on that copy. Most public
 * methods are aliases that delegate unchanged to getDrawable, tint, getTintedDrawable,
 * getTintedStateDrawable, getTintedDrawableWithBackground, fromView or overlay. Colours are packed
 * ARGB ints taken apart with Color's channel accessors, and every bitmap created here is
 * ARGB_8888.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Icons and bitmaps of the app: drawables from resources, tinted with the app's colours or
 * given two colours for the normal and the pressed state, bitmaps drawn from views, and the
 * colour arithmetic behind them.
 */
public final class BitmapUtils {
    /** The angle a marker icon is drawn at when its crew reports no heading. */
    private static final float DEFAULT_ANGLE = 0f;

    /** Where a button's icon goes next to its text. */
    public enum IconPosition {
        /**
         * START and END are relative slots, so they swap sides in a right-to-left layout.
         */
        START, TOP, END, BOTTOM
    }

    /**
     * Private so that no instance can be made; all members are static.
     */
    private BitmapUtils() {
    }

    /**
     * Uses the application instance, so loaded resources are not tied to any activity.
     */
    private static Context context() {
        return TaxophoneApplication.instance();
    }

    /**
     * Turns a colour resource id into an ARGB int; passing an ARGB value here instead of an id
     * fails.
     */
    private static int color(int colorRes) {
        return ContextCompat.getColor(context(), colorRes);
    }

    /* ---------------------------- drawables ---------------------------- */

    public static Drawable getDrawable(int drawableRes) {
        // mutate gives the drawable its own state, so tinting it does not reach other drawables
        // loaded from the same resource; a null result is passed on.
        Drawable drawable = ContextCompat.getDrawable(context(), drawableRes);
        return drawable != null ? drawable.mutate() : null;
    }

    /**
     * loadDrawable, loadVectorDrawable, getIcon and getIconDrawable all return getDrawable's
     * result unchanged.
     */
    public static Drawable loadDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable loadVectorDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getIcon(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getIconDrawable(int drawableRes) {
        return getDrawable(drawableRes);
    }

    /** The drawable painted in the colour (an ARGB value). */
    public static Drawable tint(int drawableRes, int color) {
        // Unlike getTintedDrawable, color here is already an ARGB value; an unloadable resource
        // gives null.
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        // The wrapped drawable is returned, not the original, so callers must use the return
        // value.
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /** The drawable painted in the colour resource. */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        // Resolves the colour resource and then tints; the methods from getColoredDrawable down to
        // getDepartureIcon all delegate here.
        return tint(drawableRes, color(colorRes));
    }

    public static Drawable getColoredDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getColorFilteredDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable loadTintedDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable loadTintedVectorDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getTintedPlaceholder(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getArrivalIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getDepartureIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getAccentDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    /** The drawable painted in the colour (an ARGB value). */
    public static Drawable tint(Drawable drawable, int color) {
        // Needs a non-null drawable; it is mutated first, so the tint does not reach drawables
        // that share its state.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * Same as tintDrawable; the colour is a resource id here, unlike tint.
     */
    public static Drawable getTintedPlaceholder(Drawable drawable, int colorRes) {
        return tintDrawable(drawable, colorRes);
    }

    public static Drawable tintDrawable(Drawable drawable, int colorRes) {
        return tint(drawable, color(colorRes));
    }

    public static void setImageTint(ImageView view, int color) {
        // The tint is set on the view rather than on the drawable, so it also applies to images
        // set on the view later; valueOf uses one colour for every state.
        view.setImageTintList(ColorStateList.valueOf(color));
    }

    public static void tint(ImageView view, int color) {
        setImageTint(view, color);
    }

    /** The drawable in one colour normally and in another while it is pressed or selected. */
    public static Drawable getTintedStateDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        // StateListDrawable uses the first entry that matches, so the empty-state default must
        // come last; added earlier, it would match every state and hide the pressed colour.
        StateListDrawable states = new StateListDrawable();
        // One drawable object serves both the pressed and the selected state.
        Drawable pressed = getTintedDrawable(drawableRes, pressedColorRes);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[]{}, getTintedDrawable(drawableRes, colorRes));
        return states;
    }

    /**
     * getColoredDrawable with three arguments and the four methods after it are aliases of
     * getTintedStateDrawable.
     */
    public static Drawable getColoredDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedStateDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getTwoColorDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedStateDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getTintedSelectorDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedStateDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createStateDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedStateDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable createTintedDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedStateDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getTintedBackground(int drawableRes, int colorRes, int pressedColorRes) {
        return getTintedStateDrawable(drawableRes, colorRes, pressedColorRes);
    }

    /** The tinted icon on a round background of the given colour (an ARGB value). */
    public static Drawable getTintedDrawableWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        // backgroundColor is an ARGB value while colorRes is a resource id. The oval fills the
        // layer's bounds, so it is a circle only when those bounds are square.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(backgroundColor);
        // The layers are drawn in array order, so the icon lies on top of the background.
        return new LayerDrawable(new Drawable[]{background, getTintedDrawable(drawableRes, colorRes)});
    }

    /**
     * This method and the three after it delegate unchanged to getTintedDrawableWithBackground.
     */
    public static Drawable getTintedDrawableOnColor(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableWithBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedDrawableWithColor(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableWithBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable loadTintedDrawableWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableWithBackground(drawableRes, colorRes, backgroundColor);
    }

    public static Drawable getTintedIconWithBackground(int drawableRes, int colorRes, int backgroundColor) {
        return getTintedDrawableWithBackground(drawableRes, colorRes, backgroundColor);
    }

    /** A rounded background in the colour resource at the given opacity (0..1). */
    public static Drawable createBackground(int colorRes, float alpha) {
        GradientDrawable background = new GradientDrawable();
        // The radius is 8 dp in pixels; for example, density 3.0 gives 24 px.
        background.setCornerRadius(context().getResources().getDisplayMetrics().density * 8);
        background.setColor(applyAlpha(color(colorRes), alpha));
        return background;
    }

    /** Puts the icon next to the button's text at the position and the drawable behind the button. */
    public static void setButtonIcon(TextView button, int iconRes, int backgroundRes, IconPosition position) {
        // The icon goes only into the slot that matches the position; every other slot gets null.
        Drawable icon = getDrawable(iconRes);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                position == IconPosition.START ? icon : null, position == IconPosition.TOP ? icon : null,
                position == IconPosition.END ? icon : null, position == IconPosition.BOTTOM ? icon : null);
        // The background drawable replaces the button's whole background.
        button.setBackground(getDrawable(backgroundRes));
    }

    /* ----------------------------- colours ----------------------------- */

    /** The colour with its opacity set to alpha (0..1). */
    public static int applyAlpha(int color, float alpha) {
        // Any alpha the colour already has is dropped; for example, alpha 0.5 gives round(127.5) =
        // 128.
        return Color.argb(Math.round(255 * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The perceived brightness of the colour, 0 (black) to 255 (white). */
    public static int getBrightness(int color) {
        // The weights add up to 1, so white gives sqrt(65025) = 255 and pure red gives sqrt(65025
        // × 0.241) ≈ 125; alpha is ignored.
        return (int) Math.sqrt(Color.red(color) * Color.red(color) * .241
                + Color.green(color) * Color.green(color) * .691
                + Color.blue(color) * Color.blue(color) * .068);
    }

    /** The colour moved towards white by the fraction (0..1). */
    public static int lightenColor(int color, float fraction) {
        // Alpha is kept. For example, channel 100 at fraction 0.5 becomes 100 + 155 × 0.5 = 177.5,
        // truncated to 177; fraction 1 gives white.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * fraction),
                (int) (Color.green(color) + (255 - Color.green(color)) * fraction),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * fraction));
    }

    /** The colour with each channel scaled by the factor (0..1). */
    public static int darkenColor(int color, float factor) {
        // Alpha is kept; channel 200 at factor 0.5 becomes 100, factor 1 leaves the colour as it
        // is and 0 gives black.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /** The average colour of the drawable's pixels. */
    public static int getDominantColor(int drawableRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            // A drawable that cannot be loaded reads as opaque black.
            return Color.BLACK;
        }
        // The drawable is rendered at 32×32, then scaled with filtering to a single pixel, whose
        // colour (alpha included) is returned.
        Bitmap pixel = Bitmap.createScaledBitmap(toBitmap(drawable, 32, 32), 1, 1, true);
        return pixel.getPixel(0, 0);
    }

    /** The colour of the drawable, read from its bitmap. */
    public static int loadBitmap(int drawableRes) {
        // Returns getDominantColor's colour int, not a bitmap.
        return getDominantColor(drawableRes);
    }

    /* ----------------------------- bitmaps ----------------------------- */

    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        // Both sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero; the
        // drawable's bounds are changed as a side effect.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Measures and lays out the view at its wanted size, then draws it into a bitmap. */
    public static Bitmap fromView(View view) {
        // UNSPECIFIED lets the view pick its own size; a view that measures to 0 still yields a
        // 1×1 bitmap.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * getBitmapFromView, createBitmapFromView and createBitmap all return fromView's result.
     */
    public static Bitmap getBitmapFromView(View view) {
        return fromView(view);
    }

    public static Bitmap createBitmapFromView(View view) {
        return fromView(view);
    }

    public static Bitmap createBitmap(View view) {
        return fromView(view);
    }

    /**
     * getDefaultAngle and getDefaultRotation both return DEFAULT_ANGLE, which is 0.
     */
    public static float getDefaultAngle() {
        return DEFAULT_ANGLE;
    }

    public static float getDefaultRotation() {
        return DEFAULT_ANGLE;
    }

    public static Bitmap rotate(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The result grows to hold the rotated corners; for example, 100×100 at 45° comes out
        // about 141 pixels square. Filtering smooths the edges.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap resized to the height and width; null when either is not positive. */
    public static Bitmap scale(Bitmap bitmap, int height, int width) {
        if (bitmap == null || height <= 0 || width <= 0) {
            return null;
        }
        // The arguments arrive as height then width and are passed on as width then height, the
        // order createScaledBitmap expects.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The round middle of the bitmap, as a driver's photo is shown. */
    public static Bitmap cropToCircle(Bitmap bitmap) {
        // The side is the shorter edge. For example, 200×100 gives 100, a shift of x by -50 and y
        // by 0, and a circle of radius 50; everything outside the circle stays transparent.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix shift = new Matrix();
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /** The second bitmap drawn over the middle of the first, on a canvas that holds both. */
    public static Bitmap overlay(Bitmap base, Bitmap top) {
        // The canvas takes the larger size on each axis. For example, a 40×40 base and a 20×30 top
        // give a 40×40 canvas with the top placed at (10, 5).
        int width = Math.max(base.getWidth(), top.getWidth());
        int height = Math.max(base.getHeight(), top.getHeight());
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The base is drawn first, so the top covers it where they overlap.
        canvas.drawBitmap(base, (width - base.getWidth()) / 2f, (height - base.getHeight()) / 2f, null);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return output;
    }

    /**
     * Delegates unchanged to overlay.
     */
    public static Bitmap mergeBitmaps(Bitmap base, Bitmap top) {
        return overlay(base, top);
    }

    /** The first bitmap above the second, centred, with the margin between them. */
    public static Bitmap merge(Bitmap upper, Bitmap lower, int margin) {
        int width = Math.max(upper.getWidth(), lower.getWidth());
        // For example, a 30×20 upper, a 50×10 lower and a margin of 4 give a 50×34 canvas, with
        // the upper at x 10 and the lower at y 24.
        Bitmap output = Bitmap.createBitmap(width, upper.getHeight() + margin + lower.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(upper, (width - upper.getWidth()) / 2f, 0, null);
        canvas.drawBitmap(lower, (width - lower.getWidth()) / 2f, upper.getHeight() + margin, null);
        return output;
    }

    /** The bitmap without its fully transparent border. */
    public static Bitmap trim(Bitmap bitmap) {
        // The bounds start past the far edges, so the first non-transparent pixel sets all four of
        // them.
        int left = bitmap.getWidth();
        int top = bitmap.getHeight();
        int right = -1;
        int bottom = -1;
        // Reads every pixel through getPixel, which is width × height calls.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            // A fully transparent bitmap is returned as the same object, not a copy.
            return bitmap;
        }
        // right and bottom are inclusive, hence the +1; opaque pixels from x 3 to x 7 give a width
        // of 5.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
