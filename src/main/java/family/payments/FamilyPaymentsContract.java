/*
 * Declares the family payments presenter: attaching and setting up a FamilyView, reloading cards
 * and payment data, back and stop handling. A Listener hears of a chosen card, an authorization
 * path or a payment error.
 */
package family.payments;

import analytics.AnalyticsManager;
import app.orders2.PaymentController;
import app.logging.Logger2;

import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

public interface FamilyPaymentsContract {
   AnalyticsManager analytics();

   void attachView(FamilyView view);

   Logger2 logger();

   /**
    * Returns true when the press was consumed (the screen goes back to its main layout).
    */
   boolean onBackPressed();

   void onStop();

   PaymentController payments();

   void reloadCards();

   void reloadPaymentData();

   void setListener(FamilyPaymentsContract.Listener listener);

   void setupView();

   void updateAddCardButton();

   public interface Listener {
      void onCardChosen(CommonCard commonCard);

      void onAuthorizationReceived(String authorizationPath);

      void onPaymentError(String msg);
   }
}
