/*
 * Contract with one method that takes a FamilyActivity to inject.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public interface FamilyActivityInjector {
    void inject(FamilyActivity view);
}
