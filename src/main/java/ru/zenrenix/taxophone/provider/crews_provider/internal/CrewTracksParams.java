package ru.zenrenix.taxophone.provider.crews_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

/**
 * What getCrewTracks is asked about: the order being made (its points, for crews near them) or
 * else the crew types shown.
 */
public abstract class CrewTracksParams {

    /** The points of the order being made, as a JSON array of {lat, lon}, or null without any. */
    public static String getAddresses() {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        if (order == null) return null;
        JsonArray points = new JsonArray();
        for (AddressBeforeCreating address : order.getAddresses()) {
            if (address != null && address.withCoordinates()) {
                JsonObject point = new JsonObject();
                point.addProperty("lat", address.getLatitude());
                point.addProperty("lon", address.getLongitude());
                points.add(point);
            }
        }
        return points.size() == 0 ? null : points.toString();
    }

    /** The ids of the crew types shown, comma-separated, or null when every type is shown. */
    public static String getCrewTypeIds() {
        List<String> ids = new ArrayList<>();
        List types = CrewTypesCache.getInstance().getSortedCrewTypes();
        if (types != null) {
            for (Object item : types) {
                CrewType type = (CrewType) item;
                if (type != null && type.getCrewTypeId() != null && type.getCrewTypeId() >= 0) {
                    ids.add(String.valueOf(type.getCrewTypeId()));
                }
            }
        }
        return ids.isEmpty() ? null : String.join(",", ids);
    }
}
