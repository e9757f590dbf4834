/*
 * Assigns collaborators into FamilyPaymentsPresenter fields, and most method names do not match
 * the field they set. bindAddressSource sets analytics, bindOrder sets client info, and
 * bindProfile sets auth. bindSettings sets the initial data loader, bindSummary sets logging, and
 * bindTariffs sets the order provider. Only bindPaymentSource matches, setting payments.
 */
package family.payments;

import analytics.AnalyticsManager;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import auth.AuthManager;
import app.logging.Logger2;
import startup.InitialDataLoader;
import clientinfo.ClientInfoManager;

public abstract class FamilyFragmentBinder {
   public static void bindAddressSource(FamilyPaymentsPresenter presenter, AnalyticsManager listener) {
      presenter.analyticsProvider = listener;
   }

   public static void bindOrder(FamilyPaymentsPresenter presenter, ClientInfoManager order) {
      presenter.clientInfoProvider = order;
   }

   public static void bindPaymentSource(FamilyPaymentsPresenter presenter, PaymentController manager) {
      presenter.paymentProvider = manager;
   }

   public static void bindProfile(FamilyPaymentsPresenter presenter, AuthManager manager) {
      presenter.authProvider = manager;
   }

   public static void bindSettings(FamilyPaymentsPresenter presenter, InitialDataLoader manager) {
      presenter.applicationProvider = manager;
   }

   public static void bindSummary(FamilyPaymentsPresenter presenter, Logger2 listener) {
      presenter.loggingProvider = listener;
   }

   public static void bindTariffs(FamilyPaymentsPresenter presenter, OrderProvider manager) {
      presenter.orderProvider = manager;
   }
}
