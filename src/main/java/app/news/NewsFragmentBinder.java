/*
 * Static setters that write a LanguageManager and a Logger2 into fields of a NewsActionsAdapter;
 * the receiver is an adapter, not a fragment.
 */
package app.news;

import app.language2.LanguageManager;

import app.logging.Logger2;

public abstract class NewsFragmentBinder {

    public static void setLocaleProvider(NewsActionsAdapter receiver, LanguageManager localeProvider) {
        receiver.localeProvider = localeProvider;
    }

    public static void setLoggingProvider(NewsActionsAdapter receiver, Logger2 loggingProvider) {
        receiver.loggingProvider = loggingProvider;
    }
}
