/*
 * Serves one process-wide provider of company data for the selected service. Lookups by VtmInfo go
 * through the holder's findCompanyForVtm and turn the cached BradaDexTimestamped into single
 * strings via BradaDexDataExtractor. Each lookup returns null as soon as the info, the company or
 * its inner BradaDex is missing. loadCompany either replays the holder's current company,
 * relabelled as cache-checked, or fetches one over the network. A fetched company is relabelled as
 * network-valid, saved under the API key and set in the holder. Every caller of getInstance shares
 * the same holder and BehaviorProcessor.
 */
package bradadex.cache;

import android.text.TextUtils;

import auth.AuthManager;

import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;

import java.io.IOException;

import taxi.company.AppLinks;
import taxi.company.BradaDexDataExtractor;
import taxi.company.BradaDexHolder;
import taxi.company.BradaDexLoader;

import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDex;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import tellato.VtmSelector;

import api.ApiClient;

public class BradaDexProvider {
    /**
     * Created lazily by getInstance; the null test is repeated inside the lock so that two threads
     * passing the first test still construct only one provider.
     */
    private static BradaDexProvider instance;

    private final BradaDexHolder store = new BradaDexHolder();
    /**
     * Taken from the holder once at construction, so getRepository always hands out this same
     * processor.
     */
    private final BehaviorProcessor<BradaDexTimestamped> repository = store.getCompanyCache();
    private final BradaDexDataExtractor linkBuilder = new BradaDexDataExtractor();

    public static BradaDexProvider getInstance() {
        if (instance == null) {
            synchronized (BradaDexProvider.class) {
                if (instance == null) {
                    instance = new BradaDexProvider();
                }
            }
        }
        return instance;
    }

    private static BradaDexTimestamped fetch(String apiKey) throws IOException {
        return BradaDexLoader.fetchBradaDex(apiKey);
    }

    /**
     * Runs on each network result inside the Single from loadCompany. It sets NETWORK_VALID first,
     * so saveBradaDex for apiKey and the holder both receive the result already labelled.
     */
    private BradaDexTimestamped cacheNetworkResult(String apiKey, BradaDexTimestamped result) {
        result.setCacheType(CacheableData.CacheType.NETWORK_VALID);
        BradaDexHolder.saveBradaDex(result, apiKey);
        store.setBradaDex(result);
        return result;
    }

    /**
     * A missing company counts as outdated, as does any timestamp that differs from the one in the
     * VTM info. vtmInfo must be non-null whenever bradaDex is non-null.
     */
    public static boolean isOutdated(BradaDexTimestamped bradaDex, VtmInfo vtmInfo) {
        // With a cached timestamp of 10 and a VTM timestamp of 10 the result is false; 10 against
        // 11, or no cached company at all, gives true.
        return bradaDex == null || bradaDex.getTimestamp() != vtmInfo.getTaxiInfoTimestamp();
    }

    /**
     * True only when a service is selected in the group, the auth manager reports no restriction,
     * and phoneNumber is neither null nor empty.
     */
    public boolean isCallable(String phoneNumber) {
        return VtmSelector.getInstance().getSelectedVtmInGroup() != null &&
               !AuthManager.getInstance().isRestricted() &&
               !TextUtils.isEmpty(phoneNumber);
    }

    public String getCompanyKey() {
        return AppLinks.getAboutAppText();
    }

    public ChatsLinks getChatsLinks() {
        return linkBuilder.parseChatsLinks(AppLinks.getChatsLinks());
    }

    /**
     * Returns what linkBuilder.resolvePhone makes of the company found for vtmInfo together with
     * the office phone string resource. Returns null when vtmInfo is null or no company is found.
     */
    public String getCompanyDescription(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return null;
        }

        BradaDexTimestamped bradaDex = findTimestamped(vtmInfo);
        if (bradaDex == null) {
            return null;
        }

