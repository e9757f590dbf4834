package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.prefs.AppPrefs;
import io.reactivex.Completable;
import ru.zenrenix.taxophone.provider.locale_provider.models.Language;

/**
 * The language the user chose (by code, in the preferences) and the languages there are to
 * choose from: the device's (DEFAULT) and the ones the app offers besides it.
 */
public class LanguageStorage {

    /** Device languages the app cannot show; none so far. */
    public static final Set<String> UNSUPPORTED_CODES = Collections.emptySet();

    private static final String SELECTED_CODE = "SelectedLanguageCode";

    /** Saves the choice at once; the Completable is already complete. */
    public Completable save(Language language) {
        AppPrefs.putString(SELECTED_CODE, language.getType() == Language.Type.DEFAULT ? "system" : language.getCode());
        return Completable.complete();
    }

    /** The chosen code, or "" to follow the device. */
    public String getSavedCode(Context context) {
        String code = AppPrefs.getString(SELECTED_CODE);
        return code == null || code.equals("system") ? "" : code;
    }

    public boolean isSaved(Language language) {
        String saved = AppPrefs.getString(SELECTED_CODE);
        return language.getType() == Language.Type.DEFAULT ? TextUtils.isEmpty(saved) || "system".equals(saved)
                : language.getCode().equals(saved);
    }

    public List<Language> getLanguages() {
        List<Language> languages = new ArrayList<>();
        languages.add(new Language(DeviceLanguage.getCode(), Language.Type.DEFAULT));
        String codes = LanguageConfig.getAppLanguageCodes();
        if (!TextUtils.isEmpty(codes)) {
            for (String code : codes.split(",")) {
                if (!code.trim().isEmpty() && !code.trim().toLowerCase().equals(DeviceLanguage.getCode())) {
                    languages.add(new Language(code.trim().toLowerCase(), Language.Type.USUAL));
                }
            }
        }
        return languages;
    }

    public boolean isAvailable(String code) {
        for (Language language : getLanguages()) {
            if (language.getCode().equals(code)) return true;
        }
        return false;
    }

    /** The context with the chosen language, or as it is when the device's is followed. */
    public Context wrapContext(Context context) {
        String code = getSavedCode(context);
        if (TextUtils.isEmpty(code)) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(code));
        return context.createConfigurationContext(configuration);
    }
}
