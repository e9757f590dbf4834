/*
 * Eleven static setters that each assign one collaborator directly to a field of an
 * OrdersPresenter, for wiring done outside that class. A setter's name and parameter name often
 * differ from the field it fills. The parameter type and the field on the left of each assignment
 * show what actually gets set.
 */
package orders;

import analytics.AnalyticsManager;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import app.transport.special.JaldaToService;

import startup.InitialDataLoader;

import clientinfo.ClientInfoManager;

import routes.RouteManager;

import app.logging.Logger2;

import ordertime.TimeProvider;

public abstract class CurrentOrdersPresenterInjector {
	/**
	 * Takes the AnalyticsManager, which lands in analyticsProvider.
	 */
	public static void setProvider(OrdersPresenter instance, AnalyticsManager provider) {
		instance.analyticsProvider = provider;
	}

	public static void setSettings(OrdersPresenter instance, InitialDataLoader settings) {
		instance.applicationProvider = settings;
	}

	public static void setLocationSource(OrdersPresenter instance, ClientInfoManager locationSource) {
		instance.clientInfoProvider = locationSource;
	}

	public static void setCrewTypes(OrdersPresenter instance, CrewTypesCache crewTypes) {
		instance.crewTypesProvider = crewTypes;
	}

	/**
	 * Takes a Logger2 and fills loggingProvider, so this setter is how the logging dependency is
	 * supplied.
	 */
	public static void setNavigator(OrdersPresenter instance, Logger2 navigator) {
		instance.loggingProvider = navigator;
	}

	public static void setOrdersSource(OrdersPresenter instance, OrderProvider ordersSource) {
		instance.ordersProvider = ordersSource;
	}

	/**
	 * Takes a PaymentController and fills paymentProvider.
	 */
	public static void setQueue(OrdersPresenter instance, PaymentController queue) {
		instance.paymentProvider = queue;
	}

	/**
	 * Takes a RequirementsRepository and fills requirementsProvider.
	 */
	public static void setRouter(OrdersPresenter instance, RequirementsRepository router) {
		instance.requirementsProvider = router;
	}

	/**
	 * Takes a RouteManager and fills routesProvider.
	 */
	public static void setTimer(OrdersPresenter instance, RouteManager timer) {
		instance.routesProvider = timer;
	}

	public static void setJobs(OrdersPresenter instance, JaldaToService jobs) {
		instance.spTransportProvider = jobs;
	}

	/**
	 * Takes a TimeProvider and fills timeProvider.
	 */
	public static void setOrdersRepository(OrdersPresenter instance, TimeProvider ordersRepository) {
		instance.timeProvider = ordersRepository;
	}
}
