/*
 * Maps the app's saved language to a locale string for the geocoding API through a fixed
 * five-entry table, falling back to "en_US", and gives null while Yandex geocoding is off in the
 * settings.
 */
package geocoding2;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;

import settings.AppSettings;
import app.language2.LanguageManager;

public abstract class LocaleMapper {

    /**
     * Read-only table keyed by the two-letter codes that getSavedLanguageCode returns; the "en"
     * entry also serves as the fallback.
     */
    private static final Map localeMap = Collections.unmodifiableMap(new HashMap() {{
        put("ru", "ru_RU");
        put("uk", "uk_UA");
        put("be", "be_BY");
        put("tr", "tr_TR");
        put("en", "en_US");
    }});

    public static String getApiLocale(Locale systemLocale) {
        if (!AppSettings.getInstance().isYandexGeocodingEnabled()) return null;

        String defaultLocale = (String) localeMap.get("en");
        // systemLocale is only checked for null; after that the saved app language decides, so a
        // saved "be" gives "be_BY" and an unlisted code gives "en_US".
        if (systemLocale == null) return defaultLocale;

        Context context = TaxophoneApplication.instance();
        LanguageManager languageManager = LanguageManager.getInstance();
        String appLanguageCode = languageManager.getSavedLanguageCode(context);

        String mappedLocale = (String) localeMap.get(appLanguageCode);
        return (mappedLocale != null) ? mappedLocale : defaultLocale;
    }
}
