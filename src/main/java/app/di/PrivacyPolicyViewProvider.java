package app.di;

import app.mainmenu.PrivacyPolicyView;
import app.mainmenu.PrivacyPolicyView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class PrivacyPolicyViewProvider {
    private PrivacyPolicyViewProvider() {
    }

    public static PrivacyPolicyView provideView(ChatStateModule module) {
        return new PrivacyPolicyView2(module.getContext());
    }
}
