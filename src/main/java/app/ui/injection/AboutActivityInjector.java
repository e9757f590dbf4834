/*
 * Single-method contract for filling an AboutActivity, built by AboutActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

public interface AboutActivityInjector {
    void inject(AboutActivity view);
}
