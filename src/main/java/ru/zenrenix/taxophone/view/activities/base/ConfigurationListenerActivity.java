/*
 * Keeps each screen in the app's saved language. The base context is wrapped with that language,
 * the code in effect is recorded at creation, and on every resume a different saved code recreates
 * the activity.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Bundle;

import app.language2.LanguageManager;

import app.logging.Logger2;

/**
 * This activity wraps configuration change listener.
 */

class ConfigurationListenerActivity extends FragmentsActivity {
    /**
     * Stays null when reading the code at creation failed; onResume then never recreates.
     */
    private String appliedLocale;

    /**
     * Sets language context.
     *
     * @param base Activity context.
     */

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.getInstance().wrapContext(base));
    }

    /**
     * Initializes current language.
     *
     * @param savedInstanceState Saved state.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final LanguageManager languageManager = LanguageManager.getInstance();
            appliedLocale = languageManager.getSavedLanguageCode(this);
        } catch (RuntimeException exception) {
            Logger2.getInstance().logException(exception);
        }
    }

    /**
     * Recreates activity if locale was changed.
     */

    @Override
    protected void onResume() {
        super.onResume();

        if (appliedLocale != null) {
            final LanguageManager languageManager = LanguageManager.getInstance();
            final String currentLocale = languageManager.getSavedLanguageCode(this);
            if (!appliedLocale.equals(currentLocale)) {
                // recreate runs attachBaseContext again, so the new instance uses the new
                // language. A null current code also differs and triggers it.
                recreate();
            }
        }
    }
}
