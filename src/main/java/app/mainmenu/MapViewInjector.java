/*
 * Static setters that assign the analytics, auth and policy-info dependencies directly onto a
 * PrivacyPolicyPresenter's fields. Each call only overwrites that one field on the given
 * presenter.
 */
package app.mainmenu;

import analytics.AnalyticsManager;

import auth.AuthManager;

import company.TaxiCompanyProvider;

public abstract class MapViewInjector {

    public static void setAnalyticsProvider(PrivacyPolicyPresenter screen, AnalyticsManager analyticsProvider) {
        screen.analyticsProvider = analyticsProvider;
    }

    public static void setAuthProvider(PrivacyPolicyPresenter screen, AuthManager authProvider) {
        screen.authProvider = authProvider;
    }

    public static void setPolicyInfoRepository(PrivacyPolicyPresenter screen, TaxiCompanyProvider policyInfoRepository) {
        screen.policyInfoRepository = policyInfoRepository;
    }

}
