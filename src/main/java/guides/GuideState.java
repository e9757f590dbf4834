package guides;

import app.prefs.AppPrefs;

/**
 * Whether the start guide is due: the app runs for the first time and has guide pages to show.
 */
public class GuideState {
    private static final String FIRST_RUN_KEY = "FirstRunExists";
    private static GuideState instance;

    public static synchronized GuideState getInstance() {
        if (instance == null) {
            instance = new GuideState();
        }
        return instance;
    }

    /**
     * True on the first run only: the first answer also records that the app has run.
     */
    public boolean isFirstRun() {
        boolean firstRun = !AppPrefs.getBooleanOrDefault(FIRST_RUN_KEY, false);
        if (firstRun) {
            AppPrefs.putBoolean(FIRST_RUN_KEY, true);
        }
        return firstRun;
    }

    public boolean isGuidesEnabled() {
        return GuidesProvider.getInstance().hasGuides();
    }
}
