package ru.zenrenix.taxophone.api.router;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Reachability check of a server: any 2xx answer to one of its API paths counts.
 */
public interface RouterService {

    @GET("{method}")
    Call<JsonObject> getRoute(@Path("method") String method);
}
