package ru.zenrenix.taxophone.provider.cached_parameters_repository.model;

/**
 * Base of the data the app caches between starts (customization, company, crew types,
 * requirements): it tells whether the copy in hand was checked against the server this session.
 */
public abstract class CacheableData {

    public enum CacheType {
        NETWORK_VALID,
        CACHE_CHECKED
    }

    /**
     * Not stored: a copy read back from storage is unchecked until the start-up load marks it.
     */
    private transient CacheType cacheType;

    public CacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    public static boolean isCachedDataValid(CacheableData data) {
        return data != null && data.cacheType != null;
    }
}
