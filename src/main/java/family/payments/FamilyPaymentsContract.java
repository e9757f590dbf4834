package family.payments;

import analytics.AnalyticsManager;
import app.base.LoadingView;
import app.orders2.PaymentController;
import app.logging.Logger2;

import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

/**
 * Presenter side of the family screen, held in FamilyActivity's presenter field.
 */
public interface FamilyPaymentsContract extends LoadingView {
   AnalyticsManager getCardSource();

   PaymentController getSettings();

   Logger2 getSummary();

   boolean isPaymentEnabled();

   void refreshCards();

   void reset();

   /**
    * Registers the Listener that receives the chosen CommonCard or a payment error message.
    */
   void setCallback(FamilyPaymentsContract.Listener listener);

   void showCards();

   public interface Listener {
      void onCardSelected(CommonCard commonCard);

      void onPaymentError(String msg);
   }
}
