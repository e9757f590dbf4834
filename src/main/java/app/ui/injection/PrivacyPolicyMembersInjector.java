/*
 * Contract for injecting dependencies into a given PrivacyPolicyActivity instance.
 */
package app.ui.injection;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public interface PrivacyPolicyMembersInjector {
  void inject(PrivacyPolicyActivity privacyPolicyActivity);
}
