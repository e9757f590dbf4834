package app.referral;

import analytics.AnalyticsManager;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import app.logging.Logger2;

/**
 * Fills the sharing presenter's fields; names follow other injectors, not the types.
 */
public abstract class SharingPresenterInjector {
	public static void setProvider(ReferralSharePresenter instance, AnalyticsManager provider) {
		instance.analytics = provider;
	}

	public static void setNavigator(ReferralSharePresenter instance, Logger2 navigator) {
		instance.logging = navigator;
	}

	public static void setQueue(ReferralSharePresenter instance, PaymentController queue) {
		instance.payment = queue;
	}

	public static void setSettings(ReferralSharePresenter instance, PromotionFacade settings) {
		instance.promotion = settings;
	}
}
