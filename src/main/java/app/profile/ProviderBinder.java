/*
 * Injects collaborators into a ProfilePresenter by assigning its package-visible fields from
 * static methods, one collaborator per method. They cover saved addresses, analytics, promotion,
 * payment, push, auth, initial data loading, logging, a VtmSelector and client info. Field names
 * do not always follow the type: the InitialDataLoader goes to applicationProvider and the
 * VtmSelector to garlaVexProvider.
 */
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
 * earlier value.
 */
public abstract class ProviderBinder {
   public static void bindSavedAddressesProvider(ProfilePresenter screen, SavedAddressesProvider savedAddressesProvider) {
      screen.savedAddressesProvider = savedAddressesProvider;
   }

   public static void bindAnalyticsProvider(ProfilePresenter screen, AnalyticsManager analyticsProvider) {
      screen.analyticsProvider = analyticsProvider;
   }

   public static void bindPromotionProvider(ProfilePresenter screen, PromotionFacade promotionProvider) {
      screen.promotionProvider = promotionProvider;
   }

   public static void bindPaymentProvider(ProfilePresenter screen, PaymentController paymentProvider) {
      screen.paymentProvider = paymentProvider;
   }

   public static void bindPushProvider(ProfilePresenter screen, PushProvider pushProvider) {
      screen.pushProvider = pushProvider;
   }

   public static void bindAuthProvider(ProfilePresenter screen, AuthManager authProvider) {
      screen.authProvider = authProvider;
   }

   /**
    * The loader is stored in the field named applicationProvider.
    */
   public static void bindApplicationProvider(ProfilePresenter screen, InitialDataLoader applicationProvider) {
      screen.applicationProvider = applicationProvider;
   }

   public static void bindLoggingProvider(ProfilePresenter screen, Logger2 loggingProvider) {
      screen.loggingProvider = loggingProvider;
   }

   /**
    * Stores the VtmSelector in garlaVexProvider.
    */
   public static void bindGarlaVexProvider(ProfilePresenter screen, VtmSelector garlaVexProvider) {
      screen.garlaVexProvider = garlaVexProvider;
   }

   public static void bindClientProvider(ProfilePresenter screen,ClientInfoManager clientProvider){
      screen.clientProvider = clientProvider;
   }
}
