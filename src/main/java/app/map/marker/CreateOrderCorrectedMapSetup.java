/*
 * Sets up the inherited mapView for order creation. It shows the orders-history marker layer,
 * attaches the listener and turns off geocoding. It turns on coordinate correction and starts from
 * the MapSettings position.
 */
package app.map.marker;

import app.location.MapSettings;
import app.map.model.MapLayer;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class CreateOrderCorrectedMapSetup extends LocaleProvider {
    @Override
    protected void setupMap(MapViewBase.MapViewListener listener) {
        MapViewBase baseMap = this.mapView;
        // When mapView is null nothing is configured, and setMapReady is never reached.
        if (baseMap != null) {
            baseMap.setMarkersDisplayingType(MapLayer.ORDERS_HISTORY);
            this.mapView.setListener(listener);
            this.mapView.setCanGeocodeFromMapPosition(false);
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            this.mapView.setShouldUseCoordinatesCorrection(true);
            this.mapView.setShouldUseGeocoding(false);
            this.mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            // setMapReady runs last, so every setting above is already applied when it is called.
            this.mapView.setMapReady();
        }
    }
}
