package app.locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The languages the app offers besides the device's, from its resources.
 */
public final class LanguageConfig {

    private LanguageConfig() {
    }

    /** Comma-separated codes of the languages offered, e.g. "ru,en". */
    public static String getAppLanguageCodes() {
        return TaxophoneApplication.instance().getString(R.string.app_language_codes);
    }

    /** Comma-separated codes of languages no longer offered: a user who chose one goes back to the device's. */
    public static String getUsualLanguageCodes() {
        return TaxophoneApplication.instance().getString(R.string.usual_language_codes);
    }
}
