/*
 * Sets up the map view that the inherited LocaleProvider code creates, for showing special
 * transport history markers. build hands the context and listener to the inherited create.
 * setupMap selects that marker layer, attaches the listener, turns off all three geocoding
 * switches, starts at the saved map position and marks the map ready.
 */
package mapbuilders;

import android.content.Context;

import app.location.MapSettings;
import app.map.marker.LocaleProvider;
import app.map.model.MapLayer;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * The map of a special transport bundle from the history: its orders' addresses, no geocoding.
 */
public class MapViewBuilder extends LocaleProvider {

    public MapViewBase build(Context context, MapViewBase.MapViewListener listener) {
        return create(context, listener);
    }

    @Override
    protected void setupMap(MapViewBase.MapViewListener listener) {
        // Does nothing while the inherited mapView is null.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.SPECIAL_TRANSPORT_HISTORY);
            mapView.setListener(listener);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setShouldUseGeocoding(false);
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            mapView.setMapReady();
        }
    }
}
