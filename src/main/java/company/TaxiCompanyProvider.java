/*
 * A stateless singleton that hands the screens' company questions on to the BradaDexProvider
 * singleton. Methods that take a VtmInfo answer for that service. The others ask VtmSelector for
 * the selected service of the group at call time, so they follow later selection changes. Card
 * lookups go through company(), which turns a missing service or a missing cached card into null.
 * Callers must therefore expect null from most getters.
 */
package company;

import android.util.Patterns;

import bradadex.cache.BradaDexProvider;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDex;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import tellato.VtmSelector;

/**
 * The taxi company card as the screens ask for it: the phone, e-mail, site and texts of the
 * selected service's company. The cards themselves are held by BradaDexProvider.
 */
public class TaxiCompanyProvider {
    /**
     * Created eagerly. It keeps no fields, so every call reads BradaDexProvider's current cards.
     */
    private static final TaxiCompanyProvider instance = new TaxiCompanyProvider();

    public static TaxiCompanyProvider getInstance() {
        return instance;
    }

    private static BradaDexProvider cards() {
        return BradaDexProvider.getInstance();
    }

    private static VtmInfo selectedVtm() {
        return VtmSelector.getInstance().getSelectedVtmInGroup();
    }

    /**
     * The company of the service; null without one.
     */
    private static BradaDex company(VtmInfo vtmInfo) {
        // A null VtmInfo skips the lookup. Either that or an uncached card gives null instead of
        // an exception.
        BradaDexTimestamped card = vtmInfo != null ? cards().findTimestamped(vtmInfo) : null;
        return card != null ? card.getBradaDex() : null;
    }

    /**
     * Exposes the BehaviorProcessor held by BradaDexProvider, so a new subscriber first receives
     * its latest card and then later ones.
     */
    public BehaviorProcessor<BradaDexTimestamped> getCompanySubject() {
        return cards().getRepository();
    }

    public BradaDexTimestamped getCachedCompany(VtmInfo vtmInfo) {
        return cards().findTimestamped(vtmInfo);
    }

    public Single<BradaDexTimestamped> loadCompany(String apiKey) {
        return cards().loadCompany(apiKey);
    }

    /**
     * Static; the staleness rule itself lives in BradaDexProvider.isOutdated.
     */
    public static boolean shouldUpdate(BradaDexTimestamped company, VtmInfo vtmInfo) {
        return BradaDexProvider.isOutdated(company, vtmInfo);
    }

    public void updateCacheType(CacheableData.CacheType cacheType, VtmInfo vtmInfo) {
        cards().updateCacheType(cacheType, vtmInfo);
    }

    /**
     * The phone of the office behind the app.
     */
    public String getPhone() {
        return cards().getOfficePhone();
    }

    public String getPhoneNumber(VtmInfo vtmInfo) {
        return getVtmPhone(vtmInfo);
    }

    public String getVtmPhone(VtmInfo vtmInfo) {
        return cards().getCompanyDescription(vtmInfo);
    }

    public String getVtmEmail(VtmInfo vtmInfo) {
        return cards().getCompanyEmail(vtmInfo);
    }

    public boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public String getCompanyName(VtmInfo vtmInfo) {
        BradaDex company = company(vtmInfo);
        return company != null ? company.getName() : null;
    }

    public String getTariffComment(VtmInfo vtmInfo) {
        return cards().getCompanyName(vtmInfo);
    }

    /**
     * The selected company's description page (HTML).
     */
    public String getHtmlDescription() {
        BradaDex company = company(selectedVtm());
        return company != null ? company.getDescription() : null;
    }

    /**
     * The text copied as the company's info: its name, phone, e-mail and site, one a line.
     */
    public String getInfoText() {
        BradaDex company = company(selectedVtm());
        if (company == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String line : new String[]{company.getName(), company.getPhone(), company.getEmail(), company.getUrl()}) {
            if (line != null && !line.isEmpty()) {
                // A newline is added only before a line that follows one already written, so the
                // text never starts or ends with a newline.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        // A company whose four fields are all empty yields "" rather than null.
        return text.toString();
    }

    public String getPolicyInfo() {
        BradaDex company = company(selectedVtm());
        return company != null ? company.getPrivacyPolicy() : null;
    }

    public String getSupportLink() {
        return cards().getCompanyUrl(selectedVtm());
    }
}