        String officePhone = getOfficePhone();
        return linkBuilder.resolvePhone(bradaDex, officePhone);
    }

    public String getOfficePhone() {
        TaxophoneApplication app = TaxophoneApplication.instance();
        return app.getString(R.string.taxi_office_phone);
    }

    /**
     * The returned string comes from linkBuilder.getCompanyTariffs for the cached company;
     * getTariffTab returns the same value.
     */
    public String getCompanyName(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return null;
        }

        BradaDexTimestamped bradaDex = findTimestamped(vtmInfo);
        if (bradaDex == null) {
            return null;
        }

        return linkBuilder.getCompanyTariffs(bradaDex);
    }

    public String getCompanyEmail(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            return null;
        }

        // The timestamped wrapper and its inner BradaDex may each be null, and either one gives a
        // null email.
        BradaDexTimestamped bradaDex = store.findCompanyForVtm(vtmInfo);
        if (bradaDex == null) {
            return null;
        }

        BradaDex result = bradaDex.getBradaDex();
        if (result == null) {
            return null;
        }

        return result.getEmail();
    }

    public BradaDexTimestamped findTimestamped(VtmInfo vtmInfo) {
        return store.findCompanyForVtm(vtmInfo);
    }

    public BehaviorProcessor<BradaDexTimestamped> getRepository() {
        return repository;
    }

    public Single<BradaDexTimestamped> loadCompany(String apiKey) {
        Logger2.getInstance().debugWithTag(BradaDexProvider.class, "LOADING", "I started");
        boolean bReadCache = ApiClient.getInstance().isCacheEnabled();
        // With caching enabled on ApiClient and a company already in the holder, that company is
        // relabelled CACHE_CHECKED, set in the holder again and returned at once without a network
        // call. apiKey is not consulted on this path.
        if (bReadCache) {
            BradaDexTimestamped cached = store.getBradaDex();
            if (cached != null) {
                cached.setCacheType(CacheableData.CacheType.CACHE_CHECKED);
                store.setBradaDex(cached);
                return Single.just(cached);
            }
        }

        // The fetch runs only when the Single is subscribed. An IOException from the loader
        // reaches subscribers as an error and skips cacheNetworkResult.
        return Single.fromCallable(() -> fetch(apiKey))
                .map(result -> cacheNetworkResult(apiKey, result));
    }

    public void updateCacheType(CacheableData.CacheType cacheType, VtmInfo currentVtm) {
        // currentVtm must have a company in the holder, since the lookup result is relabelled
        // directly.
        BradaDexTimestamped company = findTimestamped(currentVtm);
        company.setCacheType(cacheType);
        store.setBradaDex(company);
    }

    // The names other screens ask the company card by.

    public String getBradaDexMail(VtmInfo vtmInfo) {
        return getCompanyEmail(vtmInfo);
    }

    public String getEmailFor(VtmInfo vtmInfo) {
        return getCompanyEmail(vtmInfo);
    }

    /**
     * The company's site; null without a company for the service.
     */
    public String getCompanyUrl(VtmInfo vtmInfo) {
        // A null vtmInfo, no company, or no inner BradaDex each yield null; otherwise the inner
        // record's URL is returned.
        BradaDexTimestamped bradaDex = vtmInfo != null ? findTimestamped(vtmInfo) : null;
        return bradaDex != null && bradaDex.getBradaDex() != null ? bradaDex.getBradaDex().getUrl() : null;
    }

    public String getWebsiteFor(VtmInfo vtmInfo) {
        return getCompanyUrl(vtmInfo);
    }

    /**
     * The phone of the company's call center, as getCompanyDescription resolves it.
     */
    public String getCallCenterTab(VtmInfo vtmInfo) {
        return getCompanyDescription(vtmInfo);
    }

    /**
     * The company's own name; null without a company for the service.
     */
    public String getLogoTitle(VtmInfo vtmInfo) {
        BradaDexTimestamped bradaDex = vtmInfo != null ? findTimestamped(vtmInfo) : null;
        // Follows the same null chain as getCompanyUrl but reads the inner record's name.
        return bradaDex != null && bradaDex.getBradaDex() != null ? bradaDex.getBradaDex().getName() : null;
    }

    public String getTariffTab(VtmInfo vtmInfo) {
        return getCompanyName(vtmInfo);
    }
}
