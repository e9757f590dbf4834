package app.menu;

import app.language2.LanguageManager;
import app.logging.Logger2;
import app.order.OrderProvider;

import analytics.AnalyticsManager;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

import push.PushProvider;

import company.TaxiCompanyProvider;

import tellato.VtmSelector;

/**
 * Each method writes one package-visible presenter field; parameter names differ from the field
 * they fill, so match by type.
 */
public abstract class ScreenFieldInjector {

    /**
     * The analytics manager fills analyticsProvider.
     */
    public static void injectNavigator(SettingsPresenter obj, AnalyticsManager navigator){
        obj.analyticsProvider = navigator;
    }

    public static void injectSettings(SettingsPresenter obj, AuthManager settings){
        obj.authProvider = settings;
    }

    public static void injectConfigRepository(SettingsPresenter obj, ClientInfoManager configRepository){
        obj.clientProvider = configRepository;
    }

    public static void injectCrewRepository(SettingsPresenter obj, LanguageManager crewRepository){
        obj.localeProvider = crewRepository;
    }

    /**
     * The logger fills loggingProvider.
     */
    public static void injectLocationProvider(SettingsPresenter obj, Logger2 locationProvider){
        obj.loggingProvider = locationProvider;
    }

    public static void injectOrderManager(SettingsPresenter obj, OrderProvider orderManager){
        obj.orderProvider = orderManager;
    }

    public static void injectVehicleSource(SettingsPresenter obj, PushProvider vehicleSource){
        obj.pushProvider = vehicleSource;
    }

    /**
     * The company provider fills contactProvider.
     */
    public static void injectRouteTracker(SettingsPresenter obj, TaxiCompanyProvider routeTracker){
        obj.contactProvider = routeTracker;
    }

    /**
     * The VTM selector fills garlaVexProvider.
     */
    public static void injectSessionManager(SettingsPresenter obj, VtmSelector sessionManager){
        obj.garlaVexProvider = sessionManager;
    }

}
