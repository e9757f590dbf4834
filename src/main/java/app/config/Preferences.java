package app.config;

/**
 * Values the app keeps for the whole run. defaultCode is the client's own code from the server's
 * client info (ref_code_for_sharing), set through PromoPreferences.setDefaultCode.
 */
public final class Preferences {

    public static String defaultCode = "";

    private Preferences() {
    }
}
