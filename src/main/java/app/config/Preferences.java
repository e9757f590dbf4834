package app.config;

/**
 * Values the app keeps for the whole run. defaultCode is the promo code the app was installed
 * or opened with, set through PromoPreferences.setDefaultCode.
 */
public final class Preferences {

    public static String defaultCode = "";

    private Preferences() {
    }
}
