package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;

import java.util.List;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The company's crew types with the server timestamp they are valid for.
 */
@Keep
public class ListCrewTypes extends CacheableData {

    private List<CrewType> crewTypes;

    /** -1 when the response carried no timestamp. */
    private long timestamp;

    public ListCrewTypes(long timestamp, List<CrewType> crewTypes) {
        this.timestamp = timestamp;
        this.crewTypes = crewTypes;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
