/*
 * Keeps the app's language choice. It reads the comma-separated usual language codes from config
 * and asks LanguageStorage for the full list, the saved code and availability. A saved code
 * becomes a Locale, falling back to the system locale. refreshLanguages loads the languages that
 * are not usual and saves the first of DEFAULT type through applyDefaultLanguage, with its Rx
 * subscriptions held in one CompositeDisposable.
 */
package app.language2;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import android.content.Context;
import android.text.TextUtils;

import app.locale.DeviceLanguage;
import app.locale.LanguageApplier;
import app.locale.LanguageConfig;
import app.locale.LanguageStorage;
import app.logging.Logger2;
import app.prefs.AppPrefs;



import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;

public class LanguageManager {
    private static final LanguageStorage storage = new LanguageStorage();

    private static LanguageManager instance;

    public static LanguageManager getInstance() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                // Checked again under the class lock so two threads that both saw null do not each
                // build a manager.
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }

        return instance;
    }

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private static void saveLanguage(Language language) {
        storage.save(language);
    }

    private static void noop() {

    }

    private static List passThrough(List list) {
        return list;
    }

    /**
     * clear disposes every held subscription but leaves the composite usable, so later
     * refreshLanguages or applyDefaultLanguage calls can still add new ones.
     */
    public void clearSubscriptions() {
        subscriptions.clear();
    }

    List getUsualLanguages() {
        List result = new ArrayList();

        String languages = LanguageConfig.getUsualLanguageCodes();

        if (!TextUtils.isEmpty(languages)) {
            // Empty pieces are skipped and codes lowercased, so "EN,,De" gives two USUAL
            // languages, en and de; an empty or null setting gives an empty list.
            String[] codes = languages.split("\\,");

            for (String code : codes) {
                if (!TextUtils.isEmpty(code)) {
                    result.add(new Language(code.toLowerCase(), Language.Type.USUAL));
                }
            }
        }

        return result;
    }

    public String getSavedLanguageCode(Context context) {
        return storage.getSavedCode(context);
    }

    public Single<List<Language>> getLanguagesObservable() {
        // The storage read and the filtering run when this method is called, on the caller's
        // thread; the Single only hands the finished list on at subscription.
        final List allLanguages = storage.getLanguages();
        List usualLanguages = getUsualLanguages();

        // Drops entries equal to any usual language, as decided by Language.equals, so only the
        // remaining languages are emitted.
        allLanguages.removeAll(usualLanguages);

        return Single.fromCallable(() -> passThrough(allLanguages));
    }

    public String getSelectedLanguageCode() {
        return AppPrefs.getString("SelectedLanguageCode");
    }

    public Locale getSystemLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }

    public Locale getCurrentLocale() {
        String code = getSavedLanguageCode(TaxophoneApplication.instance());

        if (!TextUtils.isEmpty(code)) {
            return new Locale(code);
        }

        return getSystemLocale();
    }

    public boolean isAvailable(String code) {
        return storage.isAvailable(code);
    }

    public boolean isSaved(Language language) {
        return storage.isSaved(language);
    }

    public boolean isDefaultLocaleSupported() {
        String code = DeviceLanguage.getCode();

        return !LanguageStorage.UNSUPPORTED_CODES.contains(code);
    }

    public Completable saveLanguageCompletable(Language language) {
        // defer postpones storage.save until subscription and calls it again for each subscriber.
        return Completable.defer(() -> storage.save(language));
    }

    public boolean isUsualLanguageSelected(Context context) {
        Language language = new Language(getSavedLanguageCode(context), Language.Type.USUAL);

        return getUsualLanguages().contains(language);
    }

    public Completable applyLanguageCompletable(Language language) {
        return LanguageApplier.apply(language);
    }

    private void selectDefaultLanguage(List languages) {
        for (Language language : (List<Language>) languages) {
            // Only the first DEFAULT language found is applied; with none, nothing is saved.
            if (language.getType() == Language.Type.DEFAULT) {
                applyDefaultLanguage(language);
                break;
            }
        }
    }

    public void refreshLanguages() {
        subscriptions.add(getLanguagesObservable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe((list) -> selectDefaultLanguage(list)));
    }

    public Context wrapContext(Context context) {
        return storage.wrapContext(context);
    }

    public void applyDefaultLanguage(Language language) {
        Completable saving = storage.save(language)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
        Logger2 logger = Logger2.getInstance();
        // Throws NullPointerException before the save is subscribed if no logger instance is
        // available.
        Objects.requireNonNull(logger);

        // Success needs no action; a failed save is only logged, not passed on.
        subscriptions.add(saving.subscribe(() -> noop(), (throwable) -> logger.logException((Throwable) throwable)));
    }
}
