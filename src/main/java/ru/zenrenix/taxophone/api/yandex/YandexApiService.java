/*
 * Retrofit interface for the Yandex locator and geocoder calls. Every method takes the full
 * address through @Url, so the Retrofit base URL is ignored for it. Each returns an unexecuted
 * Call, which the caller runs and whose JSON it reads.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface YandexApiService {

    /**
     * The locator body is posted as given; this method sets no content type or encoding.
     */
    @POST
    Call<JsonObject> getLocationWithYandexLocator(@Url String locatorUrl, @Body RequestBody locatorInfo);

    @GET
    Call<JsonObject> forwardGeocodeWithYandex(
            @Url String geocoderUrl,
            @Query("geocode") String geocode,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apiKey);

    @GET
    Call<JsonObject> reverseGeocodeWithYandex(
            @Url String geocoderUrl,
            @Query("geocode") String locationString,
            @Query("ll") String center,
            @Query("spn") String span,
            @Query("rspn") String restrictToSpan,
            @Query("format") String format,
            @Query("lang") String lang,
            @Query("apikey") String apiKey);
}
