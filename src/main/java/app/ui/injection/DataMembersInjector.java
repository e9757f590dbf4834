/*
 * Contract for handing a DataScreen to an implementer for injection.
 */
package app.ui.injection;

import data.DataScreen;

public interface DataMembersInjector {
  void injectData(DataScreen dataScreen);
}
