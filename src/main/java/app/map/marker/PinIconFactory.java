/*
 * Builds ImageView icons for map pins by rendering marker views into bitmaps. Pins are keyed by a
 * point index from 0 to 4, which picks the PinView setup and a scale factor. Rendered, scaled pins
 * are cached in static arrays for the life of the process, except point 0, which is rebuilt each
 * time. createDurationIcon merges an info marker bitmap with a point-1 pin bitmap, separated by a
 * margin.
 */
package app.map.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.location.MapSettings;
import app.markers.BusStopMarkerView;
import app.markers.InfoMarkerView;
import app.markers.SuggestedBusStopMarkerView;
import app.order.OrderProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.PinView;

import auth.AuthManager;

public abstract class PinIconFactory {
    /**
     * One slot per point index 0..4, filled lazily by getPinBitmap; slot 0 stays null.
     */
    private static final Bitmap[] pinBitmaps = new Bitmap[5];
    /**
     * Status pin cache: slot 0 for ready to move, slot 1 otherwise.
     */
    private static final Bitmap[] boolPinBitmaps = new Bitmap[2];

    /**
     * Layout params match the rendered bitmap's pixel size, so the icon shows at its natural size.
     */
    public static ImageView createBaseIcon() {
        Context context = TaxophoneApplication.instance();
        BusStopMarkerView markerView = new BusStopMarkerView(context);
        Bitmap markerBitmap = BitmapUtils.fromView(markerView);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(markerBitmap.getWidth(), markerBitmap.getHeight());

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(markerBitmap);

        return imageView;
    }

    /**
     * Same as createBaseIcon but renders a SuggestedBusStopMarkerView.
     */
    public static ImageView createSimpleIcon() {
        Context context = TaxophoneApplication.instance();
        SuggestedBusStopMarkerView markerView = new SuggestedBusStopMarkerView(context);
        Bitmap markerBitmap = BitmapUtils.fromView(markerView);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(markerBitmap.getWidth(), markerBitmap.getHeight());

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(markerBitmap);

        return imageView;
    }

    /**
     * Returns null if either bitmap is missing. The merged bitmap's layout size uses the point-1
     * factor 0.7, so 100 by 200 pixels becomes 70 by 140.
     */
    public static ImageView createDurationIcon() {
        Context context = TaxophoneApplication.instance();
        InfoMarkerView infoMarkerView = new InfoMarkerView(context);
        OrderProvider orderProvider = OrderProvider.getInstance();
        infoMarkerView.setDurationMinutes(orderProvider.getDurationMinutes());
        infoMarkerView.updateViews();

        Bitmap infoMarkerBitmap = BitmapUtils.fromView(infoMarkerView);
        ImageView pinView = createPinIcon(1, false);
        pinView.buildDrawingCache();

        // The cast holds because createPinIcon always sets a BitmapDrawable.
        BitmapDrawable pinViewDrawable = (BitmapDrawable) pinView.getDrawable();
        Bitmap pinViewBitmap = pinViewDrawable.getBitmap();
        int verticalMargin = (int) context.getResources().getDimension(R.dimen.nano_margin);
        Bitmap combinedBitmap = null;

        if (infoMarkerBitmap != null && pinViewBitmap != null) {
            combinedBitmap = BitmapUtils.merge(infoMarkerBitmap, pinViewBitmap, verticalMargin);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(scaleByPinSize(combinedBitmap.getWidth(),
                            1), scaleByPinSize(combinedBitmap.getHeight(), 1));

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(combinedBitmap);

            return imageView;
        }

        return null;
    }

    /**
     * point must be 0..4, since it indexes the five-slot cache in getPinBitmap, and other values
     * throw there. The bitmap is already scaled by the point's factor, and the layout size applies
     * the factor again to its intrinsic size. The view's minutes tag is copied onto the ImageView.
     */
    public static ImageView createPinIcon(int point, boolean needToShowTimeInPin) {
        Context context = TaxophoneApplication.instance();
        PinView view = createConfiguredPinView(point, needToShowTimeInPin);
        Bitmap pinBitmap = getPinBitmap(point, view);
        Drawable iconDrawable = new BitmapDrawable(context.getResources(), pinBitmap);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(scaleByPinSize(iconDrawable.getIntrinsicWidth(),
                        point),
                        scaleByPinSize(iconDrawable.getIntrinsicHeight(), point));

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(iconDrawable);
        imageView.setTag(view.getMinutesTag());

        return imageView;
    }

