/*
 * Single-method contract for filling an AgreementActivity, built by AgreementActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

public interface AgreementActivityInjector {
    void inject(AgreementActivity view);
}
