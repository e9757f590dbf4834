package di;

import app.orders2.PaymentController;

/**
 * Hands the app's PaymentController to the component.
 */
public class PaymentControllerHolder {

    public PaymentController providePaymentController() {
        return PaymentController.getInstance();
    }
}
