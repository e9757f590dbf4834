/*
 * Sends authorization requests through ApiClient and reduces each JSON reply to its integer "code"
 * field. The access token comes from AuthManager and the payment gate owner from
 * InitialDataLoader. Codes 109, 117, 121, 159 and 160 are not returned; they are thrown as
 * AuthCodeTimer exceptions. Login replies go through handleLoginResponse, which also stores the
 * credentials on success.
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper;

import startup.InitialDataLoader;

import auth.AuthManager;

import app.logging.Logger2;

import settings.AuthPrefs;

import settings.AppSettings;

import api.ApiClient;

public class AuthRequests {

    public Integer sendConfirmationCode(String newPhoneNumber) {
        String token = AuthManager.getInstance().getAccessToken();
        String gateOwner = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        Response<JsonObject> response = ApiClient.getInstance().sendConfirmationCode(token, gateOwner, newPhoneNumber);
        return parseCode(response);
    }

    /**
     * The check succeeds only for code 0. A failed call gives -1 from parseCode, so it reads as
     * not authorized.
     */
    public boolean checkAuthorization() {
        final String token = AuthManager.getInstance().getAccessToken();
        final Response<JsonObject> response = ApiClient.getInstance().checkAuthorization(token);
        return parseCode(response).intValue() == 0;
    }

    /**
     * workDone is sent as the text "true" or "false". It is true if either the app settings or the
     * password marks the work as done.
     */
    public Integer authorize(String login, String password, String newPhoneNumber, String companyId, boolean askCode) {
        String gateOwner = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        String workDone = String.valueOf(AppSettings.isWorkDone() || AuthHelper.isWorkDone(password));

        return handleLoginResponse(ApiClient.getInstance().authorize(gateOwner, login, password, workDone, newPhoneNumber, companyId, askCode),
                login, password, true);
    }

    /**
     * The password is not sent, but it is still stored on success. cleanToken is false here, so a
     * code of 100 keeps the saved token.
     */
    public Integer authorizeByPhone(String login, String password, String newPhoneNumber, String companyId, boolean askCode) {
        String gateOwner = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
        Response<JsonObject> response = ApiClient.getInstance().authorizeByPhone(gateOwner, login, newPhoneNumber, companyId, askCode);
        return handleLoginResponse(response, login, password, false);
    }

    /**
     * Code 100 is returned for a failed call, an empty body or unparsable JSON. In those cases it
     * returns early or from the catch, so the stored token is never cleared.
     */
    private Integer handleLoginResponse(Response<JsonObject> response, String login, String password, boolean cleanToken) {
        int code = 100;
        if (response == null || !response.isSuccessful()) {
            return code;
        }
        JsonObject body = response.body();
        if (body == null) {
            return code;
        }
        try {
            int responseCode = body.get("code").getAsInt();
            // The exceptions thrown here are RuntimeExceptions that the catch below does not
            // handle, so they reach the caller.
            throwOnErrorCode(responseCode);

            // On success the token, login and password are saved before AuthManager is told to
            // finish; a code request (askCode) answers 0 with no token, the code going by SMS.
            if (responseCode == 0 && body.getAsJsonObject("data").has("auth_token")) {
                JsonObject data = body.get("data").getAsJsonObject();
                String token = data.get("auth_token").getAsString();
                AuthPrefs.setAuthToken(token);
                AuthPrefs.setLogin(login);
                AuthPrefs.setPassword(password);
                AuthManager.getInstance().finish();
            } else if (responseCode == 100 && cleanToken) {
                AuthPrefs.setAuthToken("");
            }
            return responseCode;
        } catch (JsonParseException | IllegalStateException e) {
            Logger2.getInstance().logException(e);
        }
        return code;
    }

    public Integer resendCode(String phone, String carNumber) {
        Response<JsonObject> response = ApiClient.getInstance().resendCode(carNumber, phone);
        return parseCode(response);
    }

    /**
     * -1 means there was no usable reply. A "code" field that cannot be parsed is logged and also
     * leaves -1.
     */
    private Integer parseCode(Response<JsonObject> response) {
        int code = -1;
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            if (body == null) {
                return code;
            }
            try {
                code = body.get("code").getAsInt();
                throwOnErrorCode(code);
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }
        return code;
    }

    /**
     * Any code other than the five listed returns normally and is handed back to the caller as a
     * plain value.
     */
    public void throwOnErrorCode(int errorCode) {
        switch (errorCode) {
            case 117:
                throw new AuthCodeTimer.AuthCode117Exception();
            case 121:
                throw new AuthCodeTimer.AuthCode121Exception();
            case 109:
                throw new AuthCodeTimer.AuthCode109Exception();
            case 159:
                throw new AuthCodeTimer.AuthCode159Exception();
            case 160:
                throw new AuthCodeTimer.AuthCode160Exception();
            default:
                break;
        }
    }
}
