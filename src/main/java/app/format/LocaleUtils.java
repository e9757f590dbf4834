package app.format;

import android.text.TextUtils;
import android.view.View;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * What the current locale means for text direction, digits and number input.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    private static Locale locale() {
        return Locale.getDefault();
    }

    private static String language() {
        return locale().getLanguage();
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(locale()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRightToLeft() {
        return isRtl();
    }

    public static boolean isLtr() {
        return !isRtl();
    }

    public static boolean isLeftToRight() {
        return !isRtl();
    }

    /** Whether the locale writes its numbers with digits other than 0-9 (Arabic, Persian ...). */
    public static boolean usesArabicDigits() {
        return DecimalFormatSymbols.getInstance(locale()).getZeroDigit() != '0';
    }

    public static boolean usesLatinDigits() {
        return !usesArabicDigits();
    }

    public static boolean isLatinLocale() {
        return usesLatinDigits();
    }

    public static boolean isNumericLocale() {
        return usesLatinDigits();
    }

    /** Input typed in this locale has to be converted before it is parsed. */
    public static boolean isLocalizedInput() {
        return usesArabicDigits() || usesCommaDecimal();
    }

    public static boolean usesCustomFormat() {
        return isLocalizedInput();
    }

    public static boolean shouldReformatInput() {
        return isLocalizedInput();
    }

    public static boolean isTextReformattingEnabled() {
        return isLocalizedInput();
    }

    public static boolean isFormattingEnabled() {
        return usesGroupingSeparator();
    }

    public static boolean isAmountFormattingEnabled() {
        return usesGroupingSeparator();
    }

    public static boolean usesCommaDecimal() {
        return DecimalFormatSymbols.getInstance(locale()).getDecimalSeparator() == ',';
    }

    public static boolean isDecimalPointLocale() {
        return DecimalFormatSymbols.getInstance(locale()).getDecimalSeparator() == '.';
    }

    public static boolean usesGroupingSeparator() {
        return DecimalFormatSymbols.getInstance(locale()).getGroupingSeparator() != 0;
    }

    /** Dates are written as dd.MM.yyyy in the locales of the former USSR. */
    public static boolean usesDotDateFormat() {
        String lang = language();
        return "ru".equals(lang) || "uk".equals(lang) || "be".equals(lang) || "kk".equals(lang)
                || "uz".equals(lang) || "ky".equals(lang) || "tg".equals(lang) || "hy".equals(lang)
                || "az".equals(lang) || "ka".equals(lang) || "ro".equals(lang) || "de".equals(lang);
    }

    public static boolean isRussianLocale() {
        return "ru".equals(language());
    }

    /** Ids are shown as plain numbers where the locale writes 0-9. */
    public static boolean shouldShowPlainId() {
        return usesLatinDigits();
    }
}
