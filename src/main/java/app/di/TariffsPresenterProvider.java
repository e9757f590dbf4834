/*
 * Makes the tariffs screen's presenter, a BradaDexPresenter, from the context that SupportModule
 * holds.
 */
package app.di;

import tariffs.BradaDexContract;
import tariffs.BradaDexPresenter;

public abstract class TariffsPresenterProvider {

    public static BradaDexContract providePresenter(SupportModule module) {
        return new BradaDexPresenter(module.getContext());
    }
}
