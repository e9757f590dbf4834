package prefs;

/**
 * The signed-in user's preferences, once the app has started (its preferences are ready).
 */
public final class Preferences {

    private static final Preferences CURRENT = new Preferences();

    private Preferences() {
    }

    public static Preferences getCurrent() {
        return CURRENT;
    }
}
