/*
 * Single-method contract for filling a UserInfoActivity, built by UserInfoActivityFactory.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public interface UserInfoActivityInjector {
    void inject(UserInfoActivity view);
}
