package di;

import app.tracking.CrewTypesCache;

/**
 * Hands the app's CrewTypesCache to the component.
 */
public class CrewTypesCacheHolder {

    public CrewTypesCache provideCrewTypesCache() {
        return CrewTypesCache.getInstance();
    }
}
