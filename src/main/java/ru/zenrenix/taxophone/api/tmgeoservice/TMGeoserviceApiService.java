/*
 * Declares two Retrofit GET calls to the geoservice: one turns coordinates into a single address,
 * and one searches addresses by text around a point. Both return the raw JsonObject for the caller
 * to parse.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The geoservice: {@code {"address": {...}}} for a point, {@code {"addresses": [...]}} for a search.
 */
public interface TMGeoserviceApiService {

    @GET("reverse_geocode")
    Call<JsonObject> reverseGeocode(
            @Query("lat") double lat,
            @Query("lon") double lon,
            @Query("radius") int radius);

    /**
     * Every parameter except what, where, types and language is a primitive, so it is always sent.
     * The strings are dropped from the URL when null.
     */
    @GET("search")
    Call<JsonObject> searchAddresses(
            @Query("what") String what,
            @Query("where") String where,
            @Query("types") String types,
            @Query("rigid") boolean rigid,
            @Query("add_house") boolean addHouse,
            @Query("add_street") boolean addStreet,
            @Query("add_point") boolean addPoint,
            @Query("limit") int limit,
            @Query("lat") double lat,
            @Query("lon") double lon,
            @Query("radius") double radius,
            @Query("with_cur_city") boolean withCurCity,
            @Query("lang") String language);
}
