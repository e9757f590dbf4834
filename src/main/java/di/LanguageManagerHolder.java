package di;

import app.language2.LanguageManager;

/**
 * Hands the app's LanguageManager to the component.
 */
public class LanguageManagerHolder {

    public LanguageManager provideLanguageManager() {
        return LanguageManager.getInstance();
    }
}
