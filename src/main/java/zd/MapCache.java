package zd;

import app.geo.distance.GeoUtils;
import app.location.MapSettings;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

/**
 * Checks the order being made against the service area: its departure must lie within the limit,
 * in metres, of the map's centre. A limit of 0 or less means no limit; with passWithoutCoordinates
 * set, an order whose departure has no coordinates yet passes.
 */
public class MapCache {
    public boolean isWithinServiceArea(UncreatedOrder order, boolean passWithoutCoordinates, int limitMetres) {
        AddressBeforeCreating departure = order != null ? order.getDepartureAddress() : null;
        if (departure == null || !departure.withCoordinates()) return passWithoutCoordinates;
        if (limitMetres <= 0) return true;
        MapSettings settings = MapSettings.getInstance();
        return GeoUtils.isWithinDistance(settings.getLatitude(), settings.getLongitude(),
                departure.getLatitude(), departure.getLongitude(), limitMetres);
    }
}
