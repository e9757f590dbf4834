/*
 * Declares the payment gate's REST calls as a Retrofit interface; each method returns an
 * unexecuted Call that the caller enqueues or executes. Cards are addressed under an owner id,
 * while payments, tips, balance transfers, device info and wallet operations sit under an app
 * alias path segment. The two card edits that return Call<Void> discard the answer body, so their
 * success is known only from the HTTP status.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The payment gate (base URL R.string.payment_server / payment_server_api_version). JSON:API
 * style: requests {@code {"data":{"type","id"?,"attributes"}}} or {@code {"meta":{...}}}, answers
 * {@code {"data":{"id","type","attributes"},"meta":{...}}}.
 */
public interface PaymentGateService {

    /**
     * Retrofit drops a query parameter whose value is null, so a null vtmKey, phone or family is
     * left out of the URL. The two primitive booleans are always sent.
     */
    @GET("owners/{owner_id}/cards")
    Call<JsonObject> getCards(@Path("owner_id") String ownerId, @Query("taxi_id") String vtmKey,
                              @Query("phone") String phone, @Query("family") Boolean family,
                              @Query("pay_enabled") boolean payEnabled, @Query("include_hidden") boolean includeHidden);

    @GET("owners/{owner_id}/cards/meta")
    Call<JsonObject> getCardsMeta(@Path("owner_id") String ownerId, @Query("taxi_id") String vtmKey);

    @POST("cards")
    Call<JsonObject> bindCard(@Body JsonObject body);

    @POST("authorizations/{id}/confirm")
    Call<JsonObject> confirmAuthorization(@Path("id") String authorizationId, @Body JsonObject body);

    /**
     * Path parameters are matched by name, not by argument order, so id coming first here and
     * owner_id first in deleteCard fill the same template correctly.
     */
    @PATCH("owners/{owner_id}/cards/{id}")
    Call<Void> updateCard(@Path("id") String cardId, @Path("owner_id") String ownerId, @Body JsonObject body);

    @DELETE("owners/{owner_id}/cards/{id}")
    Call<Void> deleteCard(@Path("owner_id") String ownerId, @Path("id") String cardId);

    @POST("apps/{app}/balance_payments")
    Call<JsonObject> transferBalance(@Path("app") String appAlias, @Query("sender") String senderAlias, @Body JsonObject body);

    @GET("apps/{app}/balance_payments/{id}")
    Call<JsonObject> fetchCashlessTransaction(@Path("app") String appAlias, @Path("id") String id);

    @GET("apps/{app}/order_payments/{id}")
    Call<JsonObject> fetchPayment(@Path("app") String appAlias, @Path("id") String paymentId);

    @POST("apps/{app}/order_payments/{id}/confirm")
    Call<JsonObject> confirmPayment(@Path("app") String appAlias, @Path("id") String paymentId, @Body JsonObject body);

    @POST("apps/{app}/tips")
    Call<JsonObject> createTipsTransaction(@Path("app") String appAlias, @Query("sender") String senderAlias, @Body JsonObject body);

    @GET("apps/{app}/tips/{id}")
    Call<JsonObject> fetchTipsTransaction(@Path("id") String tipsId, @Path("app") String appAlias);

    /**
     * Answers are parsed only as a raw JsonObject; callers read data and meta themselves.
     */
    @POST("apps/{app}/device_info")
    Call<JsonObject> sendDeviceInfo(@Path("app") String appAlias, @Body JsonObject body);

    @GET("apps/{app}/orders/{order_id}/payment")
    Call<JsonObject> fetchOrderPayment(@Path("app") String appAlias, @Path("order_id") String orderId);

    /**
     * Only this call and payWithCard carry card_token, in the query string rather than the body. A
     * null token is left out of the URL.
     */
    @POST("apps/{app}/order_payments")
    Call<JsonObject> requestPayment(@Path("app") String appAlias, @Query("card_token") String cardToken, @Body JsonObject body);

    @POST("apps/{app}/card_payments")
    Call<JsonObject> payWithCard(@Path("app") String appAlias, @Query("card_token") String cardToken, @Body JsonObject body);

    @POST("apps/{app}/wallet_transactions")
    Call<JsonObject> createWalletTransaction(@Path("app") String appAlias, @Body JsonObject body);

    @PATCH("apps/{app}/wallet_transactions/{id}")
    Call<JsonObject> updateWalletTransaction(@Path("id") String transactionId, @Path("app") String appAlias, @Body JsonObject body);

    @POST("apps/{app}/wallet_refills")
    Call<JsonObject> createWalletRefill(@Path("app") String appAlias, @Body JsonObject body);
}
