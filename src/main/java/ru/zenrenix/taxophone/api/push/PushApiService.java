package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The push service (base URL {push_address}:{push_port}/api/{push_api_version}/): registers the
 * device's push token for the signed-in client of a taxi service and lists the cities whose pushes
 * the client gets. Answers {@code {"code", "data"}}.
 */
public interface PushApiService {

    @POST("tokens")
    Single<JsonObject> registerToken(@Query("auth_token") String authToken, @Query("token") String pushToken,
                                     @Query("vtm_key") String vtmKey);

    @POST("tokens/delete")
    Single<JsonObject> unregisterToken(@Query("token") String pushToken);

    @GET("cities")
    Single<JsonObject> getCities(@Query("auth_token") String authToken);
}
