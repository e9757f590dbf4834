package requirements;

import app.injectors.RequirementsAttrsView;
import app.language2.LanguageManager;

/**
 * Sets the services of the bundle options view, as the app component hands them over.
 */
public final class RequirementsAttrsViewInjector {

    private RequirementsAttrsViewInjector() {
    }

    public static void setRequirementsRepository(RequirementsAttrsView instance, RequirementsRepository value) {
        instance.requirementsProvider = value;
    }

    public static void setLanguageManager(RequirementsAttrsView instance, LanguageManager value) {
        instance.localeProvider = value;
    }
}
