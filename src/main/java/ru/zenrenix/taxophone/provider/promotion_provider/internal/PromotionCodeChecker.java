package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import api.ApiClient;
import app.promotion.PromotionFacade;
import auth.AuthManager;
import clientinfo.ClientInfoManager;
import io.reactivex.Single;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;

/**
 * Asks the service what a code the client typed is: {code, data:{code, kind, bonus, activated}}.
 * A failed call or a non-zero code is an IOException carrying that code.
 */
public class PromotionCodeChecker {

    public Single<CodeResponse> check(String code) {
        return Single.fromCallable(() -> request(code)).flatMap(PromotionCodeChecker::loadCodes);
    }

    /**
     * A promo code the service has just activated is one of the client's codes there: they are loaded
     * again (the stored list the code page reloads) before the answer goes on.
     */
    private static Single<CodeResponse> loadCodes(CodeResponse response) {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (!"promo".equals(response.getKind()) || response.isActivated() || client == null) {
            return Single.just(response);
        }
        return PromotionFacade.getInstance().loadPromoCodes(client.getId()).map(codes -> response);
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