    /**
     * Uses the cached status bitmap at its intrinsic size, with no point scaling.
     */
    public static ImageView createStatusPinIcon(boolean isReadyToMove) {
        Context context = TaxophoneApplication.instance();
        Bitmap pinBitmap = getStatusPinBitmap(isReadyToMove);
        Drawable iconDrawable = new BitmapDrawable(context.getResources(), pinBitmap);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(iconDrawable);

        return imageView;
    }

    /**
     * Point 0 depends on the service area. Inside it, the pin keeps the time flag and point 0, and
     * its pin point is updated only when a token exists. Outside it, the pin is drawn as point 4
     * without time. Points 1, 3 and 4 all render as point 1, point 2 hides the layers, and other
     * values get only the address hiding and stroke width.
     */
    private static PinView createConfiguredPinView(int point, boolean needToShowTimeInPin) {
        PinView view = new PinView(TaxophoneApplication.instance());
        view.hideAddressWithListener(false, null);
        view.updateStrokeWidth(point);

        switch (point) {
            case 0:
                if (MapSettings.getInstance().isOrderInServiceArea(true)) {
                    view.setNeedToShowTimeInPin(needToShowTimeInPin);
                    view.setPoint(0);
                    view.resetRequest();

                    if (AuthManager.getInstance().hasToken()) {
                        view.updatePinPoint(true);
                    }
                } else {
                    view.setNeedToShowTimeInPin(false);
                    view.setPoint(4);
                    view.resetRequest();
                }

                return view;

            case 1:
            case 3:
            case 4:
                view.setNeedToShowTimeInPin(false);
                view.setPoint(1);
                return view;

            case 2:
                view.hideLayers();
                view.setNeedToShowTimeInPin(false);
                return view;

            default:
                return view;
        }
    }

    /**
     * Point 0 stays out of the cache because its view depends on the service area, the token and
     * needToShowTimeInPin at call time.
     */
    private static Bitmap getPinBitmap(int point, PinView view) {
        Bitmap bitmap = pinBitmaps[point];

        if (bitmap == null) {
            bitmap = BitmapUtils.fromView(view);
            Bitmap scaledBitmap = BitmapUtils.scale(bitmap,
                    scaleByPinSize(bitmap.getHeight(), point),
                    scaleByPinSize(bitmap.getWidth(), point));

            // A null from BitmapUtils.scale returns the unscaled bitmap without caching it, so the
            // next call renders again.
            if (scaledBitmap != null) {
                bitmap = scaledBitmap;

                // The first point's pin is rebuilt every time, so it is not cached
                if (point != 0) {
                    pinBitmaps[point] = bitmap;
                }
            }
        }

        return bitmap;
    }

    /**
     * Each status bitmap is rendered once and kept for the rest of the process; it is not scaled.
     */
    private static Bitmap getStatusPinBitmap(boolean isReadyToMove) {
        // The same 0 or 1 serves as the cache slot and as the PinView point.
        int point = isReadyToMove ? 0 : 1;
        Bitmap bitmap = boolPinBitmaps[point];

        if (bitmap != null)
            return bitmap;

        PinView view = new PinView(TaxophoneApplication.instance());
        view.setPoint(point);
        view.hideAddressWithListener(false, null);
        bitmap = BitmapUtils.fromView(view);
        boolPinBitmaps[point] = bitmap;

        return bitmap;
    }

    /**
     * Scales a pixel size by the point's factor and truncates toward zero: 200 at point 3 gives
     * 150, and 99 at point 1 gives 69 (from 69.3). Sizes of 0 or less and points outside 0..4 give
     * 0.
     */
    private static int scaleByPinSize(int value, int point) {
        if (value <= 0) {
            return 0;
        }

        float scaleFactor;
        switch (point) {
            case 0:
                scaleFactor = 0.9f;
                break;
            case 1:
                scaleFactor = 0.7f;
                break;
            case 2:
                scaleFactor = 0.5f;
                break;
            case 3:
                scaleFactor = 0.75f;
                break;
            case 4:
                scaleFactor = 0.65f;
                break;
            default:
                return 0;
        }

        return (int) (value * scaleFactor);
    }
}
