/*
 * Bundles three results of the initial loading: a Customization, a BradaDexTimestamped, and
 * whether the server time step succeeded. All three are set once by the constructor and are only
 * read afterwards, since the class has no setters.
 */
package ru.zenrenix.taxophone.provider.application_provider.models;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;

/**
 * The entity contains info about the successfully loading and found settings for customization.
 */
@Keep
public class InitialLoadingParams {

    private Customization customization;
    private BradaDexTimestamped bradaDexTimestamped;
    private boolean serverTimeSucceed;

    /**
     * The arguments are stored without null checks, so either object getter may return null.
     */
    public InitialLoadingParams(Customization customization, BradaDexTimestamped bradaDexTimestamped, boolean serverTimeSucceed) {
        this.customization = customization;
        this.bradaDexTimestamped = bradaDexTimestamped;
        this.serverTimeSucceed = serverTimeSucceed;
    }

    public Customization getCustomization() {
        return customization;
    }

    public BradaDexTimestamped getBradaDexTimestamped() {
        return bradaDexTimestamped;
    }

    public boolean isServerTimeSucceed() {
        return serverTimeSucceed;
    }
}
