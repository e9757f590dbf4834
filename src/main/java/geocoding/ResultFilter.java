package geocoding;

import java.util.HashMap;
import java.util.Map;

import app.geo.distance.GeoUtils;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import tellato.VtmSelector;

/**
 * Which found or saved addresses may be offered: a departure must lie in the selected city's zone
 * (when the city has one); any other address needs only a title. Answers are kept until the city
 * changes (clearCache).
 */
public final class ResultFilter {

    private static final Map<String, Boolean> cache = new HashMap<>();

    private ResultFilter() {
    }

    public static boolean isAcceptable(HistoryAddress address, boolean asDeparture, boolean strict) {
        if (address == null || address.getTitle() == null || address.getTitle().isEmpty()) {
            return false;
        }
        if (!asDeparture && !strict) {
            return true;
        }
        String key = address.getHash() + "_" + asDeparture + "_" + strict;
        Boolean known = cache.get(key);
        if (known != null) {
            return known;
        }
        CityInfo city = VtmSelector.getInstance().getSelectedCityOfSelectedVtm();
        boolean accepted = city == null || city.getCityCircle() == null || !address.withCoordinates()
                || GeoUtils.isInCityZone(address.getLatitude(), address.getLongitude(), city.getCityCircle());
        cache.put(key, accepted);
        return accepted;
    }

    public static void clearCache() {
        cache.clear();
    }
}
