package app.di;

import app.mainmenu2.ActionButtonView;
import app.mainmenu2.AddCardView;

/**
 * Makes the add-card view for the module's activity.
 */
public final class AddCardViewProvider {

    private AddCardViewProvider() {
    }

    public static ActionButtonView provideView(CallModule module) {
        return new AddCardView(module.getActivity());
    }
}
