/*
 * Maps raw road event JSON to RoadEvent objects and attaches each event's type, looked up by its
 * type id in RoadEventsManager.
 */
package ru.zenrenix.taxophone.provider.road_events_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import app.crew.RoadEventsManager;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

/**
 * Turns the events the server sent into RoadEvents, each with its type from the loaded types.
 */
public final class RoadEventsConverter {
    /**
     * One Gson is shared; Gson instances can be used from several threads.
     */
    private static final Gson gson = new Gson();

    private RoadEventsConverter() {
    }

    public static List<RoadEvent> convert(List<JsonElement> items) {
        List<RoadEvent> events = new ArrayList<>();
        // A null list gives an empty one, never null.
        if (items == null) return events;
        for (JsonElement item : items) {
            RoadEvent event = gson.fromJson(item, RoadEvent.class);
            // Gson yields null for a JSON null item, and such items are skipped.
            if (event == null) continue;
            event.setType(RoadEventsManager.getInstance().getTypeById(event.getTypeId()));
            events.add(event);
        }
        return events;
    }
}
