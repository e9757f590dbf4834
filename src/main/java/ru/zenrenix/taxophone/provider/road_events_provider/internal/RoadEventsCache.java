package ru.zenrenix.taxophone.provider.road_events_provider.internal;

import auth.AuthManager;

/**
 * Whether road events can be used now: reporting and loading them take the user's session.
 */
public class RoadEventsCache {
    public boolean isValid() {
        return AuthManager.getInstance().hasToken();
    }
}
