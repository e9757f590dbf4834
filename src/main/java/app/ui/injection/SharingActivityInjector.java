/*
 * Single-method contract for filling a SharingActivity, built by SharingActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingActivityInjector {
    void inject(SharingActivity view);
}
