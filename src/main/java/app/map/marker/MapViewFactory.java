package app.map.marker;

import app.location.MapSettings;
import app.map.model.MapLayer;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * The main map: available crews around the pin, geocoding of the pin's place.
 */
public class MapViewFactory extends LocaleProvider {
    @Override
    protected void setupMap(MapViewBase.MapViewListener listener) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            mapView.setListener(listener);
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            mapView.setMapReady();
        }
    }
}
