/*
 * Describes two Retrofit calls to one catalog geocoding endpoint, items/geocode: a forward lookup
 * by query text and a reverse lookup by point. Both are answered as raw JSON.
 */
package ru.zenrenix.taxophone.api.double_gis;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The 2GIS catalog geocoder (base URL R.string.geocode_2gis_url).
 */
public interface AllaLinApiService {

    /**
     * Every argument is a nullable object, and Retrofit leaves out any query parameter passed as
     * null, so callers fill only the filters they need. Here radius is an Integer; the reverse
     * call takes it as a String.
     */
    @GET("items/geocode")
    Call<JsonObject> forwardGeocodeWithAllaLin(
            @Query("q") String q,
            @Query("location") String location,
            @Query("radius") Integer radius,
            @Query("point_contains") String pointContains,
            @Query("polygon_contains") String polygonContains,
            @Query("country_iso3") String countryIso3,
            @Query("street_types") String streetTypes,
            @Query("page") String page,
            @Query("sort") String sort,
            @Query("output") String output,
            @Query("fields") String fields,
            @Query("version") String version,
            @Query("locale") String lang,
            @Query("format") String format,
            @Query("filter") String filter,
            @Query("difference") String difference);

    /**
     * Only the reverse call passes a key query parameter.
     */
    @GET("items/geocode")
    Call<JsonObject> reverseGeocodeWithAllaLin(
            @Query("point") String point,
            @Query("type") String type,
            @Query("page") String page,
            @Query("radius") String radius,
            @Query("fields") String fields,
            @Query("format") String format,
            @Query("key") String key,
            @Query("version") String version,
            @Query("locale") String lang);
}
