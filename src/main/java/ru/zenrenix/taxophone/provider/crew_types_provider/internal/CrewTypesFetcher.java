/*
 * Fetches crew groups through ApiClient and parses them into a ListCrewTypes with
 * TaxiCompanyTimestampedParser. Each failure is thrown as an IOException with no message: a null
 * or unsuccessful response, an empty body, or a non-zero "code" field in the JSON. The parser runs
 * only after all these checks pass.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.internal;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import api.ApiClient;

import parsers.TaxiCompanyTimestampedParser;

public abstract class CrewTypesFetcher {

    public static ListCrewTypes fetchCrewTypes() throws IOException {
        Response<JsonObject> crewsResponse = ApiClient.getInstance().getCrewGroups();
        if (crewsResponse == null || !crewsResponse.isSuccessful()) {
            throw new IOException();
        }
        JsonObject crewsJson = crewsResponse.body();
        if (crewsJson == null) {
            throw new IOException();
        }
        int code = crewsJson.get("code").getAsInt();
        if (code != 0) {
            throw new IOException();
        }
        TaxiCompanyTimestampedParser parser = new TaxiCompanyTimestampedParser();
        return parser.parse(crewsJson);
    }
}
