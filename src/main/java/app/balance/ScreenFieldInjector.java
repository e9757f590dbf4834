/*
 * Writes five collaborators straight into an AccountHistoryPresenter's fields: analytics, auth,
 * client info, logging and push. Each setter only assigns, with no null check, and a later call
 * overwrites the earlier value. A field keeps its previous value until its setter runs, so wiring
 * has to happen before the presenter reads these fields.
 */
package app.balance;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import auth.AuthManager;
import push.PushProvider;
import clientinfo.ClientInfoManager;

public abstract class ScreenFieldInjector {
    public static void setAnalyticsProvider(AccountHistoryPresenter accountHistoryPresenter, AnalyticsManager analyticsProvider) {
        accountHistoryPresenter.analyticsProvider = analyticsProvider;
    }

    public static void setAuthProvider(AccountHistoryPresenter accountHistoryPresenter, AuthManager authProvider) {
        accountHistoryPresenter.authProvider = authProvider;
    }

    public static void setClientProvider(AccountHistoryPresenter accountHistoryPresenter, ClientInfoManager clientProvider) {
        accountHistoryPresenter.clientProvider = clientProvider;
    }

    public static void setLoggingProvider(AccountHistoryPresenter accountHistoryPresenter, Logger2 loggingProvider) {
        accountHistoryPresenter.loggingProvider = loggingProvider;
    }

    public static void setPushProvider(AccountHistoryPresenter accountHistoryPresenter, PushProvider pushProvider) {
        accountHistoryPresenter.pushProvider = pushProvider;
    }
}
