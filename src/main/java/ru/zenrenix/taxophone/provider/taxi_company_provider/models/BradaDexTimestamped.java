package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * A company card with the timestamp the server gave it, compared with VtmInfo's taxi info
 * timestamp to tell whether the cached card is outdated.
 */
public class BradaDexTimestamped extends CacheableData {

    private final long timestamp;

    private final BradaDex bradaDex;

    public BradaDexTimestamped(long timestamp, BradaDex bradaDex) {
        this.timestamp = timestamp;
        this.bradaDex = bradaDex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BradaDex getBradaDex() {
        return bradaDex;
    }
}
