/*
 * Single-method contract for filling a TariffsActivity, built by TariffsActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public interface TariffsActivityInjector {
    void inject(TariffsActivity view);
}
