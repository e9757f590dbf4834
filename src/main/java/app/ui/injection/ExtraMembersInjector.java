/*
 * Contract for handing a PushApiClient to an implementer for injection.
 */
package app.ui.injection;

import push.PushApiClient;

public interface ExtraMembersInjector {
  void injectExtra(PushApiClient client);
}
