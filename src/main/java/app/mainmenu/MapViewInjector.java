package app.mainmenu;

import analytics.AnalyticsManager;

import auth.AuthManager;

import company.TaxiCompanyProvider;

/**
 * Sets the analytics, auth and company provider fields on PrivacyPolicyPresenter directly.
 */
public abstract class MapViewInjector {

    public static void setDataSource(PrivacyPolicyPresenter screen, AnalyticsManager dataSource) {
        screen.analyticsProvider = dataSource;
    }

    public static void setRenderer(PrivacyPolicyPresenter screen, AuthManager userProfile) {
        screen.authProvider = userProfile;
    }

    public static void setPointProvider(PrivacyPolicyPresenter screen, TaxiCompanyProvider bradaDex) {
        screen.policyInfoRepository = bradaDex;
    }

}
