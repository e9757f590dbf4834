/*
 * Requests the requirements from the API client and hands a successful reply to
 * TaxiCompanyTimestampedParser. No response, a non-success HTTP status, an empty body or a
 * non-zero "code" field all surface as an IOException without a message, so callers cannot tell
 * these cases apart.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.internal;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

import parsers.TaxiCompanyTimestampedParser;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import api.ApiClient;

public abstract class RequirementsFetcher {
    public static ListRequirements fetchRequirements() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getRequirements();
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                throw new IOException();
            }

            int code = jsonObject.get("code").getAsInt();
            if (code != 0) {
                throw new IOException();
            }

            TaxiCompanyTimestampedParser parser = new TaxiCompanyTimestampedParser();
            return parser.parse(jsonObject);
        }

        throw new IOException();
    }
}
