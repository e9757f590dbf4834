/*
 * Dagger factory that hands out a PaymentController. It keeps the PaymentControllerHolder it was
 * created with and asks that holder again on every get(), so it stores no instance of its own.
 */
package di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.orders2.PaymentController;

/**
 * Reads the PaymentController from its holder when the component first asks for it.
 */
public final class PaymentControllerFactory implements Factory<PaymentController> {
    private final PaymentControllerHolder holder;

    public PaymentControllerFactory(PaymentControllerHolder holder) {
        this.holder = holder;
    }

    public static PaymentControllerFactory create(PaymentControllerHolder holder) {
        return new PaymentControllerFactory(holder);
    }

    @Override
    public PaymentController get() {
        // The holder returns PaymentController.getInstance(). A null result throws
        // NullPointerException with this message, so the component never receives a null
        // controller.
        return Preconditions.checkNotNull(holder.providePaymentController(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
