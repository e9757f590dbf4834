/*
 * Assigns a FamilyActivity's presenter and view fields; setPaymentView sets the presenter, not the
 * view.
 */
package family.payments;

import ru.zenrenix.taxophone.ui.family.FamilyActivity;

public abstract class FamilyActivityBinder {
   public static void setPaymentView(FamilyActivity screen, FamilyPaymentsContract contract) {
      screen.presenter = contract;
   }

   public static void setScreenView(FamilyActivity screen, FamilyView view) {
      screen.view = view;
   }
}
