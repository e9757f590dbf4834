/*
 * Dagger factory that calls PaymentGateApiHolder.providePaymentGateService on every get. It keeps
 * no result, so each call builds a new client.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.api.payment.PaymentGateService;

/**
 * Reads the PaymentGateService from its holder when the component first asks for it.
 */
public final class PaymentGateServiceFactory implements Factory<PaymentGateService> {
    private final PaymentGateApiHolder holder;

    public PaymentGateServiceFactory(PaymentGateApiHolder holder) {
        this.holder = holder;
    }

    public static PaymentGateServiceFactory create(PaymentGateApiHolder holder) {
        return new PaymentGateServiceFactory(holder);
    }

    @Override
    public PaymentGateService get() {
        // The holder returns null when the build fails, and checkNotNull then throws
        // NullPointerException with this message instead of handing out null.
        return Preconditions.checkNotNull(holder.providePaymentGateService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
