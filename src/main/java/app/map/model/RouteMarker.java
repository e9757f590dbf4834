/*
 * A map marker that draws a line: it holds the path of positions, an optional hex colour, and
 * animation data such as segments and duration. The colour and width getters read app resources
 * through TaxophoneApplication, and getRouteColor prefers the hex colour when it parses. Route
 * lines report themselves as not clickable and compare equal by class and marker type.
 */
package app.map.model;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import app.logging.Logger2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class RouteMarker extends MapMarkerDescriptor {

    private final MapGeoPosition[] path;
    private final String colorHex;
    private MapGeoPosition[] segments;
    private long duration;
    private boolean animated;
    private long routeId;

    public RouteMarker(MapGeoPosition[] path, String colorHex, int type) {
        this.path = path;
        this.colorHex = colorHex;
        setMarkerType(type);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    public MapGeoPosition[] getPath() {
        return path;
    }

    public int getColor() {
        // Only type -106 gets the track-to-release colour; every other type, -107 included, gets
        // the route colour.
        if (getMarkerType() == -107 || getMarkerType() != -106) {
            return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
        }
        return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.track_to_release_color);
    }

    public int getYandexWidth() {
        // Reads the same dimension as getYandexStrokeWidth, truncated to whole pixels.
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    public int getStandardWidth() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_standard_width);
    }

    public int getRouteColor() {
        // Only a value starting with # is parsed, so "#FF0000" is parsed while "FF0000" falls
        // straight back to the default. A parse failure is logged and also falls back to the route
        // colour resource.
        if (colorHex != null && !colorHex.isEmpty()) {
            if (colorHex.startsWith("#")) {
                try {
                    return Color.parseColor(colorHex);
                } catch (Exception e) {
                    Logger2.getInstance().logException(e);
                }
            }
        }
        return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
    }

    public float getYandexStrokeWidth() {
        return TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    public float getWidth2Gis() {
        return TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_2gis_width);
    }

    /** The public transport route this line draws, 0 for an order's own route. */
    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    public MapGeoPosition[] getSegments() {
        return segments;
    }

    public void setSegments(MapGeoPosition[] segments) {
        this.segments = segments;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RouteMarker that = (RouteMarker) obj;
        // Path, colour and route id are ignored here; hashCode is inherited from
        // MapMarkerDescriptor.
        return getMarkerType().equals(that.getMarkerType());
    }
}
