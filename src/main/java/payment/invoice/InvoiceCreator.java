/*
 * Sends an invoice-creation request and reports whether the server accepted it. createInvoice
 * checks the parameter, converts it to a JsonObject through Gson and posts it with the current
 * access token. It returns true only when the HTTP call succeeds and the body's "code" is 0. Code
 * 162 throws InvoiceLimitException. Any other code, or a failed or bodiless response, gives false.
 */
package payment.invoice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import auth.AuthManager;

import app.logging.Logger2;

import api.ApiClient;

public abstract class InvoiceCreator {
    /**
     * Marks the server's code 162 so callers can tell a limit refusal apart from a plain false.
     */
    public static class InvoiceLimitException extends Exception { }

    public static boolean createInvoice(CreateInvoiceParam param) throws Exception {
        if (param == null) throw new Exception("Request param can't be null");
        if (!param.isValid()) throw new Exception("Request param can't be empty");

        boolean success = false;
        String accessToken = AuthManager.getInstance().getAccessToken();
        // Serialising to a string and parsing it back turns the parameter object into a JsonObject
        // for the API client.
        String json = new Gson().toJson(param);
        JsonObject jsonParam = JsonParser.parseString(json).getAsJsonObject();
        Response<JsonObject> response = ApiClient.getInstance().createInvoice(accessToken, jsonParam);
        if (response != null && response.isSuccessful() && response.body() != null) {
            JsonObject responseBody = response.body();
            try {
                // A missing "code" makes get return null, and the resulting exception is not one
                // the catch handles, so it reaches the caller.
                int statusCode = responseBody.get("code").getAsInt();
                if (statusCode == 162) {
                    // Escapes the try, because the catch handles only parse and state errors.
                    throw new InvoiceLimitException();
                }
                if (statusCode == 0) {
                    success = true;
                }
            } catch (JsonParseException | IllegalStateException e) {
                Logger2.getInstance().logException(e);
            }
        }
        return success;
    }
}
