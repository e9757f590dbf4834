package app.locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The languages the app offers besides the device's, from its resources.
 */
public final class LanguageConfig {

    private LanguageConfig() {
    }

    /** Comma-separated language codes, e.g. "ru,en". */
    public static String getUsualLanguageCodes() {
        return TaxophoneApplication.instance().getString(R.string.usual_language_codes);
    }
}
