/*
 * Keeps the current company record and publishes it through a BehaviorProcessor, so new
 * subscribers at once get the latest value. The constructor seeds both from TaxiCompanyStorage;
 * setBradaDex updates both later.
 */
package taxi.company;

import io.reactivex.processors.BehaviorProcessor;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import storage.TaxiCompanyStorage;

public class BradaDexHolder {
    private final BehaviorProcessor<BradaDexTimestamped> companyCache;
    private BradaDexTimestamped bradaDex;

    public BradaDexHolder() {
        companyCache = BehaviorProcessor.create();
        bradaDex = TaxiCompanyStorage.getInstance().loadBradaDex();
        // RxJava processors reject null in onNext, so a record is emitted only when storage has
        // one.
        if (bradaDex != null) {
            companyCache.onNext(bradaDex);
        }
    }

    /**
     * Static; writes to storage only, so neither the field nor the processor sees this record.
     */
    public static void saveBradaDex(BradaDexTimestamped company, String scheduledReload) {
        TaxiCompanyStorage.getInstance().saveBradaDex(company, scheduledReload);
    }

    public BehaviorProcessor<BradaDexTimestamped> getCompanyCache() {
        return companyCache;
    }

    public BradaDexTimestamped getBradaDex() {
        return bradaDex;
    }

    public BradaDexTimestamped findCompanyForVtm(VtmInfo vtm) {
        if (vtm != null) {
            return TaxiCompanyStorage.getInstance().findBradaDex(vtm.getKey());
        }
        return null;
    }

    /**
     * A null clears the field but emits nothing, so subscribers keep the previous record.
     */
    public void setBradaDex(BradaDexTimestamped company) {
        bradaDex = company;
        if (company != null) {
            companyCache.onNext(company);
        }
    }
}
