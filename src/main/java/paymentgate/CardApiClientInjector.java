package paymentgate;

import api.CardApiClient;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Gives the card client the payment gate's service.
 */
public final class CardApiClientInjector {

    private CardApiClientInjector() {
    }

    public static void injectPaymentGateService(CardApiClient instance, PaymentGateService service) {
        instance.injectPaymentGateService(service);
    }
}
