package app.locale;

import java.util.Locale;

/**
 * The device's own language.
 */
public final class DeviceLanguage {

    private DeviceLanguage() {
    }

    /** e.g. "ru". */
    public static String getCode() {
        return Locale.getDefault().getLanguage();
    }
}
