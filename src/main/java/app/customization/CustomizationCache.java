/*
 * Holds one process-wide Customization through a CustomizationManager and answers typed lookups
 * from it, with fixed fallbacks when nothing is loaded. load() takes one of two paths. When
 * ApiClient reports the cache as actual, it re-stamps the stored customization as cache-checked.
 * Otherwise it fetches a new one through CustomizationLoader and stamps it network-valid. Both
 * paths save the result to storage before installing it in the manager. getRepository hands out
 * the processor that the manager returned from getStore when this object was built.
 */
package app.customization;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.processors.BehaviorProcessor;

import customization.CustomizationLoader;
import customization.CustomizationManager;

import java.util.ArrayList;

import app.logging.Logger2;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import api.ApiClient;

public class CustomizationCache {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static CustomizationCache instance;

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check, made
     * under the class lock, stops two threads that both saw null from each building an instance.
     */
    public static CustomizationCache getInstance() {
        if (instance == null) {
            synchronized (CustomizationCache.class) {
                if (instance == null) instance = new CustomizationCache();
            }
        }

        return instance;
    }

    private final CustomizationManager store;
    private final BehaviorProcessor<Customization> repository;

    /**
     * Private, so instances come only through getInstance. The repository is read once here, so it
     * stays whatever processor the manager held at construction.
     */
    private CustomizationCache() {
        this.store = new CustomizationManager();
        this.repository = store.getStore();
    }

    /**
     * Returns the same object it was given, so it can sit in a map step. The order is stamp, then
     * persist, then install, so storage already holds the NETWORK_VALID stamp when the manager
     * receives the object.
     */
    @NonNull
    private Customization markNetworkValid(@NonNull Customization customization) {
        customization.setCacheType(CacheableData.CacheType.NETWORK_VALID);
        CustomizationManager.saveToStorage(customization);
        store.setCustomization(customization);
        return customization;
    }

    /**
     * True when there is no customization or its timestamp differs from the options timestamp in
     * either direction. For example, 100 against 120 is outdated, while 120 against 120 is not.
     */
    @NonNull
    public static boolean isOutdated(Customization customization, @NonNull VtmInfo vtmParams){
        return customization == null || customization.getTimestamp() != vtmParams.getOptionsTimestamp();
    }

    public void clearCache() {
        this.store.clear();
    }

    /**
     * Returns false when nothing is loaded. Otherwise the lookup and any default for an unknown
     * parameter are left to the Customization.
     */
    public boolean getBoolean(String parameter) {
        if (store.getCustomization() == null) return false;

        return store.getCustomization().getBooleanCustomization(parameter);
    }

    public Customization getCustomization() {
        return store.getCustomization();
    }

    public BehaviorProcessor<Customization> getRepository() {
        return repository;
    }

    public double getDouble(String parameter) {
        if (store.getCustomization() == null) return 0;

        return store.getCustomization().getDoubleCustomization(parameter);
    }

    public int getInt(String parameter) {
        if (store.getCustomization() == null) return 0;

        return store.getCustomization().getIntegerCustomization(parameter);
    }

    public long getLong(String parameter) {
        if (store.getCustomization() == null) return 0;

        return store.getCustomization().getLongCustomization(parameter);
    }

    /**
     * Builds a new empty JsonObject on every call without a customization, so a caller changing
     * the fallback affects nothing shared.
     */
    public JsonObject getObject(String parameter) {
        if (store.getCustomization() == null) return new JsonObject();

        return store.getCustomization().getObjectCustomization(parameter);
    }

    public ArrayList getStringArray(String parameter) {
        if (store.getCustomization() == null) return new ArrayList();

        return store.getCustomization().getStringArrayCustomization(parameter);
    }

    public ArrayList getStringArrayForGuide(String parameter) {
        if (store.getCustomization() == null) return new ArrayList();

        return store.getCustomization().getStringArrayCustomizationForGuide(parameter);
    }

    /**
     * Unlike the other getters, this returns null when nothing is loaded, so callers must check
     * for it.
     */
    public String getString(String parameter) {
        if (store.getCustomization() == null) return null;

        return store.getCustomization().getStringCustomization(parameter);
    }

    /**
     * When the cache is actual, this completes at once, even if no customization is stored.
     * Otherwise the fetch runs only on subscription. A null result from fetchCustomization leaves
     * the Maybe empty, skipping markNetworkValid, and the Completable still completes. A thrown
     * error reaches the subscriber as onError.
     */
    public Completable load() {
        Logger2.getInstance().debugWithTag(CustomizationCache.class, "LOADING", "I started");
        // the cached customization is still actual: keep it without loading
        if (ApiClient.getInstance().isCacheActual()) {
            Customization cache = store.getCustomization();

            if (cache != null) {
                cache.setCacheType(CacheableData.CacheType.CACHE_CHECKED);
                CustomizationManager.saveToStorage(cache);
                store.setCustomization(cache);
            }

            return Completable.complete();
        }

        return Maybe.fromCallable(CustomizationLoader::fetchCustomization)
                .map(this::markNetworkValid)
                .ignoreElement();
    }

    /**
     * Call only once a customization is loaded, because the current value is used without a null
     * check. The new cache type is set in the manager but, unlike the load paths, is not saved to
     * storage.
     */
    public void updateCacheType(CacheableData.CacheType cacheType) {
        Customization customization = getCustomization();
        customization.setCacheType(cacheType);
        this.store.setCustomization(customization);
    }
}
