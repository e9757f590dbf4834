/*
 * Sets up process-wide state when the app starts. It publishes itself through the companion's
 * instance so static helpers can reach a Context, runs the preference migration and uncaught-error
 * logging, then builds the Dagger component from one holder per service and injects the two API
 * client singletons. Code that reads instance or appComponent before onCreate has run gets an
 * UninitializedPropertyAccessException, since both are lateinit.
 */
package ru.zenrenix.taxophone

import android.app.Application
import android.content.Context
import api.ApiClient
import api.CardApiClient
import app.context.ContextHolder
import app.di.AllaLinApiHolder
import app.di.PaymentGateApiHolder
import app.di.ProfileStoreHolder
import app.di.PushApiHolder
import app.di.SavedAddressesHolder
import app.di.TMGeoserviceApiHolder
import app.di.TaxophoneApiHolder
import app.di.TaxophoneApiHolderB
import app.di.YandexApiHolder
import app.logging.Logger2
import app.prefs.AppPrefs
import app.ui.injection.DaggerAppComponent
import app.ui.injection.ViewsInjector
import di.AnalyticsManagerHolder
import di.AppLoggerHolder
import di.AuthManagerHolder
import di.BradaDexProviderHolder
import di.ClientInfoManagerHolder
import di.ConnectionStateHolder
import di.CrewTypesCacheHolder
import di.CrewsManagerHolder
import di.DriverListProviderHolder
import di.FavoriteAddressDelegateHolder
import di.HistoryNavigatorHolder
import di.InitialDataLoaderHolder
import di.LanguageManagerHolder
import di.LoggerHolder
import di.NewsManagerHolder
import di.NewsRepositoryHolder
import di.OrderProviderHolder
import di.PaymentControllerHolder
import di.PhotoSelectorHolder
import di.PromotionFacadeHolder
import di.PushProviderHolder
import di.RequirementsRepositoryHolder
import di.ResourceProviderHolder
import di.VtmSelectorHolder
import startup.InitialDataLoader

/**
 * The app: keeps itself as the app-wide context and builds the component that the presenters,
 * adapters, geocoders and API clients inject from.
 */
class TaxophoneApplication : Application() {

    /**
     * Assigned only in onCreate; the private setter leaves other classes read access alone.
     */
    lateinit var appComponent: ViewsInjector
        private set

    /**
     * Returns the application itself, which lives as long as the process, so holding it does not
     * keep an activity alive.
     */
    val context: Context
        get() = this

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so any code run later in this method that reads the companion's instance
        // finds it set.
        instance = this
        AppPrefs.migrateOnVersionChange()
        Logger2.getInstance().logUncaughtErrors()
        // One holder object goes to each setter. ContextHolder is the only one given the app
        // itself; the rest are built with no arguments.
        appComponent = DaggerAppComponent.builder()
            .setContextHolder(ContextHolder(this))
            .setVtmSelectorHolder(VtmSelectorHolder())
            .setBradaDexProviderHolder(BradaDexProviderHolder())
            .setLanguageManagerHolder(LanguageManagerHolder())
            .setLoggerHolder(LoggerHolder())
            .setAuthManagerHolder(AuthManagerHolder())
            .setClientInfoManagerHolder(ClientInfoManagerHolder())
            .setPushProviderHolder(PushProviderHolder())
            .setProfileStoreHolder(ProfileStoreHolder())
            .setAnalyticsManagerHolder(AnalyticsManagerHolder())
            .setNewsManagerHolder(NewsManagerHolder())
            .setNewsRepositoryHolder(NewsRepositoryHolder())
            .setPromotionFacadeHolder(PromotionFacadeHolder())
            .setInitialDataLoaderHolder(InitialDataLoaderHolder())
            .setPaymentControllerHolder(PaymentControllerHolder())
            .setOrderProviderHolder(OrderProviderHolder())
            .setTaxophoneApiHolderB(TaxophoneApiHolderB())
            .setTaxophoneApiHolder(TaxophoneApiHolder())
            .setPhotoSelectorHolder(PhotoSelectorHolder())
            .setDriverListProviderHolder(DriverListProviderHolder())
            .setCrewTypesCacheHolder(CrewTypesCacheHolder())
            .setRequirementsRepositoryHolder(RequirementsRepositoryHolder())
            .setConnectionStateHolder(ConnectionStateHolder())
            .setSavedAddressesHolder(SavedAddressesHolder())
            .setFavoriteAddressDelegateHolder(FavoriteAddressDelegateHolder())
            .setTMGeoserviceApiHolder(TMGeoserviceApiHolder())
            .setPaymentGateApiHolder(PaymentGateApiHolder())
            .setPushApiHolder(PushApiHolder())
            .setYandexApiHolder(YandexApiHolder())
            .setAllaLinApiHolder(AllaLinApiHolder())
            .setResourceProviderHolder(ResourceProviderHolder())
            .setHistoryNavigatorHolder(HistoryNavigatorHolder())
            .setAppLoggerHolder(AppLoggerHolder())
            .setCrewsManagerHolder(CrewsManagerHolder())
            .build()
        // The API clients come from their own getInstance singletons rather than from the
        // component, so their members are filled here right after build. A client used before
        // these lines has them unset.
        appComponent.injectApiClient(ApiClient.getInstance())
        appComponent.injectCardApiClient(CardApiClient.getInstance())
    }

    /**
     * Drops the session's state held by the app's singletons (account deletion).
     */
    fun clearAll() {
        // The whole reset is left to the loader's resetSession.
        InitialDataLoader.getInstance().resetSession()
    }

    companion object {
        lateinit var instance: TaxophoneApplication
            private set

        @JvmStatic
        fun instance(): TaxophoneApplication = instance

        @JvmStatic
        fun getApplication(): TaxophoneApplication = instance

        fun getApp(): TaxophoneApplication = instance

        fun getContext(): Context = instance
    }
}
