/*
 * Holds a Gson-mapped name and client agreement offer text, plus per-language variants of each,
 * and returns the variant for the user's language or falls back to the default text. The language
 * comes from the LanguageManager's explicit selection, or from its current locale when that
 * selection is empty or "system".
 */
package ru.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

import app.language2.LanguageManager;

@Keep
public class Translatable {
    @SerializedName("name")
    protected String name = "";
    @SerializedName("client_agreement_offer_text")
    protected String offerText = "";

    @SerializedName("translations")
    protected List<Translation> translations;
    @SerializedName("client_agreement_offer_text_translations")
    protected List<Translation> offerTranslations;

    /**
     * An explicit selection wins unless it is "system". Otherwise the current locale's language is
     * used. An empty result means no language is known, and callers then skip the translation
     * lookup entirely.
     */
    protected static String getSelectedLanguageCode() {
        String languageCode = LanguageManager.getInstance().getSelectedLanguageCode();
        if (languageCode != null && !languageCode.isEmpty() && !languageCode.equals("system")) return languageCode;

        Locale locale = LanguageManager.getInstance().getCurrentLocale();
        if (locale != null) {
            String localeLanguageCode = locale.getLanguage();
            if (!localeLanguageCode.isEmpty()) return localeLanguageCode;
        }

        return "";
    }

    /**
     * Returns the first translation whose code matches exactly and whose name is non-empty. A
     * matching entry with an empty name is skipped, so a later entry for the same language can
     * still win. Otherwise returns the default name, which is "" unless the JSON sets it.
     */
    public String getName() {
        if (translations != null) {
            String languageCode = getSelectedLanguageCode();
            if (!languageCode.isEmpty()) {
                for (Translation translation : translations) {
                    if (translation.languageCode.equals(languageCode)) {
                        String name = translation.name;
                        if (name != null && !name.isEmpty()) return name;
                    }
                }
            }
        }

        return this.name;
    }

    /**
     * Same lookup as getName but over offerTranslations, where each entry's name field carries the
     * offer text.
     */
    public String getOfferText() {
        if (offerTranslations != null) {
            String languageCode = getSelectedLanguageCode();
            if (!languageCode.isEmpty()) {
                for (Translation translation : offerTranslations) {
                    if (translation.languageCode.equals(languageCode)) {
                        String name = translation.name;
                        if (name != null && !name.isEmpty()) return name;
                    }
                }
            }
        }

        return this.offerText;
    }
}
