/*
 * Contract with one method that takes a GuidesActivity to inject.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

public interface GuidesActivityInjector {
    void inject(GuidesActivity view);
}
