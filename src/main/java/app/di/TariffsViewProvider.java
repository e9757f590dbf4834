/*
 * Makes the tariffs screen's view, a TariffsView, from the context that SupportModule holds.
 */
package app.di;

import tariffs.TariffsView;
import tariffs.TariffsViewContract;

public abstract class TariffsViewProvider {

    public static TariffsViewContract provideView(SupportModule module) {
        return new TariffsView(module.getContext());
    }
}
