package app.profile;

import analytics.AnalyticsManager;
import app.orders2.PaymentController;
import app.promotion.PromotionFacade;
import auth.AuthManager;
import app.logging.Logger2;
import startup.InitialDataLoader;
import push.PushProvider;
import tellato.VtmSelector;
import clientinfo.ClientInfoManager;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

/**
 * Each method writes one ProfilePresenter field with no null check, and a later call replaces the
 * earlier value. Go by the field, not the name: bindAddressSource sets analyticsProvider,
 * bindLocation promotionProvider, bindPrice pushProvider, bindSettings applicationProvider,
 * bindSummary loggingProvider, bindTariffs garlaVexProvider.
 */
public abstract class ProviderBinder {
   public static void bindAddressProvider(ProfilePresenter screen, SavedAddressesProvider localSettings) {
      screen.savedAddressesProvider = localSettings;
   }

   public static void bindAddressSource(ProfilePresenter screen, AnalyticsManager localSettings) {
      screen.analyticsProvider = localSettings;
   }

   public static void bindLocation(ProfilePresenter screen, PromotionFacade localSettings) {
      screen.promotionProvider = localSettings;
   }

   public static void bindPaymentSource(ProfilePresenter screen, PaymentController localSettings) {
      screen.paymentProvider = localSettings;
   }

   public static void bindPrice(ProfilePresenter screen, PushProvider localSettings) {
      screen.pushProvider = localSettings;
   }

   public static void bindProfile(ProfilePresenter screen, AuthManager localSettings) {
      screen.authProvider = localSettings;
   }

   public static void bindSettings(ProfilePresenter screen, InitialDataLoader localSettings) {
      screen.applicationProvider = localSettings;
   }

   public static void bindSummary(ProfilePresenter screen, Logger2 localSettings) {
      screen.loggingProvider = localSettings;
   }

   public static void bindTariffs(ProfilePresenter screen, VtmSelector localSettings) {
      screen.garlaVexProvider = localSettings;
   }

   public static void bindOrder(ProfilePresenter screen,ClientInfoManager localSettings){
      screen.clientProvider = localSettings;
   }
}
