/*
 * Sets up the inherited mapView for order creation. It shows the orders-history marker layer,
 * attaches the listener, turns off geocoding and coordinate correction, and starts from the
 * MapSettings position.
 */
package app.map.marker;

import app.location.MapSettings;
import app.map.model.MapLayer;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class CreateOrderMapSetup extends LocaleProvider {
    @Override
    protected void setupMap(MapViewBase.MapViewListener listener) {
        MapViewBase baseMap = this.mapView;
        // A null mapView leaves the map untouched and skips setMapReady.
        if (baseMap != null) {
            baseMap.setMarkersDisplayingType(MapLayer.ORDERS_HISTORY);
            this.mapView.setListener(listener);
            this.mapView.setCanGeocodeFromMapPosition(false);
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            this.mapView.setShouldUseCoordinatesCorrection(false);
            this.mapView.setShouldUseGeocoding(false);
            this.mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            // Called only after every setting above has been applied.
            this.mapView.setMapReady();
        }
    }
}
