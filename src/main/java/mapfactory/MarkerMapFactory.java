package mapfactory;

import app.location.MapSettings;
import app.map.marker.LocaleProvider;
import app.map.model.MapLayer;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * The order tracking map: the ordered crew and the departure address, with no geocoding of the
 * map's centre. The screen calls setMapReady once its layout is in place.
 */
public class MarkerMapFactory extends LocaleProvider {
    @Override
    protected void setupMap(MapViewBase.MapViewListener listener) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.setListener(listener);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
        }
    }
}
