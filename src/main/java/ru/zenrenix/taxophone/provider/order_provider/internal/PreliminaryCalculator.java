package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import api.ApiClient;
import auth.AuthManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Asks the server what an order would cost (calcOrderCost): the body is the cost request, with
 * the order's id when an existing order is being changed, else with the chosen tariff's options
 * ("attribute_values", as the new order itself carries them); data is the estimate.
 */
public abstract class PreliminaryCalculator {

    /** The server could not estimate the cost. */
    public static class CalculationException extends Exception {
        public CalculationException(String message) {
            super(message);
        }
    }

    public static OrderPreliminaryInfo calculate(OrderPreliminaryCostRequest request, UpdatedOrder order)
            throws CalculationException {
        Gson gson = new Gson();
        JsonObject body = gson.toJsonTree(request).getAsJsonObject();
        if (order != null) {
            body.addProperty("order_id", order.getOrderId());
        } else {
            OrderManager.addRequirementsToJson(body, OrderManager.getAvailableRequirements(), "attribute_values", null, false, false);
        }
        Response<JsonObject> response = ApiClient.getInstance().post(TaxophoneApiParamsKeeper.calcOrderCostRequest(),
                ApiClient.tokenParams(AuthManager.getInstance().getAccessToken()), body);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new CalculationException("cost request failed");
        }
        JsonObject answer = response.body();
        int code = answer.has("code") ? answer.get("code").getAsInt() : -1;
        if (code != 0 || !answer.has("data")) {
            throw new CalculationException("cost request failed with code " + code);
        }
        return gson.fromJson(answer.get("data"), OrderPreliminaryInfo.class);
    }
}
