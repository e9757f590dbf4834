/*
 * Fetches the signed-in client's promo codes for one wallet type in a blocking call and turns the
 * server's JSON into CodeResponse objects. Failures come out as IOException; an answer that is
 * accepted but lists nothing gives an empty list.
 */
package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import auth.AuthManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;

/**
 * Loads the client's promo codes for a wallet type: {code, data:{promo_codes:[{name, bonus,
 * left, until}]}}.
 */
public final class PromotionManager {

    private PromotionManager() {
    }

    public static List<CodeResponse> fetchPromoCodes(int walletType) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance()
                .getClientPromoCodes(AuthManager.getInstance().getAccessToken(), walletType);
        // A null response, an HTTP failure or an empty body all end here as an IOException with no
        // message.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        JsonObject body = response.body();
        // A missing code counts as -1, so it fails like any nonzero code; for code 5 the exception
        // message is "5".
        int result = body.has("code") ? body.get("code").getAsInt() : -1;
        if (result != 0) {
            throw new IOException(String.valueOf(result));
        }
        List<CodeResponse> codes = new ArrayList<>();
        JsonObject data = body.getAsJsonObject("data");
        JsonArray array = data != null ? data.getAsJsonArray("promo_codes") : null;
        if (array != null) {
            Gson gson = new Gson();
            for (JsonElement element : array) {
                codes.add(gson.fromJson(element, CodeResponse.class));
            }
        }
        return codes;
    }
}
