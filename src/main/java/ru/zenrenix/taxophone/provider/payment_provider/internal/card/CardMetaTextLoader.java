/*
 * Fetches the display text for the card screen from the card API's meta endpoint for the current
 * client and selected vtm key. A successful response must have a JSON body of the form
 * {"meta":{"text":...}}, and that text is returned. Every failure, from the request or the body,
 * ends in an IOException after parse errors are logged.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import tellato.VtmSelector;

import retrofit2.Response;

import startup.InitialDataLoader;

import app.logging.Logger2;

import api.CardApiClient;

public abstract class CardMetaTextLoader {


    public static String getMetaText() throws IOException {
        String clientId = InitialDataLoader.getInstance().getClientId();
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();

        Response<JsonObject> response = CardApiClient.getInstance().getCardsMeta(clientId, vtmKey);

        if(response != null && response.isSuccessful()) {
            JsonObject resultJson = response.body();
            try {
                if(resultJson == null) {
                    // This IOException is not in the catch list, so it leaves the method directly
                    // without being logged.
                    throw new IOException();
                }

                // A missing "meta" or "text" key causes a NullPointerException here, which is caught
                // along with parse and state errors so that it ends in an IOException.
                JsonObject meta = resultJson.get("meta").getAsJsonObject();
                return meta.get("text").getAsString();
            }
            catch (JsonParseException | IllegalStateException | NullPointerException e) {
                Logger2.getInstance().logException(e);
            }
        }

        // A null or unsuccessful response and every logged error all end here in an IOException
        // with no message.
        throw new IOException();
    }
}
