/*
 * Singleton that keeps road-event state for the crew app: one pending create request, a lazily
 * loaded list of event types, and a list refreshed by polling. Calls read the access token and
 * selected VTM key, then hand them to RoadEventsLoader. Network work is deferred into Rx Single or
 * Flowable sources and runs only when subscribed. When a submitted request is accepted, the
 * request is cleared and refreshRequired is raised. Callers read that flag and reset it through
 * its setter.
 */
package app.crew;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.provider.road_events_provider.internal.RoadEventsCache;
import ru.zenrenix.taxophone.provider.road_events_provider.internal.RoadEventsConverter;
import ru.zenrenix.taxophone.provider.road_events_provider.internal.RoadEventsLoader;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import auth.AuthManager;

public class RoadEventsManager {
    private static RoadEventsManager instance = null;
    private final RoadEventsCache cache = new RoadEventsCache();
    private boolean pending = false;
    private boolean refreshRequired = false;
    private List<RoadEventType> eventTypes;
    private RoadEventCreateRequest request;
    private List cachedTypes;

    private RoadEventsManager() {}

    /**
     * Builds the instance on the first call; the class lock is taken only while the field is still
     * null.
     */
    public static RoadEventsManager getInstance() {
        if (instance == null) {
            synchronized (RoadEventsManager.class) {
                if (instance == null) {
                    instance = new RoadEventsManager();
                }
            }
        }
        return instance;
    }

    public RoadEventCreateRequest getRequest() {
        return request;
    }

    public void setRequest(RoadEventCreateRequest request) {
        this.request = request;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Linear scan over the loaded types; returns null both before fetchEventTypes has stored a
     * list and when no type has the given id.
     */
    public RoadEventType getTypeById(long typeId) {
        if (eventTypes != null) {
            for (RoadEventType type : eventTypes) {
                if (type.getId() == typeId) {
                    return type;
                }
            }
        }
        return null;
    }

    public List<RoadEventType> getEventTypes() {
        return eventTypes;
    }

    public List getCachedTypes() {
        // Before the first poll result arrives, each call returns a fresh empty list, so changes a
        // caller makes to it never reach this manager.
        return cachedTypes != null ? cachedTypes : new ArrayList<>();
    }

    public Single<Boolean> submitRequest() {
        // Token and key are read when the method is called, not on subscription, so a login or VTM
        // change after this point is not seen by the returned Single.
        final String token = AuthManager.getInstance().getAccessToken();
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // fromCallable delays the network call until subscription; an IOException is delivered as
        // onError, resetRequest is skipped, and the request stays set for a retry.
        return Single.fromCallable(() -> this.sendRequest(token, vtmKey))
                .map(this::resetRequest);
    }

    public Single<List<RoadEventType>> fetchEventTypes() {
        final String token = AuthManager.getInstance().getAccessToken();
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // Only null triggers a load, so a list loaded once, even an empty one, is reused on every
        // later call without touching the network.
        if (this.eventTypes == null) {
            return Single.fromCallable(() -> loadTypes(token, vtmKey))
                    .map(this::setEventTypes);
        }
        return Single.just(this.eventTypes);
    }

    public Flowable requestEventTypes() {
        final String token = AuthManager.getInstance().getAccessToken();
        final String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        // interval(0, 10, SECONDS) emits tick 0 at once and then one tick every 10 seconds; an
        // IOException from any load ends the whole stream with an error.
        return Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                .map(tick -> loadTypesFromNetwork(token, vtmKey, tick))
                .map(this::setCachedTypes);
    }

    // --- sync methods ---
    private Boolean sendRequest(String token, String vtmKey) throws IOException {
        return RoadEventsLoader.createEvent(request, token, vtmKey);
    }

    private Boolean resetRequest(Boolean success) {
        // On false the request is kept and the refresh flag is left unchanged, so the same request
        // can be submitted again.
        if (success) {
            request = null;
            refreshRequired = true;
        }
        return success;
    }

    private static List<RoadEventType> loadTypes(String token, String vtmKey) throws IOException {
        return RoadEventsLoader.loadTypes(token, vtmKey);
    }

    private List<RoadEventType> setEventTypes(List<RoadEventType> types) {
        this.eventTypes = types;
        return types;
    }

    private static List loadTypesFromNetwork(String token, String vtmKey, Long tick) throws IOException {
        return RoadEventsLoader.loadEvents(token, vtmKey);
    }

    private List setCachedTypes(List types) {
        // The converted list is stored for getCachedTypes, while the raw loader list is passed
        // downstream, so subscribers and getCachedTypes see different forms.
        this.cachedTypes = RoadEventsConverter.convert(types);
        return types;
    }

    /** Set once a reported event is accepted, so the maps redraw the road event markers. */
    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public boolean isCacheValid() {
        return this.cache.isValid();
    }
}
