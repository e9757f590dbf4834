package app.map.overlay;

import android.content.Context;

import org.osmdroid.views.overlay.Overlay;

/**
 * An osmdroid overlay that draws nothing; a few of them hold fixed places in the overlay list so
 * tracks and markers added at those indices keep their drawing order.
 */
public class PlaceholderOverlay extends Overlay {
    public PlaceholderOverlay(Context context) {
        super(context);
    }
}
