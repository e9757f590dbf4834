/*
 * Builds the app's object graph and fills the fields of screens, presenters, adapters and API
 * clients from it. Callers go through builder(), then set... calls, then build(); build()
 * constructs AppComponentImpl, whose constructor runs initialize() before the ViewsInjector is
 * returned. Each public inject method hands off to a private helper. The helper reads values from
 * shared providers and passes them to a per-target injector class's static setters. Within one
 * component, a value cached by a provider goes to every target that takes it; a second build()
 * starts with fresh caches.
 */
package app.ui.injection;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.about.AboutPresenter;
import app.about.AboutPresenter2;
import about.AboutDialogInjector;
import account.delete.AccountDeletePresenter2;
import accountdelete.AccountDeletePresenter2Injector;
import app.balance.AccountHistoryPresenter;
import app.balance.ScreenFieldInjector;
import app.mainmenu2.AddCardPresenter;
import addcard.AddCardPresenterInjector;
import agreement.AgreementPresenter2;
import agreement.AgreementPresenter2Injector;
import analytics.AnalyticsManager;
import logging.AppLogger;
import auth.AuthManager;
import balancedetail.BalanceDetailAdapterInjector;
import app.renvilor.RenviLorDetailPresenter;
import app.renvilor.DetailInjector;
import feedback.ChatLinksPresenter;
import chatlinks.ChatLinksPresenterInjector;
import clientinfo.ClientInfoManager;

import context.ContextFactory;
import app.context.ContextHolder;
import app.injectors.BundleInfoView;
import app.injectors.ContextFieldInjector;
import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;
import orders.CurrentOrdersPresenterInjector;
import routes.RouteManager;
import orders.OrdersPresenter;
import di.AnalyticsManagerFactory;
import di.AnalyticsManagerHolder;
import di.AppLoggerFactory;
import di.AppLoggerHolder;
import di.AuthManagerFactory;
import di.AuthManagerHolder;
import di.ClientInfoManagerFactory;
import di.ClientInfoManagerHolder;
import di.ConnectionStateFactory;
import di.ConnectionStateHolder;
import di.CrewTypesCacheFactory;
import di.CrewTypesCacheHolder;
import di.CrewsManagerFactory;
import di.CrewsManagerHolder;
import app.di.AllaLinApiHolder;
import app.di.AllaLinApiServiceFactory;
import di.DriverListProviderFactory;
import di.DriverListProviderHolder;
import di.FavoriteAddressDelegateFactory;
import di.FavoriteAddressDelegateHolder;
import di.HistoryNavigatorFactory;
import di.HistoryNavigatorHolder;
import di.InitialDataLoaderFactory;
import di.InitialDataLoaderHolder;
import di.LanguageManagerFactory;
import di.LanguageManagerHolder;
import di.LoggerFactory;
import di.LoggerHolder;
import di.NewsManagerFactory;
import di.NewsManagerHolder;
import di.NewsRepositoryFactory;
import di.NewsRepositoryHolder;
import di.OrderProviderFactory;
import di.OrderProviderHolder;
import di.PaymentControllerFactory;
import di.PaymentControllerHolder;
import app.di.PaymentGateApiHolder;
import app.di.PaymentGateServiceFactory;
import di.PhotoSelectorFactory;
import di.PhotoSelectorHolder;
import di.ProfileStoreFactory;
import app.di.ProfileStoreHolder;
import di.PromotionFacadeFactory;
import di.PromotionFacadeHolder;
import app.di.PushApiHolder;
import app.di.PushApiServiceFactory;
import di.PushProviderFactory;
import di.PushProviderHolder;
import di.RequirementsRepositoryFactory;
import di.RequirementsRepositoryHolder;
import di.ResourceProviderFactory;
import di.ResourceProviderHolder;
import app.di.SavedAddressesHolder;
import app.di.SavedAddressesProviderFactory;
import app.di.TMGeoserviceApiHolder;
import app.di.TMGeoserviceApiServiceFactory;
import di.BradaDexProviderFactory;
import di.BradaDexProviderHolder;
import app.di.TaxophoneApiHolder;
import app.di.TaxophoneApiHolderB;
import di.TaxophoneApiServiceBFactory;
import di.TaxophoneApiServiceFactory;
import di.VtmSelectorFactory;
import di.VtmSelectorHolder;
import app.di.YandexApiHolder;
import app.di.YandexApiServiceFactory;
import geo.allalin.AllaLinGeocoder;
import geo.allalin.AllaLinGeocoderInjector;

import familypayments.FamilyPaymentsInjector;
import family.payments.FamilyPaymentsPresenter;
import favorite.address.FavoriteAddressPresenter;
import favorite.address.FavoriteFieldWriter;
import settings.AppSettings;
import app.funds.filling.PaymentPresenter;
import app.funds.filling.PaymentScreenInjector;
import app.guides.GuidesPresenter;
import guides.GuidesPresenterInjector;
import historyadapters.OrdersHistoryAdapterUtils;
import ordertime.TimeProvider;
import imageviewer.ImageViewerPresenter;
import imageviewer.ImageViewerPresenterInjector;
import app.language2.LanguageManager;
import app.language.LanguagePresenter;
import app.language.MainMenuInjector;
import app.logging.Logger2;
import app.auth.AuthComponentInjector;
import app.auth.AuthPresenter2;
import app.news.NewsActionsAdapter;
import app.news.NewsFragmentBinder;
import app.news.NewsPresenter2;
import app.news.NewsPresenterBinder;
import news.NewsManager;
import city.CityResolver;
import app.order.OrderProvider;
import app.transport.special.JaldaToService;
import ordershistory.OrdersHistoryPresenter;
import ordershistory.OrdersScreenInjector;
import api.CardApiClient;
import paymentgate.CardApiClientInjector;
import app.orders2.PaymentController;
import photos.PhotoSelector;
import app.mainmenu.MapViewInjector;
import app.mainmenu.PrivacyPolicyPresenter;
import app.profile.ProfilePresenter;
import profile.ProfilePresenterInjector;
import guides.GuidesProvider;
import app.promotion.PromotionFacade;
import push.PushProvider;
import app.referral.ReferralSharePresenter;
import app.referral.SharingPresenterInjector;
import app.injectors.RequirementsAttrsView;
import requirements.RequirementsAttrsViewInjector;
import app.injectors.TaxiServiceInjector;
import requirements.RequirementsRepository;

import app.menu.SettingsPresenter;
import settings.SettingsPresenterInjector;
import startup.InitialDataLoader;
import bradadex.cache.BradaDexProvider;
import company.TaxiCompanyProvider;
import tariffs.BradaDexPresenter;
import tariffs.BradaDexPresenterInjector;
import api.ApiClient;
import taxophoneapi.ApiClientInjector;
import tellato.VtmSelector;
import app.geocode.YandexGeocoder;
import app.geocode.YandexGeocoderInjector;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import ru.zenrenix.taxophone.api.push.PushApiService;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;
import ru.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryMapper;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.view.adapters.AdapterHelper;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapterUtils;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;

/**
 * Abstract and holding only static members, so it is never used as an object; everything is
 * reached through builder() and the ViewsInjector that build() returns.
 */
public abstract class DaggerAppComponent {
    /**
     * Returns a new, empty Builder on each call, so two setups never share holder fields; the
     * private Builder constructor makes this the only way to get one.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gathers one holder per dependency. Setters may run in any order and more than once, and the
     * last non-null value wins. build() then demands every holder, so a builder set up only
     * partway cannot yield a component.
     */
    public static final class Builder {
        /**
         * All holder fields start null and have no defaults. Each setter refuses null and build()
         * checks every one, so a field is either unset or holds a non-null holder.
         */
        private PaymentGateApiHolder paymentGateApiHolder;

        private PushApiHolder pushApiHolder;

        private YandexApiHolder yandexApiHolder;

        private AllaLinApiHolder allaLinApiHolder;

        private ResourceProviderHolder resourceProviderHolder;

        private HistoryNavigatorHolder historyNavigatorHolder;

        private AppLoggerHolder appLoggerHolder;

        private CrewsManagerHolder crewsManagerHolder;

        private ContextHolder contextHolder;

        private VtmSelectorHolder vtmSelectorHolder;

        private BradaDexProviderHolder bradaDexProviderHolder;

        private LanguageManagerHolder languageManagerHolder;

        private LoggerHolder loggerHolder;

        private AuthManagerHolder authManagerHolder;

        private ClientInfoManagerHolder clientInfoManagerHolder;

        private PushProviderHolder pushProviderHolder;

        private ProfileStoreHolder profileStoreHolder;

        private AnalyticsManagerHolder analyticsManagerHolder;

        private NewsManagerHolder newsManagerHolder;

        private NewsRepositoryHolder newsRepositoryHolder;

        private PromotionFacadeHolder promotionFacadeHolder;

        private InitialDataLoaderHolder initialDataLoaderHolder;

        private PaymentControllerHolder paymentControllerHolder;

