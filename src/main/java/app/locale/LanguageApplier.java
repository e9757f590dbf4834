/*
 * The choice is written to the preferences as soon as apply is called, because
 * LanguageStorage.save runs eagerly. The resource update runs only when the returned Completable
 * is subscribed, and only after that save completes.
 */
package app.locale;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;

/**
 * Switches the app to a language: saves the choice and updates the app's resources.
 */
public final class LanguageApplier {

    private LanguageApplier() {
    }

    public static Completable apply(Language language) {
        return new LanguageStorage().save(language).andThen(Completable.fromAction(() -> {
            // A DEFAULT entry follows the device, so its locale comes from the device's language
            // code rather than from the entry's own code.
            Locale locale = language.getType() == Language.Type.DEFAULT ? new Locale(DeviceLanguage.getCode())
                    : new Locale(language.getCode());
            Resources resources = TaxophoneApplication.instance().getResources();
            // The new locale is set on a copy, and the copy is then applied to the resources.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }));
    }
}
