/*
 * Serves map and geolocation settings to the rest of the app from one lazily created shared
 * instance, and reads most values from GeoConfig on each call rather than caching them. Provider
 * choice, zoom and start position are derived from config with clamping or fallbacks, so bad
 * values still yield something usable. Three flags for readiness, pinning and key setup are held
 * here as shared state that callers set and read. Two service-area checks look at the departure of
 * the order being created, one through MapCache and one through GeoUtils.
 */
package app.location;

import app.map.model.MapLayer;

import app.geo.distance.GeoUtils;
import app.order.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.logging.Logger2;

import zd.DefaultLayer;
import config.GeoConfig;
import zd.MapCache;
import zd.SecondaryLayer;

public class MapSettings {
    /**
     * Created on the first getInstance call, after which all callers share the same flags and
     * cache.
     */
    private static MapSettings instance;
    private final MapCache cache = new MapCache();
    private boolean ready;
    private boolean pinned;
    private boolean apiKeySet;

    public static MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings();
        }
        return instance;
    }

    public MapProvider getProvider() {
        // The configured number is clamped into the enum's range, so -3 gives NONE and 15 gives
        // DOUBLE_GIS_VECTOR, the last of the ten constants.
        int index = GeoConfig.getProviderIndex();
        if (index < 0) {
            index = 0;
        }

        int length = MapProvider.values().length - 1;
        if (index > length) {
            index = length;
        }

        try {
            return MapProvider.values()[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger2.getInstance().logException(e);
            return MapProvider.NONE;
        }
    }

    public String getUrl() {
        return GeoConfig.getUrl();
    }

    public MapLayer getMainLayer() {
        return DefaultLayer.get();
    }

    public MapLayer getSecondaryLayer() {
        return SecondaryLayer.get();
    }

    public int getZoom() {
        int zoom = GeoConfig.getDefaultZoom();
        // A configured zoom of 0 counts as unset and yields 16, which is returned without
        // clamping. Any other value goes through clampZoom, so 22 with a max of 19 becomes 19.
        return zoom != 0 ? clampZoom(zoom) : 16;
    }

    private int clampZoom(int zoom) {
        // Limits apply only when config enables them. Max is tested first, so if min exceeds max,
        // a too-large zoom still gets max.
        if (hasZoomLimits()) {
            int maxZoom = getMaxZoom();
            int minZoom = getMinZoom();
            if (zoom > maxZoom) return maxZoom;
            if (zoom < minZoom) return minZoom;
        }
        return zoom;
    }

    public MapGeoPosition getPosition() {
        MapGeoPosition mapGeoPosition = new MapGeoPosition();
        mapGeoPosition.setLongitude(getLongitude());
        mapGeoPosition.setLatitude(getLatitude());
        return mapGeoPosition;
    }

    public double getLatitude() {
        String latitudeString = GeoConfig.getLatitudeString();
        double lat = 0;
        // A missing or unparsable string leaves 0, and only a parse failure is logged, so 0 cannot
        // be told apart from a real coordinate of 0.
        if (latitudeString != null) {
            try {
                lat = Double.parseDouble(latitudeString);
            } catch (NullPointerException | NumberFormatException e) {
                Logger2.getInstance().logException(e);
            }
        }

        return lat;
    }

    public double getLongitude() {
        String longitudeString = GeoConfig.getLongitudeString();
        double lon = 0;
        // Same rule as latitude: null or unparsable text gives 0.
        if (longitudeString != null) {
            try {
                lon = Double.parseDouble(longitudeString);
            } catch (NullPointerException | NumberFormatException e) {
                Logger2.getInstance().logException(e);
            }
        }
        return lon;
    }

    public int getMaxZoom() {
        return GeoConfig.getMaxZoom();
    }

    public int getMinZoom() {
        return GeoConfig.getMinZoom();
    }

    public int getServiceRadiusMetres() {
        return GeoConfig.getServiceRadiusMetres();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isOrderInServiceArea(boolean passWithoutCoordinates) {
        // Passes the uncreated order and the configured limit; passWithoutCoordinates is forwarded to
        // the cache as given.
        return cache.isWithinServiceArea(OrderProvider.getInstance().getUncreatedOrder(), passWithoutCoordinates, getServiceRadiusMetres());
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isEnabled() {
        return GeoConfig.isEnabled();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /** Whether the Yandex map key was handed to MapKit in this process. */
    public boolean isApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(boolean apiKeySet) {
        this.apiKeySet = apiKeySet;
    }

    /**
     * Whether the departure of the order being made lies within the service radius; without a
     * departure with coordinates (the start, before the map is dragged) nothing lies outside it,
     * unless strict.
     */
    public boolean isInServiceArea(boolean strict) {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        // A null order is treated like a missing departure.
        AddressBeforeCreating departure = order != null ? order.getDepartureAddress() : null;
        if (departure == null || !departure.withCoordinates()) {
            return !strict;
        }
        // This path uses GeoUtils directly and does not pass getServiceRadiusMetres, unlike
        // isOrderInServiceArea.
        return GeoUtils.isWithinServiceRadius(departure.getLatitude(), departure.getLongitude());
    }

    public boolean isAdaptiveZoom() {
        return GeoConfig.isAdaptiveZoom();
    }

    public boolean hasZoomLimits() {
        return GeoConfig.hasZoomLimits();
    }

    /**
     * Declaration order matters because getProvider picks a constant by its position from a
     * configured number, so reordering or inserting constants changes which provider a stored
     * setting selects.
     */
    public enum MapProvider {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE,
        DOUBLE_GIS_VECTOR
    }


}
