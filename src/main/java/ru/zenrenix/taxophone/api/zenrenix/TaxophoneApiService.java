package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The taxi caller API. Every operation is one path segment, named by TaxophoneApiParamsKeeper,
 * under {@code https://{address}:{port}/taxi_caller_api/{api_version}/}; the answer is
 * {@code {"code": int, "data": {...}}}.
 */
public interface TaxophoneApiService {

    @GET("{method}")
    Call<JsonObject> get(@Path("method") String method, @QueryMap Map<String, String> params);

    @GET("{method}")
    Call<JsonElement> getElement(@Path("method") String method, @QueryMap Map<String, String> params);

    @POST("{method}")
    Call<JsonObject> post(@Path("method") String method, @QueryMap Map<String, String> params, @Body JsonObject body);
}
