/*
 * Asks the server, through the set_crew request, to assign a crew to the active order.
 * assignCrewToOrder builds the request from OrderProvider and AuthManager state, converts it to a
 * JsonObject through Gson, sends it, and parses the reply into a SetCrewResponse. The result is
 * true only when that response reports a successful assignment. A missing parameter returns false
 * and logs a debug message.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.order.OrderProvider;

import app.logging.Logger2;

import auth.AuthManager;

import api.ApiClient;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

public class SetCrewApi {

    private JsonObject sendSetCrewRequest(SetCrewRequest request) {
        String jsonRequest = new Gson().toJson(request);
        // The request object goes through a Gson string and back into a JsonObject, because
        // ApiClient.setCrew takes a JsonObject body.
        JsonObject jsonBody = (JsonObject) new JsonParser().parse(jsonRequest);

        Response<JsonObject> response;
        response = ApiClient.getInstance().setCrew(request.authToken, jsonBody);
        // The HTTP status is not checked here; only a null response or a null body yields null.
        if (response == null || response.body() == null) {
            Logger2.getInstance().debug(SetCrewApi.class, "Не удается выполнить запрос set_crew, response или response.body null");
            return null;
        }

        return response.body();
    }

    private SetCrewRequest buildSetCrewRequest() {
        SetCrewRequest request = new SetCrewRequest();

        // With auto search on the uncreated order, crewId 0 is sent; otherwise a selected crew is
        // required.
        if (OrderProvider.getInstance().getUncreatedOrder() != null &&
                OrderProvider.getInstance().getUncreatedOrder().isUseAutoSearch()) {
            request.crewId = 0;
        } else {
            CrewInfo selectedCrew = OrderProvider.getInstance().getSelectedCrew();

            if (selectedCrew == null) {
                return null;
            }
            request.crewId = selectedCrew.getId();
        }

        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return null;
        }
        // The long order id is cast to int.
        request.orderId = (int) activeOrder.getOrderId();

        // The builder returns null at the first missing piece: the selected crew, then the active
        // order, then the token.
        if (AuthManager.getInstance().getAccessToken() == null) {
            return null;
        }

        request.authToken = AuthManager.getInstance().getAccessToken();
        return request;
    }

    private SetCrewResponse parseSetCrewResponse(JsonObject setCrewResponse) {
        return new Gson().fromJson(setCrewResponse, SetCrewResponse.class);
    }

    public boolean assignCrewToOrder() {
        SetCrewRequest setCrewRequest = buildSetCrewRequest();

        if(setCrewRequest != null) {
            JsonObject body  = sendSetCrewRequest(setCrewRequest);

            // The result is false unless a parsed response exists and it reports the crew as
            // assigned.
            SetCrewResponse setCrewResponse = parseSetCrewResponse(body);
            return setCrewResponse != null && setCrewResponse.isCrewSuccessfullyAssignedToOrder();
        } else {
            Logger2.getInstance().debug(SetCrewApi.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
        }

        return false;
    }
}
