package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import api.ApiClient;
import auth.AuthManager;
import io.reactivex.Single;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;

/**
 * Asks the service what a code the client typed is: {code, data:{code, kind, bonus, activated}}.
 * A failed call or a non-zero code is an IOException carrying that code.
 */
public class PromotionCodeChecker {

    public Single<CodeResponse> check(String code) {
        return Single.fromCallable(() -> request(code));
    }

    private static CodeResponse request(String code) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance()
                .checkPromoCode(AuthManager.getInstance().getAccessToken(), code);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }
        JsonObject body = response.body();
        int result = body.has("code") ? body.get("code").getAsInt() : -1;
        if (result != 0 || !body.has("data")) {
            throw new IOException(String.valueOf(result));
        }
        CodeResponse codeResponse = new Gson().fromJson(body.get("data"), CodeResponse.class);
        if (codeResponse.getCode() == null) {
            codeResponse.setCode(code);
        }
        return codeResponse;
    }
}
