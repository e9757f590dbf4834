/*
 * Contract with one method that takes a FundsFillingActivity to inject.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public interface FundsFillingActivityInjector {
    void inject(FundsFillingActivity view);
}
