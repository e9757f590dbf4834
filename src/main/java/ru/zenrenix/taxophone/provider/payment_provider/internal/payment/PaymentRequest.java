/*
 * Turns the sums a client chose for the active order into a JSON payment request and posts it to
 * the payment service. buildPaymentParams reads the active order from OrderProvider and the
 * options and total from PaymentController, then writes flags, sums and a nested auto_payment
 * object. A later write of the same key replaces an earlier one. sendPayment adds the stored
 * access token, sends the request and turns every kind of failure into an IOException.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import auth.AuthManager;

import api.ApiClient;

import app.logging.Logger2;

public abstract class PaymentRequest {

    private static JsonObject buildPaymentParams(double bonusSum, double cashSum, double cashlessSum, double bankCardSum, boolean isFinal, boolean useGooglePay) {
        JsonObject jsonRequest = new JsonObject();
        PaymentController paymentController = PaymentController.getInstance();
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        PaymentOptions paymentOptions = paymentController.getPaymentOptions();
        double totalSum = paymentController.getTotalSum();

        // With no active order the request is still built, with order_id 0.
        jsonRequest.addProperty("order_id", activeOrder != null ? activeOrder.getOrderId() : 0L);
        // True when the cashless amount was edited, when any cashless amount is given, or when
        // cashless is enabled and the bonus pays the whole total by exact double equality.
        jsonRequest.addProperty("cashless", paymentOptions.isCashlessSumChanged() || cashlessSum > 0 || (paymentOptions.useCashless() && bonusSum == totalSum));
        // True when the bonus pays a positive total in full, when bonus use is enabled but no
        // bonus sum is given, or when the maximum-bonus flag is set; later branches read this
        // stored value back.
        jsonRequest.addProperty("client_use_bonus", (bonusSum == totalSum && totalSum > 0) || (paymentOptions.useBonus() && bonusSum == 0) || paymentOptions.isUseBonusMax());
        // Because && binds tighter than ||, this is true for QR, for card payment, or for an
        // edited positive card sum. It is also true for a bank-card client without an auto payment
        // system when the card sum is positive, when the bonus covers the total, or when a
        // non-final payment has cash.
        jsonRequest.addProperty("client_use_bank_card", paymentOptions.useQR() || (paymentOptions.isCardSumChanged() && bankCardSum > 0) || ((bankCardSum > 0 || bonusSum == totalSum)
                && paymentOptions.isClientUseBankCard()
                && paymentOptions.isNoAutoPaymentSystem() || (!isFinal
                && cashSum > 0
                && paymentOptions.isClientUseBankCard()
                && paymentOptions.isNoAutoPaymentSystem())
                || paymentOptions.useCard()));
        // Добавляем в запрос суммы, рассчитанные клиентом.
        if (paymentOptions.useCard()
                || paymentOptions.useGooglePay()
                || paymentOptions.useQR()
                || paymentOptions.useSberPay()) {
            // Before the final payment, the larger of cash and card goes into cash_sum and
            // bank_card_sum is 0, so cash 0 and card 350 give cash_sum 350. When the bonus is
            // used, neither key is written here.
            if (!isFinal) {
                if (!(boolean) jsonRequest.get("client_use_bonus").getAsBoolean()) {
                    jsonRequest.addProperty("cash_sum", Math.max(cashSum, bankCardSum));
                    jsonRequest.addProperty("bank_card_sum", 0.0);
                }
            } else {
                // This zero is replaced further down when the final cashSum is positive, so
                // cash_sum stays 0 only when there is no cash.
                jsonRequest.addProperty("cash_sum", 0.0);
                jsonRequest.addProperty("bank_card_sum", bankCardSum);
            }
        } else if (isFinal && paymentOptions.getTotalSum() > bankCardSum && paymentOptions.isClientUseBankCard() && cashSum > 0) {
            jsonRequest.addProperty("cash_sum", cashSum);
            jsonRequest.addProperty("bank_card_sum", bankCardSum);
        } else {
            if (!((boolean) jsonRequest.get("client_use_bonus").getAsBoolean())) {
                // If part is paid cashless and the bonus does not equal the rest, cash becomes the
                // total minus cashless. For example, total 500, cashless 200 and bonus 100 give
                // 300; with bonus 300, the passed cashSum is used.
                jsonRequest.addProperty("cash_sum", cashlessSum > 0 && paymentOptions.getTotalSum() != cashlessSum
                        && bonusSum != (paymentOptions.getTotalSum() - cashlessSum) ? paymentOptions.getTotalSum() - cashlessSum : cashSum);
                jsonRequest.addProperty("bank_card_sum", 0.00);
            }
        }

        JsonObject autoPayment = new JsonObject();
        // Google Pay is chosen only if the caller asked for it or it is not active in the
        // controller. Otherwise the checks fall through to SberPay, card, then QR; with none of
        // these, pay_system is empty.
        if (paymentOptions.useGooglePay() && (useGooglePay || !paymentController.isGpayActive())) {
            autoPayment.addProperty("pay_system", "gpay");
            autoPayment.addProperty("card_id", "");
        } else if (paymentOptions.useSberPay()) {
            autoPayment.addProperty("pay_system", "sber_pay");
            String cardId = paymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && !paymentController.isSberPayDisabled()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.useCard()) {
            autoPayment.addProperty("pay_system", "card");
            String cardId = paymentOptions.getUseCard();
            if (cardId != null && !cardId.isEmpty() && paymentController.isBankCardClient()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.useQR()) {
            autoPayment.addProperty("pay_system", "qr");
            autoPayment.addProperty("card_id", "");
        } else {
            autoPayment.addProperty("pay_system", "");
            autoPayment.addProperty("card_id", "");
        }

        jsonRequest.add("auto_payment", autoPayment);

        // The final request always carries cashless_sum and bonus_sum. Before it, cashless_sum is
        // sent only when the bonus is not used, and bonus_sum is left out under the maximum-bonus
        // flag or when the bonus is used with a zero sum.
        if (isFinal) {
            jsonRequest.addProperty("cashless_sum", cashlessSum);
            if (cashSum > 0) {
                jsonRequest.addProperty("cash_sum", cashSum);
            }
            jsonRequest.addProperty("bonus_sum", bonusSum);
        } else {
            if (!(boolean) jsonRequest.get("client_use_bonus").getAsBoolean()) {
                jsonRequest.addProperty("cashless_sum", cashlessSum);
                if (!paymentOptions.isUseBonusMax()) {
                    jsonRequest.addProperty("bonus_sum", bonusSum);
                }
            } else if (bonusSum > 0 && !paymentOptions.isUseBonusMax()) {
                jsonRequest.addProperty("bonus_sum", bonusSum);
            }
        }

        jsonRequest.addProperty("is_final", isFinal);

        return jsonRequest;
    }

    /**
     * Throws an IOException with no message for a missing or non-2xx response or an empty body.
     * When the body's code is not 0, the code becomes the message, so code 12 gives "12"; that
     * exception is not one of the caught types.
     */
    public static void sendPayment(double bonusSum, double cashSum, double cashlessSum, double bankCardSum, boolean isFinal, boolean useGooglePay) throws IOException {
        String accessToken = AuthManager.getInstance().getAccessToken();
        JsonObject jsonRequest = buildPaymentParams(bonusSum, cashSum, cashlessSum, bankCardSum, isFinal, useGooglePay);
        Response<JsonObject> response = ApiClient.getPaymentService().sendPayment(accessToken, jsonRequest);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonResponse = response.body();
                if (jsonResponse != null) {
                    int code = jsonResponse.get("code").getAsInt();
                    if (code != 0) {
                        throw new IOException(String.valueOf(code));
                    }
                } else {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                // Parse and state errors from reading the body are logged first, then replaced by
                // a plain IOException.
                Logger2.getInstance().logException(e);

                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }
}
