package routes;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.routes.RouteParser;
import io.reactivex.Completable;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.routes_provider.internal.local.LocalParser;
import ru.zenrenix.taxophone.provider.routes_provider.internal.local.LocalRouteCache;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import tellato.VtmSelector;

/**
 * Public transport on the map: the routes and stops of the selected taxi service (read from its
 * route cache), whether the route mode is on, the chosen route and stop, and whether the chosen
 * route is drawn. loadRoutes fetches what the cache lacks from the server.
 */
public class RouteManager {
    private static RouteManager instance;

    private List<Route> routes;
    private List<Stop> stops;
    private String loadedKey;
    private int loadedCityId;
    private Route selectedRoute;
    private Stop selectedStop;
    private Stop destStop;
    private List<RouteTransportSuggest> routeSuggests = new ArrayList<>();
    private boolean routeActive;
    private boolean routeShown;

    public static synchronized RouteManager getInstance() {
        if (instance == null) {
            instance = new RouteManager();
        }
        return instance;
    }

    /**
     * Fetches the routes, stops and day types of the selected service whose cached version is
     * older than the server's, and has the next read take them from the cache.
     */
    public Completable loadRoutes() {
        String key = VtmSelector.getInstance().getSelectedVtmKey();
        return Completable.fromAction(() -> {
            if (key == null) return;
            ApiClient api = ApiClient.getInstance();
            LocalParser parser = new LocalParser();
            int version = data(api.getRoutesVersion(key)).get("version").getAsInt();
            if (LocalRouteCache.getRoutesVersion(key) < version) {
                LocalRouteCache.saveRoutes(new RouteParser().parseRoute(data(api.getRoutes(key))), key);
            }
            if (LocalRouteCache.getStopsVersion(key) < version) {
                LocalRouteCache.saveStops(parser.parseStopsWrapper(data(api.getRouteStops(key))), key);
            }
            if (LocalRouteCache.getDayTypesVersion(key) < version) {
                LocalRouteCache.saveDayTypes(parser.parseDayTypeWrapper(data(api.getWorkCalendarDayTypes(key))), key);
            }
            clearData();
        });
    }

    /** The data of an answer with code 0; anything else, or no answer, is an IOException. */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0 || !body.has("data")) {
            throw new IOException("Routes are not loaded");
        }
        return body.getAsJsonObject("data");
    }

    /** The routes of the selected service; empty when it has none cached. */
    public synchronized List<Route> getRoutes() {
        String key = VtmSelector.getInstance().getSelectedVtmKey();
        if (routes == null || key == null || !key.equals(loadedKey)) {
            loadedKey = key;
            CityInfo city = VtmSelector.getInstance().getSelectedCity();
            loadedCityId = city != null ? city.getGeoObjectId() : 0;
            RouteWrapper routeWrapper = key != null ? LocalRouteCache.getRoutes(key) : null;
            routes = routeWrapper != null && routeWrapper.getTrips() != null ? routeWrapper.getTrips() : new ArrayList<>();
            StopsWrapper stopsWrapper = key != null ? LocalRouteCache.getStops(key) : null;
            stops = stopsWrapper != null && stopsWrapper.getStops() != null ? stopsWrapper.getStops() : new ArrayList<>();
        }
        return routes;
    }

    /** The stops of the selected service; empty when it has none cached. */
    public synchronized List<Stop> getStops() {
        getRoutes();
        return stops;
    }

    /** The city that was selected when the routes and stops were read. */
    public int getCityId() {
        getRoutes();
        return loadedCityId;
    }

    public boolean hasRoutes() {
        return !getRoutes().isEmpty();
    }

    public Route getRoute(long routeId) {
        for (Route route : getRoutes()) {
            if (route.getId() == routeId) return route;
        }
        return null;
    }

    /** Makes sure the route of a bus on the map is at hand, reading the cache again for a new id. */
    public synchronized Route loadRoute(long routeId) {
        Route route = getRoute(routeId);
        if (route == null) {
            routes = null;
            route = getRoute(routeId);
        }
        return route;
    }

    /** Routes can be chosen when there is more than one. */
    public boolean isRouteSelectionEnabled() {
        return getRoutes().size() > 1;
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Route route) {
        selectedRoute = route;
        routeShown = route != null;
    }

    public synchronized Stop findStopById(long stopId) {
        getRoutes();
        for (Stop stop : stops) {
            if (stop.getId() == stopId) return stop;
        }
        return null;
    }

    public Stop getSelectedStop() {
        return selectedStop;
    }

    public void selectStop(Stop stop) {
        selectedStop = stop;
    }

    public void clearStop() {
        selectedStop = null;
    }

    /** The stop the server's route info gives for the end of the trip. */
    public void setDestStop(Stop stop) {
        destStop = stop;
    }

    /** The routes the server suggests for the trip, the first one chosen. */
    public void setRouteSuggests(List<RouteTransportSuggest> suggests) {
        routeSuggests = suggests != null ? suggests : new ArrayList<>();
    }

    /** The public transport mode, where buses and their routes replace taxis. */
    public boolean isRouteActive() {
        return routeActive;
    }

    public void setRouteTransportMode(boolean active) {
        routeActive = active;
    }

    public boolean isRouteShown() {
        return routeShown && selectedRoute != null;
    }

    public void setRouteShown(boolean shown) {
        routeShown = shown;
    }

    /** Drops the chosen route and stop. */
    public void clear() {
        selectedRoute = null;
        selectedStop = null;
        destStop = null;
        routeSuggests = new ArrayList<>();
        routeShown = false;
    }

    /** Forgets the routes and stops read, so the next call reads the service's cache again. */
    public synchronized void clearData() {
        routes = null;
        stops = null;
        loadedKey = null;
    }

    /** Deletes the service's cached routes, so they are read again. */
    public void clearCache(String vtmKey) {
        if (vtmKey != null) LocalRouteCache.clear(vtmKey);
        clearData();
        clear();
    }

    /** After an app update the cached routes of the last service may be out of date. */
    public void onVersionChanged(String lastProgramKey) {
        clearCache(lastProgramKey);
    }
}