        private OrderProviderHolder orderProviderHolder;

        private TaxophoneApiHolderB taxophoneApiHolderB;

        private TaxophoneApiHolder taxophoneApiHolder;

        private PhotoSelectorHolder photoSelectorHolder;

        private DriverListProviderHolder driverListProviderHolder;

        private CrewTypesCacheHolder crewTypesCacheHolder;

        private RequirementsRepositoryHolder requirementsRepositoryHolder;

        private ConnectionStateHolder connectionStateHolder;

        private SavedAddressesHolder savedAddressesHolder;

        private FavoriteAddressDelegateHolder favoriteAddressDelegateHolder;

        private TMGeoserviceApiHolder tmGeoserviceApiHolder;

        /**
         * Private so that instances come only from DaggerAppComponent.builder().
         */
        private Builder() {
        }

        /**
         * Given null, checkNotNull throws NullPointerException right here, before the assignment,
         * so the earlier value stays; otherwise returns this for chaining. The holder ends up
         * behind savedAddressesProviderProvider, read by AccountDeletePresenter2,
         * FavoriteAddressPresenter, OrdersHistoryPresenter and ProfilePresenter.
         */
        public Builder setSavedAddressesHolder(SavedAddressesHolder savedAddressesHolder) {
            this.savedAddressesHolder = Preconditions.checkNotNull(savedAddressesHolder);
            return this;
        }

        /**
         * Ends up behind driverListProviderProvider, whose value is a JaldaToService.
         * RenviLorDetailPresenter, OrdersPresenter, FavoriteAddressPresenter,
         * OrdersHistoryPresenter and the injectEmergencyRequired path of RequirementsAttrsView all
         * get that one cached object.
         */
        public Builder setDriverListProviderHolder(DriverListProviderHolder driverListProviderHolder) {
            this.driverListProviderHolder = Preconditions.checkNotNull(driverListProviderHolder);
            return this;
        }

        /**
         * Required by build() like every other holder; leaving it unset stops build() with
         * IllegalStateException naming TMGeoserviceApiHolder.
         */
        public Builder setTMGeoserviceApiHolder(TMGeoserviceApiHolder tmGeoserviceApiHolder) {
            this.tmGeoserviceApiHolder = Preconditions.checkNotNull(tmGeoserviceApiHolder);
            return this;
        }

        /**
         * Its BradaDexProvider reaches AboutPresenter2, AuthPresenter2, ChatLinksPresenter and
         * BradaDexPresenter. SettingsPresenter's setBradaDexProvider takes the
         * TaxiCompanyProvider, not this holder's value.
         */
        public Builder setBradaDexProviderHolder(BradaDexProviderHolder bradaDexProviderHolder) {
            this.bradaDexProviderHolder = Preconditions.checkNotNull(bradaDexProviderHolder);
            return this;
        }

        /**
         * Feeds taxophoneApiServiceProvider, which ApiClient receives through injectApiService.
         * Swapping this holder with the B holder swaps which service each ApiClient setter
         * receives.
         */
        public Builder setTaxophoneApiHolder(TaxophoneApiHolder taxophoneApiHolder) {
            this.taxophoneApiHolder = Preconditions.checkNotNull(taxophoneApiHolder);
            return this;
        }

        /**
         * Feeds taxophoneApiServiceBProvider, which ApiClient receives through injectTaxophoneApi.
         * Both holders yield TaxophoneApiService values, so the types alone do not tell the two
         * services apart.
         */
        public Builder setTaxophoneApiHolderB(TaxophoneApiHolderB taxophoneApiHolderB) {
            this.taxophoneApiHolderB = Preconditions.checkNotNull(taxophoneApiHolderB);
            return this;
        }

        /**
         * Its RequirementsRepository goes to OrdersPresenter through setRouter and to
         * RequirementsAttrsView through injectRequirementsAttrsView. The connection state holder
         * yields a second RequirementsRepository, used on the other RequirementsAttrsView path.
         */
        public Builder setRequirementsRepositoryHolder(RequirementsRepositoryHolder requirementsRepositoryHolder) {
            this.requirementsRepositoryHolder = Preconditions.checkNotNull(requirementsRepositoryHolder);
            return this;
        }

        /**
         * Its VtmSelector goes by that setter name to AboutPresenter2, ChatLinksPresenter,
         * SettingsPresenter, BradaDexPresenter and ProfilePresenter. AuthPresenter2 and
         * NewsPresenter2 take it through their setGarlaVexProvider setters.
         */
        public Builder setVtmSelectorHolder(VtmSelectorHolder vtmSelectorHolder) {
            this.vtmSelectorHolder = Preconditions.checkNotNull(vtmSelectorHolder);
            return this;
        }

        /**
         * Only YandexGeocoder reads the YandexApiService made from this holder.
         */
        public Builder setYandexApiHolder(YandexApiHolder yandexApiHolder) {
            this.yandexApiHolder = Preconditions.checkNotNull(yandexApiHolder);
            return this;
        }

        /**
         * The AnalyticsManager from this holder goes to nearly every presenter. Some setter names
         * differ from the type, such as setProvider on OrdersPresenter, setOrdersData on
         * OrdersHistoryPresenter and setFavoriteSource on FavoriteAddressPresenter, so a search by
         * type finds more uses than a search by name.
         */
        public Builder setAnalyticsManagerHolder(AnalyticsManagerHolder analyticsManagerHolder) {
            this.analyticsManagerHolder = Preconditions.checkNotNull(analyticsManagerHolder);
            return this;
        }

        /**
         * Checked first in build(). Its Context reaches only adapters: BalanceDetailAdapter, both
         * FinishOrderChoiceAdapter classes and RequirementsAdapter2.
         */
        public Builder setContextHolder(ContextHolder contextHolder) {
            this.contextHolder = Preconditions.checkNotNull(contextHolder);
            return this;
        }

        /**
         * The InitialDataLoader reaches AccountDeletePresenter2, FamilyPaymentsPresenter and
         * ProfilePresenter. AuthPresenter2 gets it via setApplicationProvider and OrdersPresenter
         * via setSettings.
         */
        public Builder setInitialDataLoaderHolder(InitialDataLoaderHolder initialDataLoaderHolder) {
            this.initialDataLoaderHolder = Preconditions.checkNotNull(initialDataLoaderHolder);
            return this;
        }

        /**
         * Its AuthManager is one cached object shared by AccountDeletePresenter2, AuthPresenter2,
         * AccountHistoryPresenter, FamilyPaymentsPresenter, PrivacyPolicyPresenter,
         * SettingsPresenter and ProfilePresenter.
         */
        public Builder setAuthManagerHolder(AuthManagerHolder authManagerHolder) {
            this.authManagerHolder = Preconditions.checkNotNull(authManagerHolder);
            return this;
        }

