package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The push service (base URL {push_address}:{push_port}/api/{push_api_version}/): registers the
 * device's push token for the signed-in client and lists the cities the token receives pushes for.
 * Bodies: {@code {"token","auth_token","platform","cities":[ids]}}; answers {@code {"code","data"}}.
 */
public interface PushApiService {

    @POST("tokens")
    Call<JsonObject> registerToken(@Body JsonObject body);

    @POST("tokens/delete")
    Call<JsonObject> unregisterToken(@Body JsonObject body);

    @GET("cities")
    Call<JsonObject> getCities(@Query("token") String pushToken);
}
