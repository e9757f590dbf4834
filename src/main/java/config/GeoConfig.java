package config;

/**
 * The map settings this build ships with: the map provider (an index into
 * MapSettings.MapProvider, 3 = OSM tiles through osmdroid), the tile server (empty: the provider's
 * own), the service area's centre and radius, and the zoom range.
 */
public final class GeoConfig {
    private static final int PROVIDER_INDEX = 3;
    private static final String URL = "";
    private static final String LATITUDE = "55.751244";
    private static final String LONGITUDE = "37.618423";
    private static final int DEFAULT_ZOOM = 16;
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;
    private static final boolean ZOOM_LIMITS = false;
    /** Whether a short route is shown at its own size rather than widened to a readable span. */
    private static final boolean ADAPTIVE_ZOOM = false;
    /** Radius of the service area around the centre, in kilometres. */
    private static final double SERVICE_RADIUS_KM = 50;
    private static final boolean ENABLED = true;

    private GeoConfig() {
    }

    public static int getProviderIndex() {
        return PROVIDER_INDEX;
    }

    public static String getUrl() {
        return URL;
    }

    public static String getLatitudeString() {
        return LATITUDE;
    }

    public static String getLongitudeString() {
        return LONGITUDE;
    }

    public static int getDefaultZoom() {
        return DEFAULT_ZOOM;
    }

    public static int getMinZoom() {
        return MIN_ZOOM;
    }

    public static int getMaxZoom() {
        return MAX_ZOOM;
    }

    public static boolean hasZoomLimits() {
        return ZOOM_LIMITS;
    }

    public static boolean isAdaptiveZoom() {
        return ADAPTIVE_ZOOM;
    }

    public static double getServiceRadius() {
        return SERVICE_RADIUS_KM;
    }

    /** The same radius in metres, as MapSettings hands it on. */
    public static int getServiceRadiusMetres() {
        return (int) (SERVICE_RADIUS_KM * 1000);
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
