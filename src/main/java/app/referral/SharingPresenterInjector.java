/*
 * Static setters that assign analytics, logging, payment and promotion collaborators directly to
 * fields of a ReferralSharePresenter, so wiring code outside that class can fill them. Each setter
 * only assigns, with no null check.
 */
package app.referral;

import analytics.AnalyticsManager;

import app.orders2.PaymentController;

import app.promotion.PromotionFacade;

import app.logging.Logger2;

public abstract class SharingPresenterInjector {
	public static void setAnalytics(ReferralSharePresenter instance, AnalyticsManager analytics) {
		instance.analytics = analytics;
	}

	public static void setLogging(ReferralSharePresenter instance, Logger2 logging) {
		instance.logging = logging;
	}

	public static void setPayment(ReferralSharePresenter instance, PaymentController payment) {
		instance.payment = payment;
	}

	public static void setPromotion(ReferralSharePresenter instance, PromotionFacade promotion) {
		instance.promotion = promotion;
	}
}
