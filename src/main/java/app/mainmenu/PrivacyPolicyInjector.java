/*
 * Static setters that place a presenter and a view onto a PrivacyPolicyActivity's fields,
 * overwriting what each held.
 */
package app.mainmenu;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public abstract class PrivacyPolicyInjector {

    public static void injectPresenter(PrivacyPolicyActivity activity, MainMenuView presenter) {
        activity.presenter = presenter;
    }

    public static void injectView(PrivacyPolicyActivity activity, PrivacyPolicyView view) {
        activity.view = view;
    }

}