        /**
         * Checks the holders one at a time in the listed order and throws IllegalStateException
         * for the first that is still null; later gaps are not reported. For example, with
         * everything set except LoggerHolder and CrewsManagerHolder, build() fails on
         * LoggerHolder, and the CrewsManagerHolder failure appears only after LoggerHolder is set.
         * Each call constructs a new AppComponentImpl, so calling build() twice gives two
         * components with separate provider caches.
         */
        public ViewsInjector build() {
            Preconditions.checkBuilderRequirement(contextHolder, ContextHolder.class);
            Preconditions.checkBuilderRequirement(vtmSelectorHolder, VtmSelectorHolder.class);
            Preconditions.checkBuilderRequirement(bradaDexProviderHolder, BradaDexProviderHolder.class);
            Preconditions.checkBuilderRequirement(languageManagerHolder, LanguageManagerHolder.class);
            Preconditions.checkBuilderRequirement(loggerHolder, LoggerHolder.class);
            Preconditions.checkBuilderRequirement(authManagerHolder, AuthManagerHolder.class);
            Preconditions.checkBuilderRequirement(clientInfoManagerHolder, ClientInfoManagerHolder.class);
            Preconditions.checkBuilderRequirement(pushProviderHolder, PushProviderHolder.class);
            Preconditions.checkBuilderRequirement(profileStoreHolder, ProfileStoreHolder.class);
            Preconditions.checkBuilderRequirement(analyticsManagerHolder, AnalyticsManagerHolder.class);
            Preconditions.checkBuilderRequirement(newsManagerHolder, NewsManagerHolder.class);
            Preconditions.checkBuilderRequirement(newsRepositoryHolder, NewsRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(promotionFacadeHolder, PromotionFacadeHolder.class);
            Preconditions.checkBuilderRequirement(initialDataLoaderHolder, InitialDataLoaderHolder.class);
            Preconditions.checkBuilderRequirement(paymentControllerHolder, PaymentControllerHolder.class);
            Preconditions.checkBuilderRequirement(orderProviderHolder, OrderProviderHolder.class);
            Preconditions.checkBuilderRequirement(taxophoneApiHolderB, TaxophoneApiHolderB.class);
            Preconditions.checkBuilderRequirement(taxophoneApiHolder, TaxophoneApiHolder.class);
            Preconditions.checkBuilderRequirement(photoSelectorHolder, PhotoSelectorHolder.class);
            Preconditions.checkBuilderRequirement(driverListProviderHolder, DriverListProviderHolder.class);
            Preconditions.checkBuilderRequirement(crewTypesCacheHolder, CrewTypesCacheHolder.class);
            Preconditions.checkBuilderRequirement(requirementsRepositoryHolder, RequirementsRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(connectionStateHolder, ConnectionStateHolder.class);
            Preconditions.checkBuilderRequirement(savedAddressesHolder, SavedAddressesHolder.class);
            Preconditions.checkBuilderRequirement(favoriteAddressDelegateHolder, FavoriteAddressDelegateHolder.class);
            Preconditions.checkBuilderRequirement(tmGeoserviceApiHolder, TMGeoserviceApiHolder.class);
            Preconditions.checkBuilderRequirement(paymentGateApiHolder, PaymentGateApiHolder.class);
            Preconditions.checkBuilderRequirement(pushApiHolder, PushApiHolder.class);
            Preconditions.checkBuilderRequirement(yandexApiHolder, YandexApiHolder.class);
            Preconditions.checkBuilderRequirement(allaLinApiHolder, AllaLinApiHolder.class);
            Preconditions.checkBuilderRequirement(resourceProviderHolder, ResourceProviderHolder.class);
            Preconditions.checkBuilderRequirement(historyNavigatorHolder, HistoryNavigatorHolder.class);
            Preconditions.checkBuilderRequirement(appLoggerHolder, AppLoggerHolder.class);
            Preconditions.checkBuilderRequirement(crewsManagerHolder, CrewsManagerHolder.class);
            // Arguments are positional, but every holder has a distinct type. A reordering here or
            // in the constructor fails to compile rather than silently mixing holders.
            return new AppComponentImpl(contextHolder, vtmSelectorHolder, bradaDexProviderHolder,
                    languageManagerHolder, loggerHolder, authManagerHolder, clientInfoManagerHolder, pushProviderHolder,
                    profileStoreHolder, analyticsManagerHolder, newsManagerHolder, newsRepositoryHolder,
                    promotionFacadeHolder, initialDataLoaderHolder, paymentControllerHolder, orderProviderHolder,
                    taxophoneApiHolderB, taxophoneApiHolder, photoSelectorHolder, driverListProviderHolder,
                    crewTypesCacheHolder, requirementsRepositoryHolder, connectionStateHolder, savedAddressesHolder,
                    favoriteAddressDelegateHolder, tmGeoserviceApiHolder, paymentGateApiHolder, pushApiHolder,
                    yandexApiHolder, allaLinApiHolder, resourceProviderHolder, historyNavigatorHolder,
                    appLoggerHolder, crewsManagerHolder);
        }

        /**
         * Its ClientInfoManager appears under several setter names: setLocationSource on
         * OrdersPresenter, setMapController on OrdersHistoryPresenter, setClientProvider on
         * AccountHistoryPresenter, setClientInfoProvider on AuthPresenter2 and
         * injectClientInfoProvider on PaymentPresenter.
         */
        public Builder setClientInfoManagerHolder(ClientInfoManagerHolder clientInfoManagerHolder) {
            this.clientInfoManagerHolder = Preconditions.checkNotNull(clientInfoManagerHolder);
            return this;
        }

        /**
         * Its AppLogger goes only to AboutPresenter2. Every other target that takes a logger gets
         * the Logger2 built from LoggerHolder.
         */
        public Builder setAppLoggerHolder(AppLoggerHolder appLoggerHolder) {
            this.appLoggerHolder = Preconditions.checkNotNull(appLoggerHolder);
            return this;
        }

        /**
         * The CrewTypesCache is read by OrdersPresenter through setCrewTypes and by
         * OrdersHistoryPresenter through setTimer.
         */
        public Builder setCrewTypesCacheHolder(CrewTypesCacheHolder crewTypesCacheHolder) {
            this.crewTypesCacheHolder = Preconditions.checkNotNull(crewTypesCacheHolder);
            return this;
        }

        /**
         * Yields a TimeProvider. RenviLorDetailPresenter takes it via setTimeProvider,
         * BundleInfoView via injectTimeProvider, OrdersPresenter via setOrdersRepository and
         * OrdersHistoryPresenter via setDialogManager.
         */
        public Builder setHistoryNavigatorHolder(HistoryNavigatorHolder historyNavigatorHolder) {
            this.historyNavigatorHolder = Preconditions.checkNotNull(historyNavigatorHolder);
            return this;
        }

        /**
         * Only AllaLinGeocoder receives the AllaLinApiService built from this holder.
         */
        public Builder setAllaLinApiHolder(AllaLinApiHolder allaLinApiHolder) {
            this.allaLinApiHolder = Preconditions.checkNotNull(allaLinApiHolder);
            return this;
        }

        /**
         * Yields an AppSettings object, read only by FavoriteAddressPresenter through
         * setFavoriteDelegate.
         */
        public Builder setFavoriteAddressDelegateHolder(FavoriteAddressDelegateHolder favoriteAddressDelegateHolder) {
            this.favoriteAddressDelegateHolder = Preconditions.checkNotNull(favoriteAddressDelegateHolder);
            return this;
        }

        /**
         * Yields a GuidesProvider. AboutPresenter2 and GuidesPresenter take it through
         * setProfileStore, and NewsPresenter2 through setGuidesProvider.
         */
        public Builder setProfileStoreHolder(ProfileStoreHolder profileStoreHolder) {
            this.profileStoreHolder = Preconditions.checkNotNull(profileStoreHolder);
            return this;
        }

        /**
         * Its LanguageManager goes as a locale provider to AuthPresenter2, LanguagePresenter,
         * NewsActionsAdapter and BundleInfoView. It goes by its own name to BalanceDetailAdapter,
         * SettingsPresenter, and RequirementsAttrsView on the injectRequirementsAttrsView path.
         */
        public Builder setLanguageManagerHolder(LanguageManagerHolder languageManagerHolder) {
            this.languageManagerHolder = Preconditions.checkNotNull(languageManagerHolder);
            return this;
        }

        /**
         * Yields a CityResolver, read only by NewsPresenter2 through setLocationProvider.
         */
        public Builder setNewsRepositoryHolder(NewsRepositoryHolder newsRepositoryHolder) {
            this.newsRepositoryHolder = Preconditions.checkNotNull(newsRepositoryHolder);
            return this;
        }

        /**
         * Its Logger2 reaches most presenters and adapters, including OrdersPresenter under
         * setNavigator and FavoriteAddressPresenter under setFavoriteCallback.
         */
        public Builder setLoggerHolder(LoggerHolder loggerHolder) {
            this.loggerHolder = Preconditions.checkNotNull(loggerHolder);
            return this;
        }

        /**
         * Its PhotoSelector goes to ImageViewerPresenter and, through setPreferences, to
         * OrdersHistoryPresenter.
         */
        public Builder setPhotoSelectorHolder(PhotoSelectorHolder photoSelectorHolder) {
            this.photoSelectorHolder = Preconditions.checkNotNull(photoSelectorHolder);
            return this;
        }

        /**
         * Only NewsPresenter2 reads the NewsManager, through setNewsProvider.
         */
        public Builder setNewsManagerHolder(NewsManagerHolder newsManagerHolder) {
            this.newsManagerHolder = Preconditions.checkNotNull(newsManagerHolder);
            return this;
        }

        /**
         * The OrderProvider reaches AgreementPresenter2, RenviLorDetailPresenter, OrdersPresenter,
         * FamilyPaymentsPresenter, PaymentPresenter, NewsPresenter2 and SettingsPresenter.
         * FavoriteAddressPresenter takes it as setFavoriteSettings and OrdersHistoryPresenter as
         * setUserSession.
         */
        public Builder setOrderProviderHolder(OrderProviderHolder orderProviderHolder) {
            this.orderProviderHolder = Preconditions.checkNotNull(orderProviderHolder);
            return this;
        }

        /**
         * Yields an OrdersHistoryMapper, read only by OrdersHistoryPresenter through
         * setResourceProvider.
         */
        public Builder setResourceProviderHolder(ResourceProviderHolder resourceProviderHolder) {
            this.resourceProviderHolder = Preconditions.checkNotNull(resourceProviderHolder);
            return this;
        }

        /**
         * Its PaymentController is shared by the add card, balance detail, payment, referral,
         * family payments, account delete and profile targets. OrdersPresenter takes it through
         * setQueue and AuthPresenter2 through setPaymentProvider.
         */
        public Builder setPaymentControllerHolder(PaymentControllerHolder paymentControllerHolder) {
            this.paymentControllerHolder = Preconditions.checkNotNull(paymentControllerHolder);
            return this;
        }

        /**
         * Only CardApiClient reads the PaymentGateService built from this holder.
         */
        public Builder setPaymentGateApiHolder(PaymentGateApiHolder paymentGateApiHolder) {
            this.paymentGateApiHolder = Preconditions.checkNotNull(paymentGateApiHolder);
            return this;
        }

        /**
         * The PromotionFacade goes to AccountDeletePresenter2, ReferralSharePresenter,
         * ProfilePresenter and, through setSettingsProvider, AuthPresenter2.
         */
        public Builder setPromotionFacadeHolder(PromotionFacadeHolder promotionFacadeHolder) {
            this.promotionFacadeHolder = Preconditions.checkNotNull(promotionFacadeHolder);
            return this;
        }

        /**
         * Required by build(); if unset, build() stops with IllegalStateException naming
         * PushApiHolder.
         */
        public Builder setPushApiHolder(PushApiHolder pushApiHolder) {
            this.pushApiHolder = Preconditions.checkNotNull(pushApiHolder);
            return this;
        }

        /**
         * Its PushProvider is shared by AccountDeletePresenter2, AuthPresenter2,
         * AccountHistoryPresenter, NewsPresenter2, SettingsPresenter and ProfilePresenter.
         */
        public Builder setPushProviderHolder(PushProviderHolder pushProviderHolder) {
            this.pushProviderHolder = Preconditions.checkNotNull(pushProviderHolder);
            return this;
        }

        /**
         * The value this holder yields is a RequirementsRepository. Only the
         * injectEmergencyRequired path hands it to RequirementsAttrsView.
         */
        public Builder setConnectionStateHolder(ConnectionStateHolder connectionStateHolder) {
            this.connectionStateHolder = Preconditions.checkNotNull(connectionStateHolder);
            return this;
        }

        /**
         * Checked last in build(). Its CrewsManager reaches only OrdersHistoryPresenter, through
         * setNavigator.
         */
        public Builder setCrewsManagerHolder(CrewsManagerHolder crewsManagerHolder) {
            this.crewsManagerHolder = Preconditions.checkNotNull(crewsManagerHolder);
            return this;
        }
    }

    /**
     * Holds one DoubleCheck-wrapped provider per holder. initialize() assigns them during
     * construction and nothing reassigns them afterwards. Because DoubleCheck keeps the first
     * result, every target injected by one component gets the same instance from a given provider;
     * for example, AuthPresenter2 and ProfilePresenter receive one shared AuthManager.
     */
    private static final class AppComponentImpl implements ViewsInjector {
        private Provider<CrewsManager> crewsManagerProvider;

        /**
         * Typed AppSettings, though it is filled from the favorite address delegate holder.
         */
        private Provider<AppSettings> favoriteAddressDelegateProvider;

        private Provider<TMGeoserviceApiService> tmGeoserviceApiServiceProvider;

        private Provider<PaymentGateService> paymentGateServiceProvider;

        private Provider<PushApiService> pushApiServiceProvider;

        private Provider<YandexApiService> yandexApiServiceProvider;

        private Provider<AllaLinApiService> allaLinApiServiceProvider;

        /**
         * Holds OrdersHistoryMapper values, created from the resource provider holder.
         */
        private Provider<OrdersHistoryMapper> resourceProviderProvider;

        /**
         * Supplies a TimeProvider made from the history navigator holder.
         */
        private Provider<TimeProvider> historyNavigatorProvider;

        private Provider<Context> contextProvider;

        private Provider<VtmSelector> vtmSelectorProvider;

        private Provider<BradaDexProvider> bradaDexProviderProvider;

        /**
         * Not wrapped in DoubleCheck and needs no holder, so the builder has no setter for it.
         * Each get() calls TaxiCompanyProvider.getInstance() again, and PrivacyPolicyPresenter and
         * SettingsPresenter receive whatever that call returns.
         */
        private final Provider<TaxiCompanyProvider> taxiCompanyProviderProvider = TaxiCompanyProvider::getInstance;

        private Provider<AnalyticsManager> analyticsManagerProvider;

        private Provider<Logger2> loggerProvider;

        private Provider<LanguageManager> languageManagerProvider;

        private Provider<AuthManager> authManagerProvider;

        private Provider<ClientInfoManager> clientInfoManagerProvider;

        private Provider<PushProvider> pushProviderProvider;

        private Provider<OrderProvider> orderProviderProvider;

        /**
         * Supplies GuidesProvider values from the profile store holder.
         */
        private Provider<GuidesProvider> profileStoreProvider;

        private Provider<AppLogger> appLoggerProvider;

        private Provider<InitialDataLoader> initialDataLoaderProvider;

        private Provider<PaymentController> paymentControllerProvider;

        private Provider<PromotionFacade> promotionFacadeProvider;

        private Provider<NewsManager> newsManagerProvider;

        /**
         * Supplies a CityResolver from the news repository holder.
         */
        private Provider<CityResolver> newsRepositoryProvider;

        private Provider<SavedAddressesProvider> savedAddressesProviderProvider;

        /**
         * This field and the next both carry TaxophoneApiService. This one comes from
         * TaxophoneApiHolderB and feeds ApiClient's injectTaxophoneApi.
         */
        private Provider<TaxophoneApiService> taxophoneApiServiceBProvider;

        private Provider<TaxophoneApiService> taxophoneApiServiceProvider;

        private Provider<PhotoSelector> photoSelectorProvider;

        /**
         * Supplies a JaldaToService from the driver list holder.
         */
        private Provider<JaldaToService> driverListProviderProvider;

        private Provider<CrewTypesCache> crewTypesCacheProvider;

        private Provider<RequirementsRepository> requirementsRepositoryProvider;

        /**
         * A second RequirementsRepository source, built from ConnectionStateHolder. It is separate
         * from requirementsRepositoryProvider, so the two RequirementsAttrsView entry points may
         * hand the view different repositories, depending on what each holder yields.
         */
        private Provider<RequirementsRepository> connectionStateProvider;

        private final AppComponentImpl component = this;

        /**
         * Only build() calls this, and only after every holder passed its null check, so
         * initialize() never sees a null holder.
         */
        private AppComponentImpl(ContextHolder contextHolder, VtmSelectorHolder vtmSelectorHolder,
                BradaDexProviderHolder bradaDexProviderHolder, LanguageManagerHolder languageManagerHolder,
                LoggerHolder loggerHolder, AuthManagerHolder authManagerHolder,
                ClientInfoManagerHolder clientInfoManagerHolder, PushProviderHolder pushProviderHolder,
                ProfileStoreHolder profileStoreHolder, AnalyticsManagerHolder analyticsManagerHolder,
                NewsManagerHolder newsManagerHolder, NewsRepositoryHolder newsRepositoryHolder,
                PromotionFacadeHolder promotionFacadeHolder, InitialDataLoaderHolder initialDataLoaderHolder,
                PaymentControllerHolder paymentControllerHolder, OrderProviderHolder orderProviderHolder,
                TaxophoneApiHolderB taxophoneApiHolderB, TaxophoneApiHolder taxophoneApiHolder,
                PhotoSelectorHolder photoSelectorHolder, DriverListProviderHolder driverListProviderHolder,
                CrewTypesCacheHolder crewTypesCacheHolder, RequirementsRepositoryHolder requirementsRepositoryHolder,
                ConnectionStateHolder connectionStateHolder, SavedAddressesHolder savedAddressesHolder,
                FavoriteAddressDelegateHolder favoriteAddressDelegateHolder,
                TMGeoserviceApiHolder tmGeoserviceApiHolder, PaymentGateApiHolder paymentGateApiHolder,
                PushApiHolder pushApiHolder, YandexApiHolder yandexApiHolder, AllaLinApiHolder allaLinApiHolder,
                ResourceProviderHolder resourceProviderHolder, HistoryNavigatorHolder historyNavigatorHolder,
                AppLoggerHolder appLoggerHolder, CrewsManagerHolder crewsManagerHolder) {

            initialize(contextHolder, vtmSelectorHolder, bradaDexProviderHolder, languageManagerHolder,
                    loggerHolder, authManagerHolder, clientInfoManagerHolder, pushProviderHolder, profileStoreHolder,
                    analyticsManagerHolder, newsManagerHolder, newsRepositoryHolder, promotionFacadeHolder,
                    initialDataLoaderHolder, paymentControllerHolder, orderProviderHolder, taxophoneApiHolderB,
                    taxophoneApiHolder, photoSelectorHolder, driverListProviderHolder, crewTypesCacheHolder,
                    requirementsRepositoryHolder, connectionStateHolder, savedAddressesHolder,
                    favoriteAddressDelegateHolder, tmGeoserviceApiHolder, paymentGateApiHolder, pushApiHolder,
                    yandexApiHolder, allaLinApiHolder, resourceProviderHolder, historyNavigatorHolder,
                    appLoggerHolder, crewsManagerHolder);
        }

        /**
         * Wraps each holder's factory in DoubleCheck.provider, so the factory's get() result is
         * kept after the first success. Assignment order does not matter, because each factory
         * takes only its own holder and no provider reads another. Nothing is fetched here; the
         * first get() inside an inject method does the work. If that get() throws, DoubleCheck
         * keeps nothing and the next injection tries again.
         */
        private void initialize(ContextHolder contextHolder, VtmSelectorHolder vtmSelectorHolder,
                BradaDexProviderHolder bradaDexProviderHolder, LanguageManagerHolder languageManagerHolder,
                LoggerHolder loggerHolder, AuthManagerHolder authManagerHolder,
                ClientInfoManagerHolder clientInfoManagerHolder, PushProviderHolder pushProviderHolder,
                ProfileStoreHolder profileStoreHolder, AnalyticsManagerHolder analyticsManagerHolder,
                NewsManagerHolder newsManagerHolder, NewsRepositoryHolder newsRepositoryHolder,
                PromotionFacadeHolder promotionFacadeHolder, InitialDataLoaderHolder initialDataLoaderHolder,
                PaymentControllerHolder paymentControllerHolder, OrderProviderHolder orderProviderHolder,
                TaxophoneApiHolderB taxophoneApiHolderB, TaxophoneApiHolder taxophoneApiHolder,
                PhotoSelectorHolder photoSelectorHolder, DriverListProviderHolder driverListProviderHolder,
                CrewTypesCacheHolder crewTypesCacheHolder, RequirementsRepositoryHolder requirementsRepositoryHolder,
                ConnectionStateHolder connectionStateHolder, SavedAddressesHolder savedAddressesHolder,
                FavoriteAddressDelegateHolder favoriteAddressDelegateHolder,
                TMGeoserviceApiHolder tmGeoserviceApiHolder, PaymentGateApiHolder paymentGateApiHolder,
                PushApiHolder pushApiHolder, YandexApiHolder yandexApiHolder, AllaLinApiHolder allaLinApiHolder,
                ResourceProviderHolder resourceProviderHolder, HistoryNavigatorHolder historyNavigatorHolder,
                AppLoggerHolder appLoggerHolder, CrewsManagerHolder crewsManagerHolder) {

            // Cached like the rest, so the four adapters that take a Context share one Context
            // object per component.
            this.contextProvider = DoubleCheck.provider(ContextFactory.create(contextHolder));
            this.vtmSelectorProvider = DoubleCheck.provider(VtmSelectorFactory.create(vtmSelectorHolder));
            this.bradaDexProviderProvider = DoubleCheck.provider(BradaDexProviderFactory.create(bradaDexProviderHolder));
            this.analyticsManagerProvider = DoubleCheck.provider(AnalyticsManagerFactory.create(analyticsManagerHolder));
            this.loggerProvider = DoubleCheck.provider(LoggerFactory.create(loggerHolder));
            this.languageManagerProvider = DoubleCheck.provider(LanguageManagerFactory.create(languageManagerHolder));
            this.authManagerProvider = DoubleCheck.provider(AuthManagerFactory.create(authManagerHolder));
            this.clientInfoManagerProvider = DoubleCheck.provider(ClientInfoManagerFactory.create(clientInfoManagerHolder));
            this.pushProviderProvider = DoubleCheck.provider(PushProviderFactory.create(pushProviderHolder));
            this.orderProviderProvider = DoubleCheck.provider(OrderProviderFactory.create(orderProviderHolder));
            this.profileStoreProvider = DoubleCheck.provider(ProfileStoreFactory.create(profileStoreHolder));
            this.appLoggerProvider = DoubleCheck.provider(AppLoggerFactory.create(appLoggerHolder));
            this.initialDataLoaderProvider = DoubleCheck.provider(InitialDataLoaderFactory.create(initialDataLoaderHolder));
            this.paymentControllerProvider = DoubleCheck.provider(PaymentControllerFactory.create(paymentControllerHolder));
            this.promotionFacadeProvider = DoubleCheck.provider(PromotionFacadeFactory.create(promotionFacadeHolder));
            this.newsManagerProvider = DoubleCheck.provider(NewsManagerFactory.create(newsManagerHolder));
            this.newsRepositoryProvider = DoubleCheck.provider(NewsRepositoryFactory.create(newsRepositoryHolder));
            this.savedAddressesProviderProvider = DoubleCheck.provider(SavedAddressesProviderFactory.create(savedAddressesHolder));
            // Two TaxophoneApiService providers from different holders; only ApiClient reads them,
            // each into its own setter.
            this.taxophoneApiServiceBProvider = DoubleCheck.provider(TaxophoneApiServiceBFactory.create(taxophoneApiHolderB));
            this.taxophoneApiServiceProvider = DoubleCheck.provider(TaxophoneApiServiceFactory.create(taxophoneApiHolder));
            this.photoSelectorProvider = DoubleCheck.provider(PhotoSelectorFactory.create(photoSelectorHolder));
            this.driverListProviderProvider = DoubleCheck.provider(DriverListProviderFactory.create(driverListProviderHolder));
            this.crewTypesCacheProvider = DoubleCheck.provider(CrewTypesCacheFactory.create(crewTypesCacheHolder));
            // This provider and the next both produce RequirementsRepository. This one reaches
            // OrdersPresenter and injectRequirementsView; the next reaches only
            // injectAddressSearch.
            this.requirementsRepositoryProvider = DoubleCheck.provider(RequirementsRepositoryFactory.create(requirementsRepositoryHolder));
            this.connectionStateProvider = DoubleCheck.provider(ConnectionStateFactory.create(connectionStateHolder));
            this.crewsManagerProvider = DoubleCheck.provider(CrewsManagerFactory.create(crewsManagerHolder));
            this.favoriteAddressDelegateProvider = DoubleCheck.provider(FavoriteAddressDelegateFactory.create(favoriteAddressDelegateHolder));
            this.tmGeoserviceApiServiceProvider = DoubleCheck.provider(TMGeoserviceApiServiceFactory.create(tmGeoserviceApiHolder));
            this.paymentGateServiceProvider = DoubleCheck.provider(PaymentGateServiceFactory.create(paymentGateApiHolder));
            this.pushApiServiceProvider = DoubleCheck.provider(PushApiServiceFactory.create(pushApiHolder));
            this.yandexApiServiceProvider = DoubleCheck.provider(YandexApiServiceFactory.create(yandexApiHolder));
            this.allaLinApiServiceProvider = DoubleCheck.provider(AllaLinApiServiceFactory.create(allaLinApiHolder));
            this.resourceProviderProvider = DoubleCheck.provider(ResourceProviderFactory.create(resourceProviderHolder));
            this.historyNavigatorProvider = DoubleCheck.provider(HistoryNavigatorFactory.create(historyNavigatorHolder));
        }

        /**
         * Sets six fields on the about presenter, each from a cached provider, and this target
         * alone also gets the AppLogger. If any get() throws, the setters that already ran stay
         * applied, so the presenter can be left partly filled.
         */
        private AboutPresenter2 injectDialog(AboutPresenter2 instance) {
            AboutDialogInjector.setVtmSelector(instance, vtmSelectorProvider.get());
            AboutDialogInjector.setBradaDexProvider(instance, bradaDexProviderProvider.get());
            AboutDialogInjector.setProfileStore(instance, profileStoreProvider.get());
            AboutDialogInjector.setLogger(instance, loggerProvider.get());
            AboutDialogInjector.setAnalytics(instance, analyticsManagerProvider.get());
            AboutDialogInjector.setAppLogger(instance, appLoggerProvider.get());
            return instance;
        }

        /**
         * Fills nine fields of the account delete presenter. If no earlier target created them,
         * this first injection creates each of those nine cached objects, for example the
         * SavedAddressesProvider when no favorite address or profile target came first.
         */
        private AccountDeletePresenter2 injectFragment(AccountDeletePresenter2 instance) {
            AccountDeletePresenter2Injector.setAnalytics(instance, analyticsManagerProvider.get());
            AccountDeletePresenter2Injector.setAuthManager(instance, authManagerProvider.get());
            AccountDeletePresenter2Injector.setLogger(instance, loggerProvider.get());
            AccountDeletePresenter2Injector.setClientInfoManager(instance, clientInfoManagerProvider.get());
            AccountDeletePresenter2Injector.setInitialDataLoader(instance, initialDataLoaderProvider.get());
            AccountDeletePresenter2Injector.setPaymentController(instance, paymentControllerProvider.get());
            AccountDeletePresenter2Injector.setPromotionFacade(instance, promotionFacadeProvider.get());
            AccountDeletePresenter2Injector.setSavedAddressesProvider(instance, savedAddressesProviderProvider.get());
            AccountDeletePresenter2Injector.setPushProvider(instance, pushProviderProvider.get());
            return instance;
        }

        /**
         * Three fields; the PaymentController is the same cached object that the payment and
         * profile presenters receive.
         */
        private AddCardPresenter injectPresenter(AddCardPresenter instance) {
            AddCardPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            AddCardPresenterInjector.setPaymentController(instance, paymentControllerProvider.get());
            AddCardPresenterInjector.setLogger(instance, loggerProvider.get());
            return instance;
        }

        /**
         * Gives AgreementPresenter2 analytics, logging and the shared OrderProvider; no other
         * dependency is set.
         */
        private AgreementPresenter2 injectView(AgreementPresenter2 instance) {
            AgreementPresenter2Injector.setAnalytics(instance, analyticsManagerProvider.get());
            AgreementPresenter2Injector.setLogger(instance, loggerProvider.get());
            AgreementPresenter2Injector.setOrderProvider(instance, orderProviderProvider.get());
            return instance;
        }

        /**
         * Sets eleven fields whose setter names differ from the types they receive:
         * setLocaleProvider gets the LanguageManager, setGarlaVexProvider the VtmSelector,
         * setApplicationProvider the InitialDataLoader, setPaymentProvider the PaymentController
         * and setSettingsProvider the PromotionFacade.
         */
        private AuthPresenter2 injectScreen(AuthPresenter2 instance) {
            AuthComponentInjector.setAuthProvider(instance, authManagerProvider.get());
            AuthComponentInjector.setClientInfoProvider(instance, clientInfoManagerProvider.get());
            AuthComponentInjector.setLoggingProvider(instance, loggerProvider.get());
            AuthComponentInjector.setLocaleProvider(instance, languageManagerProvider.get());
            AuthComponentInjector.setBradaDexProvider(instance, bradaDexProviderProvider.get());
            AuthComponentInjector.setAnalyticsProvider(instance, analyticsManagerProvider.get());
            AuthComponentInjector.setGarlaVexProvider(instance, vtmSelectorProvider.get());
            AuthComponentInjector.setPushProvider(instance, pushProviderProvider.get());
            AuthComponentInjector.setApplicationProvider(instance, initialDataLoaderProvider.get());
            AuthComponentInjector.setPaymentProvider(instance, paymentControllerProvider.get());
            AuthComponentInjector.setSettingsProvider(instance, promotionFacadeProvider.get());
            return instance;
        }

        /**
         * Of the targets that take a Context, only this adapter also gets a LanguageManager;
         * logging and the PaymentController complete its four fields.
         */
        private BalanceDetailAdapter injectBalanceAdapter(BalanceDetailAdapter instance) {
            BalanceDetailAdapterInjector.setLanguageManager(instance, languageManagerProvider.get());
            BalanceDetailAdapterInjector.setLogger(instance, loggerProvider.get());
            BalanceDetailAdapterInjector.setPaymentController(instance, paymentControllerProvider.get());
            BalanceDetailAdapterInjector.setContext(instance, contextProvider.get());
            return instance;
        }

        /**
         * Sets five fields through ScreenFieldInjector. Each value also goes to AuthPresenter2 and
         * ProfilePresenter, so this presenter works with the same instances they hold.
         */
        private AccountHistoryPresenter injectMenu(AccountHistoryPresenter instance) {
            ScreenFieldInjector.setAnalyticsProvider(instance, analyticsManagerProvider.get());
            ScreenFieldInjector.setAuthProvider(instance, authManagerProvider.get());
            ScreenFieldInjector.setClientProvider(instance, clientInfoManagerProvider.get());
            ScreenFieldInjector.setLoggingProvider(instance, loggerProvider.get());
            ScreenFieldInjector.setPushProvider(instance, pushProviderProvider.get());
            return instance;
        }

        /**
         * Gives the detail presenter the JaldaToService, the OrderProvider and the TimeProvider
         * from the history navigator holder, plus analytics and logging.
         */
        private RenviLorDetailPresenter injectRenviLorDetail(RenviLorDetailPresenter instance) {
            DetailInjector.setJaldaToProvider(instance, driverListProviderProvider.get());
            DetailInjector.setAnalyticsProvider(instance, analyticsManagerProvider.get());
            DetailInjector.setLoggingProvider(instance, loggerProvider.get());
            DetailInjector.setOrderProvider(instance, orderProviderProvider.get());
            DetailInjector.setTimeProvider(instance, historyNavigatorProvider.get());
            return instance;
        }

        /**
         * Fills eleven fields. Only this target, through CurrentOrdersPresenterInjector, receives
         * the route manager, which has no provider here and is the app-wide instance.
         */
        private OrdersPresenter injectProfile(OrdersPresenter instance) {
            // Setter names here do not match their values: setJobs gets the JaldaToService,
            // setLocationSource the ClientInfoManager, setNavigator the Logger2 and setRouter the
            // RequirementsRepository. Likewise setProvider gets the AnalyticsManager, setQueue the
            // PaymentController, setSettings the InitialDataLoader and setOrdersRepository the
            // TimeProvider.
            CurrentOrdersPresenterInjector.setJobs(instance, driverListProviderProvider.get());
            CurrentOrdersPresenterInjector.setCrewTypes(instance, crewTypesCacheProvider.get());
            CurrentOrdersPresenterInjector.setLocationSource(instance, clientInfoManagerProvider.get());
            CurrentOrdersPresenterInjector.setOrdersSource(instance, orderProviderProvider.get());
            CurrentOrdersPresenterInjector.setNavigator(instance, loggerProvider.get());
            CurrentOrdersPresenterInjector.setRouter(instance, requirementsRepositoryProvider.get());
            CurrentOrdersPresenterInjector.setProvider(instance, analyticsManagerProvider.get());
            CurrentOrdersPresenterInjector.setQueue(instance, paymentControllerProvider.get());
            // Fetched on every injection rather than kept in a field, so each OrdersPresenter gets
            // whatever getInstance() returns at that moment.
            CurrentOrdersPresenterInjector.setTimer(instance, RouteManager.getInstance());
            CurrentOrdersPresenterInjector.setSettings(instance, initialDataLoaderProvider.get());
            CurrentOrdersPresenterInjector.setOrdersRepository(instance, historyNavigatorProvider.get());
            return instance;
        }

        /**
         * A single field: the AllaLinApiService, created on the first geocoder injection and
         * reused after that.
         */
        private AllaLinGeocoder injectAllaLin(AllaLinGeocoder instance) {
            AllaLinGeocoderInjector.injectApiService(instance, allaLinApiServiceProvider.get());
            return instance;
        }

        /**
         * Seven fields. Six of these values also go to AccountDeletePresenter2; only the
         * OrderProvider is not given to that presenter.
         */
        private FamilyPaymentsPresenter injectTariffView(FamilyPaymentsPresenter instance) {
            FamilyPaymentsInjector.setAnalytics(instance, analyticsManagerProvider.get());
            FamilyPaymentsInjector.setClientInfoManager(instance, clientInfoManagerProvider.get());
            FamilyPaymentsInjector.setAuthManager(instance, authManagerProvider.get());
            FamilyPaymentsInjector.setLogger(instance, loggerProvider.get());
            FamilyPaymentsInjector.setInitialDataLoader(instance, initialDataLoaderProvider.get());
            FamilyPaymentsInjector.setPaymentController(instance, paymentControllerProvider.get());
            FamilyPaymentsInjector.setOrderProvider(instance, orderProviderProvider.get());
            return instance;
        }

        /**
         * Six fields through FavoriteFieldWriter, whose setter names hide the types:
         * setFavoriteCallback gets the Logger2, setFavoriteSource the AnalyticsManager,
         * setFavoriteSettings the OrderProvider, setFavoriteDelegate the AppSettings and
         * setFavoriteRouter the JaldaToService.
         */
        private FavoriteAddressPresenter injectSavedAddresses(FavoriteAddressPresenter instance) {
            FavoriteFieldWriter.setFavoriteCallback(instance, loggerProvider.get());
            FavoriteFieldWriter.setFavoriteSource(instance, analyticsManagerProvider.get());
            FavoriteFieldWriter.setSavedAddressesProvider(instance, savedAddressesProviderProvider.get());
            FavoriteFieldWriter.setFavoriteSettings(instance, orderProviderProvider.get());
            FavoriteFieldWriter.setFavoriteDelegate(instance, favoriteAddressDelegateProvider.get());
            FavoriteFieldWriter.setFavoriteRouter(instance, driverListProviderProvider.get());
            return instance;
        }

        /**
         * Fills ChatLinksPresenter with the VtmSelector, the BradaDexProvider and analytics; only
         * injectChatLinksPresenter calls it.
         */
        private ChatLinksPresenter injectPayment(ChatLinksPresenter instance) {
            ChatLinksPresenterInjector.setVtmSelector(instance, vtmSelectorProvider.get());
            ChatLinksPresenterInjector.setBradaDexProvider(instance, bradaDexProviderProvider.get());
            ChatLinksPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            return instance;
        }

        /**
         * Handles the FinishOrderChoiceAdapter from the view adapters package and gives it only
         * the cached Context. The orders history class with the same simple name goes through the
         * next method.
         */
        private FinishOrderChoiceAdapter injectFinishOrder(FinishOrderChoiceAdapter instance) {
            FinishOrderChoiceAdapterUtils.setContext(instance, contextProvider.get());
            return instance;
        }

        /**
         * Takes the orders history FinishOrderChoiceAdapter, named by its full package because the
         * imported simple name refers to the view adapter class; it too receives only the Context.
         */
        private ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter injectHistoryFinishOrder(
                ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter instance) {
            OrdersHistoryAdapterUtils.setContext(instance, contextProvider.get());
            return instance;
        }

        /**
         * BundleInfoView receives the LanguageManager as its locale provider and the cached
         * TimeProvider.
         */
        private BundleInfoView injectBundleInfo(BundleInfoView instance) {
            ContextFieldInjector.injectLocaleProvider(instance, languageManagerProvider.get());
            ContextFieldInjector.injectTimeProvider(instance, historyNavigatorProvider.get());
            return instance;
        }

        /**
         * Five fields through PaymentScreenInjector: analytics, client info, logging, the payment
         * controller and the order provider.
         */
        private PaymentPresenter injectPickup(PaymentPresenter instance) {
            PaymentScreenInjector.injectAnalyticsProvider(instance, analyticsManagerProvider.get());
            PaymentScreenInjector.injectClientInfoProvider(instance, clientInfoManagerProvider.get());
            PaymentScreenInjector.injectLoggingProvider(instance, loggerProvider.get());
            PaymentScreenInjector.injectPaymentProvider(instance, paymentControllerProvider.get());
            PaymentScreenInjector.injectOrderProvider(instance, orderProviderProvider.get());
            return instance;
        }

        /**
         * Gives GuidesPresenter the GuidesProvider from the profile store holder, along with
         * analytics and logging.
         */
        private GuidesPresenter injectRoute(GuidesPresenter instance) {
            GuidesPresenterInjector.setProfileStore(instance, profileStoreProvider.get());
            GuidesPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            GuidesPresenterInjector.setLogger(instance, loggerProvider.get());
            return instance;
        }

        /**
         * The image viewer takes the same PhotoSelector that OrdersHistoryPresenter receives
         * through setPreferences.
         */
        private ImageViewerPresenter injectEstimate(ImageViewerPresenter instance) {
            ImageViewerPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            ImageViewerPresenterInjector.setLogger(instance, loggerProvider.get());
            ImageViewerPresenterInjector.setPhotoSelector(instance, photoSelectorProvider.get());
            return instance;
        }

        /**
         * One of two helpers for RequirementsAttrsView, used by injectEmergencyRequired. It sets
         * the RequirementsRepository from ConnectionStateHolder and the JaldaToService, and no
         * LanguageManager.
         */
        private RequirementsAttrsView injectAddressSearch(RequirementsAttrsView instance) {
            TaxiServiceInjector.injectRequirementsProvider(instance, connectionStateProvider.get());
            TaxiServiceInjector.injectJaldaToProvider(instance, driverListProviderProvider.get());
            return instance;
        }

        /**
         * NewsActionsAdapter gets only the locale and logging values; no Context is set.
         */
        private NewsActionsAdapter injectCarList(NewsActionsAdapter instance) {
            NewsFragmentBinder.setLocaleProvider(instance, languageManagerProvider.get());
            NewsFragmentBinder.setLoggingProvider(instance, loggerProvider.get());
            return instance;
        }

        /**
         * Eight fields. This presenter is the only reader of the NewsManager and of the
         * CityResolver, which goes in as its location provider.
         */
        private NewsPresenter2 injectOrderCard(NewsPresenter2 instance) {
            NewsPresenterBinder.setLoggingProvider(instance, loggerProvider.get());
            NewsPresenterBinder.setNewsProvider(instance, newsManagerProvider.get());
            NewsPresenterBinder.setGarlaVexProvider(instance, vtmSelectorProvider.get());
            NewsPresenterBinder.setAnalyticsProvider(instance, analyticsManagerProvider.get());
            NewsPresenterBinder.setGuidesProvider(instance, profileStoreProvider.get());
            NewsPresenterBinder.setPushProvider(instance, pushProviderProvider.get());
            NewsPresenterBinder.setLocationProvider(instance, newsRepositoryProvider.get());
            NewsPresenterBinder.setOrderProvider(instance, orderProviderProvider.get());
            return instance;
        }

        /**
         * Eleven fields through OrdersScreenInjector, with setter names that do not follow their
         * values: setOrdersData takes analytics, setMapController the ClientInfoManager,
         * setDialogManager the TimeProvider and setOrderRepository the JaldaToService. Likewise
         * setNavigator takes the CrewsManager, setPreferences the PhotoSelector, setUserSession
         * the OrderProvider and setTimer the CrewTypesCache.
         */
        private OrdersHistoryPresenter injectOrderForm(OrdersHistoryPresenter instance) {
            OrdersScreenInjector.setOrdersData(instance, analyticsManagerProvider.get());
            OrdersScreenInjector.setResourceProvider(instance, resourceProviderProvider.get());
            OrdersScreenInjector.setLogger(instance, loggerProvider.get());
            OrdersScreenInjector.setMapController(instance, clientInfoManagerProvider.get());
            OrdersScreenInjector.setDialogManager(instance, historyNavigatorProvider.get());
            OrdersScreenInjector.setOrderRepository(instance, driverListProviderProvider.get());
            OrdersScreenInjector.setSavedAddressesProvider(instance, savedAddressesProviderProvider.get());
            OrdersScreenInjector.setNavigator(instance, crewsManagerProvider.get());
            OrdersScreenInjector.setPreferences(instance, photoSelectorProvider.get());
            OrdersScreenInjector.setUserSession(instance, orderProviderProvider.get());
            OrdersScreenInjector.setTimer(instance, crewTypesCacheProvider.get());
            return instance;
        }

        /**
         * Gives CardApiClient its PaymentGateService; this is the only read of that provider.
         */
        private CardApiClient injectPaymentGate(CardApiClient instance) {
            CardApiClientInjector.injectPaymentGateService(instance, paymentGateServiceProvider.get());
            return instance;
        }

        /**
         * setPolicyInfoRepository gets a fresh TaxiCompanyProvider.getInstance() result, because
         * taxiCompanyProviderProvider does no caching of its own.
         */
        private PrivacyPolicyPresenter injectSettings(PrivacyPolicyPresenter instance) {
            MapViewInjector.setAnalyticsProvider(instance, analyticsManagerProvider.get());
            MapViewInjector.setPolicyInfoRepository(instance, taxiCompanyProviderProvider.get());
            MapViewInjector.setAuthProvider(instance, authManagerProvider.get());
            return instance;
        }


        /**
         * LanguagePresenter gets analytics, the LanguageManager and logging through
         * MainMenuInjector.
         */
        private LanguagePresenter injectNotification(LanguagePresenter instance) {
            MainMenuInjector.setAnalyticsProvider(instance, analyticsManagerProvider.get());
            MainMenuInjector.setLocaleProvider(instance, languageManagerProvider.get());
            MainMenuInjector.setLoggingProvider(instance, loggerProvider.get());
            return instance;
        }

        /**
         * Binds only the cached Context to RequirementsAdapter2.
         */
        private RequirementsAdapter2 injectAdapter(RequirementsAdapter2 instance) {
            AdapterHelper.bindContext(instance, contextProvider.get());
            return instance;
        }

        /**
         * Nine fields. setBradaDexProvider here receives the TaxiCompanyProvider from
         * taxiCompanyProviderProvider, not the BradaDexProvider that the about, auth and chat
         * targets get, so the two values cannot be swapped when editing.
         */
        private SettingsPresenter injectAnalytics(SettingsPresenter instance) {
            SettingsPresenterInjector.setVtmSelector(instance, vtmSelectorProvider.get());
            SettingsPresenterInjector.setLanguageManager(instance, languageManagerProvider.get());
            SettingsPresenterInjector.setLogger(instance, loggerProvider.get());
            SettingsPresenterInjector.setBradaDexProvider(instance, taxiCompanyProviderProvider.get());
            SettingsPresenterInjector.setAuthManager(instance, authManagerProvider.get());
            SettingsPresenterInjector.setClientInfoManager(instance, clientInfoManagerProvider.get());
            SettingsPresenterInjector.setPushProvider(instance, pushProviderProvider.get());
            SettingsPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            SettingsPresenterInjector.setOrderProvider(instance, orderProviderProvider.get());
            return instance;
        }

        /**
         * ReferralSharePresenter gets analytics, the PromotionFacade, the PaymentController and
         * logging.
         */
        private ReferralSharePresenter injectReport(ReferralSharePresenter instance) {
            SharingPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            SharingPresenterInjector.setPromotion(instance, promotionFacadeProvider.get());
            SharingPresenterInjector.setPayment(instance, paymentControllerProvider.get());
            SharingPresenterInjector.setLogging(instance, loggerProvider.get());
            return instance;
        }

        /**
         * Used by injectRequirementsAttrsView. It sets the RequirementsRepository from
         * RequirementsRepositoryHolder plus the LanguageManager, while injectAddressSearch fills
         * the same view type from different holders.
         */
        private RequirementsAttrsView injectRequirementsView(RequirementsAttrsView instance) {
            RequirementsAttrsViewInjector.setRequirementsRepository(instance, requirementsRepositoryProvider.get());
            RequirementsAttrsViewInjector.setLanguageManager(instance, languageManagerProvider.get());
            return instance;
        }


        /**
         * BradaDexPresenter receives the cached BradaDexProvider, whereas SettingsPresenter's
         * setter of that name gets the TaxiCompanyProvider.
         */
        private BradaDexPresenter injectSupport(BradaDexPresenter instance) {
            BradaDexPresenterInjector.setVtmSelector(instance, vtmSelectorProvider.get());
            BradaDexPresenterInjector.setBradaDexProvider(instance, bradaDexProviderProvider.get());
            BradaDexPresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            BradaDexPresenterInjector.setLogger(instance, loggerProvider.get());
            return instance;
        }

        /**
         * Sets both TaxophoneApiService fields of ApiClient: the B holder's service goes through
         * injectTaxophoneApi and the other through injectApiService.
         */
        private ApiClient injectApiService(ApiClient instance) {
            ApiClientInjector.injectTaxophoneApi(instance, taxophoneApiServiceBProvider.get());
            ApiClientInjector.injectApiService(instance, taxophoneApiServiceProvider.get());
            return instance;
        }

        /**
         * Ten fields. The SavedAddressesProvider and InitialDataLoader it receives are the same
         * cached objects that AccountDeletePresenter2 holds.
         */
        private ProfilePresenter injectSettingsScreen(ProfilePresenter instance) {
            ProfilePresenterInjector.setAuthManager(instance, authManagerProvider.get());
            ProfilePresenterInjector.setClientInfoManager(instance, clientInfoManagerProvider.get());
            ProfilePresenterInjector.setAnalytics(instance, analyticsManagerProvider.get());
            ProfilePresenterInjector.setLogger(instance, loggerProvider.get());
            ProfilePresenterInjector.setPaymentController(instance, paymentControllerProvider.get());
            ProfilePresenterInjector.setPromotionFacade(instance, promotionFacadeProvider.get());
            ProfilePresenterInjector.setPushProvider(instance, pushProviderProvider.get());
            ProfilePresenterInjector.setVtmSelector(instance, vtmSelectorProvider.get());
            ProfilePresenterInjector.setInitialDataLoader(instance, initialDataLoaderProvider.get());
            ProfilePresenterInjector.setSavedAddressesProvider(instance, savedAddressesProviderProvider.get());
            return instance;
        }

        /**
         * Gives YandexGeocoder its YandexApiService, created on first use.
         */
        private YandexGeocoder injectYandexService(YandexGeocoder instance) {
            YandexGeocoderInjector.injectApiService(instance, yandexApiServiceProvider.get());
            return instance;
        }

        /**
         * Like every override here, this fills the target in place. The helper returns the same
         * object it was given, so dropping that return value loses nothing.
         */
        @Override
        public void injectApiClient(ApiClient injectionTarget) {
            injectApiService(injectionTarget);
        }

        @Override
        public void injectOrdersHistoryPresenter(OrdersHistoryPresenter injectionTarget) {
            injectOrderForm(injectionTarget);
        }

        @Override
        public void injectBalanceDetailAdapter(BalanceDetailAdapter balanceDetailAdapter) {
            injectBalanceAdapter(balanceDetailAdapter);
        }

        @Override
        public void injectCardApiClient(CardApiClient injectionTarget) {
            injectPaymentGate(injectionTarget);
        }

        @Override
        public void injectChatLinksPresenter(ChatLinksPresenter injectionTarget) {
            injectPayment(injectionTarget);
        }

        @Override
        public void injectPrivacyPolicyPresenter(PrivacyPolicyPresenter injectionTarget) {
            injectSettings(injectionTarget);
        }

        /**
         * Takes the orders history adapter class. The view adapter with the same simple name goes
         * through injectViewOrderChoiceAdapter, and both end up with only a Context.
         */
        @Override
        public void injectOrderChoiceAdapter(
                ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter orderChoiceAdapter) {
            injectHistoryFinishOrder(orderChoiceAdapter);
        }


        @Override
        public void injectBradaDexPresenter(BradaDexPresenter injectionTarget) {
            injectSupport(injectionTarget);
        }

        /**
         * Runs injectProfile, which is where the RouteManager instance is fetched on each call.
         */
        @Override
        public void injectOrdersPresenter(OrdersPresenter injectionTarget) {
            injectProfile(injectionTarget);
        }

        @Override
        public void injectYandexGeocoder(YandexGeocoder injectionTarget) {
            injectYandexService(injectionTarget);
        }

        @Override
        public void injectAddCardPresenter(AddCardPresenter injectionTarget) {
            injectPresenter(injectionTarget);
        }

        @Override
        public void injectNewsPresenter(NewsPresenter2 injectionTarget) {
            injectOrderCard(injectionTarget);
        }

        @Override
        public void injectViewOrderChoiceAdapter(FinishOrderChoiceAdapter viewOrderChoiceAdapter) {
            injectFinishOrder(viewOrderChoiceAdapter);
        }

        @Override
        public void injectAgreementPresenter(AgreementPresenter2 injectionTarget) {
            injectView(injectionTarget);
        }

        /**
         * Casts to AboutPresenter2 before delegating. An AboutPresenter that is not an
         * AboutPresenter2 throws ClassCastException, and none of its fields are set.
         */
        @Override
        public void injectAboutPresenter(AboutPresenter injectionTarget) {
            injectDialog((AboutPresenter2) injectionTarget);
        }

        @Override
        public void injectReferralSharePresenter(ReferralSharePresenter injectionTarget) {
            injectReport(injectionTarget);
        }

        @Override
        public void injectRequirementsAdapter2(RequirementsAdapter2 injectionTarget) {
            injectAdapter(injectionTarget);
        }

        @Override
        public void injectPaymentPresenter(PaymentPresenter injectionTarget) {
            injectPickup(injectionTarget);
        }

        @Override
        public void injectRenviLorDetailPresenter(RenviLorDetailPresenter injectionTarget) {
            injectRenviLorDetail(injectionTarget);
        }

        @Override
        public void injectFamilyPaymentsPresenter(FamilyPaymentsPresenter injectionTarget) {
            injectTariffView(injectionTarget);
        }

        @Override
        public void injectNewsActionsAdapter(NewsActionsAdapter injectionTarget) {
            injectCarList(injectionTarget);
        }

        @Override
        public void injectAccountDeletePresenter(AccountDeletePresenter2 injectionTarget) {
            injectFragment(injectionTarget);
        }

        @Override
        public void injectLanguagePresenter(LanguagePresenter injectionTarget) {
            injectNotification(injectionTarget);
        }

        @Override
        public void injectAuthPresenter(AuthPresenter2 injectionTarget) {
            injectScreen(injectionTarget);
        }

        @Override
        public void injectImageViewerPresenter(ImageViewerPresenter injectionTarget) {
            injectEstimate(injectionTarget);
        }

        /**
         * Fills the view with the repository from RequirementsRepositoryHolder plus the
         * LanguageManager. injectEmergencyRequired fills the same type with the
         * ConnectionStateHolder repository and the JaldaToService, so the entry point the caller
         * picks decides which values the view gets.
         */
        @Override
        public void injectRequirementsAttrsView(RequirementsAttrsView injectionTarget) {
            injectRequirementsView(injectionTarget);
        }

        /**
         * No LanguageManager is set on this route, only the connection state repository and the
         * JaldaToService.
         */
        @Override
        public void injectEmergencyRequired(RequirementsAttrsView injectionTarget) {
            injectAddressSearch(injectionTarget);
        }

        @Override
        public void injectProfilePresenter(ProfilePresenter injectionTarget) {
            injectSettingsScreen(injectionTarget);
        }

        @Override
        public void injectGuidesPresenter(GuidesPresenter injectionTarget) {
            injectRoute(injectionTarget);
        }

        /**
         * Runs injectSavedAddresses, the only place the AppSettings from the favorite address
         * delegate holder is handed out.
         */
        @Override
        public void injectFavoriteAddressPresenter(FavoriteAddressPresenter injectionTarget) {
            injectSavedAddresses(injectionTarget);
        }


        /**
         * Runs injectAnalytics, where SettingsPresenter gets its nine fields, including the
         * TaxiCompanyProvider.
         */
        @Override
        public void injectSettingsPresenter(SettingsPresenter injectionTarget) {
            injectAnalytics(injectionTarget);
        }

        @Override
        public void injectBundleInfoView(BundleInfoView injectionTarget) {
            injectBundleInfo(injectionTarget);
        }

        @Override
        public void injectAllaLinGeocoder(AllaLinGeocoder injectionTarget) {
            injectAllaLin(injectionTarget);
        }

        @Override
        public void injectAccountHistoryPresenter(AccountHistoryPresenter injectionTarget) {
            injectMenu(injectionTarget);
        }
    }
}
