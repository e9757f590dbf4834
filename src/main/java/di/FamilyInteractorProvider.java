package di;

import app.di.MessageModule;
import family.payments.FamilyView;
import family.payments.FamilyView2;

/**
 * Makes the family screen's view for the activity the module holds.
 */
public final class FamilyInteractorProvider {
    private FamilyInteractorProvider() {
    }

    public static FamilyView provide(MessageModule module) {
        return new FamilyView2(module.getContext());
    }
}
