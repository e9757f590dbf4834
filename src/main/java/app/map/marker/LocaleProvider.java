/*
 * Subclasses supply setupMap. The create method chooses the view class from the provider stored in
 * MapSettings and keeps the view in mapView. It then calls setupMap so the subclass configures
 * that same view before it is returned. A provider without a case here gives a null mapView, and
 * setupMap still runs in that case, so implementations have to allow null.
 */
package app.map.marker;

import android.content.Context;

import app.location.MapSettings;

import ru.zenrenix.taxophone.view.view.map.maps.AllaLinMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.TaxiMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * Makes the map view of the provider the settings name (Google, Yandex, or osmdroid tiles for OSM,
 * custom and 2GIS) and lets each screen's setup configure it. No provider gives no map.
 */
public abstract class LocaleProvider {
    /**
     * Replaced on each create call, so it holds the view made last.
     */
    protected MapViewBase mapView;

    public MapViewBase create(Context context, MapViewBase.MapViewListener listener) {
        // The view is stored before setupMap runs, because the subclass reads it from this field.
        mapView = createForProvider(context, MapSettings.getInstance().getProvider());
        setupMap(listener);
        return mapView;
    }

    public MapViewBase createMapView(Context context, MapViewBase.MapViewListener listener) {
        return create(context, listener);
    }

    protected abstract void setupMap(MapViewBase.MapViewListener listener);

    private static MapViewBase createForProvider(Context context, MapSettings.MapProvider provider) {
        switch (provider) {
            case GOOGLE:
            case GOOGLE_SATELLITE:
                return new GoogleMapView(context);
            case YANDEX:
            case YANDEX_PUBLIC:
            case YANDEX_SATELLITE:
                return new YandexMapView(context);
            case OSM:
            case CUSTOM:
            case DOUBLE_GIS:
                return new TaxiMapView(context);
            case DOUBLE_GIS_VECTOR:
                return new AllaLinMapView(context);
            default:
                // Any provider not listed above ends here, and create then returns null.
                return null;
        }
    }
}
