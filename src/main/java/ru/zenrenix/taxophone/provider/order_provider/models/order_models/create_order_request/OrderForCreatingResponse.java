/*
 * Holds the createOrder reply as Gson fills it and turns the numeric code into yes/no checks.
 * CODE_VALIDATION is split by whether route_info came back. The nested exceptions let callers
 * report how creating ended: OrderCreateException and its subclasses cover failures and aborts.
 * Three plain Exception subclasses sit outside that tree, so a catch of OrderCreateException does
 * not reach them. setCode lets a caller set the code for a reply that was not parsed.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

/**
 * The server's answer to createOrder: {code, data:{order_id | message, incorrect_field,
 * can_create_order, route_info}}. Code 0 is success; -1 marks a request that got no answer.
 */
@Keep
public class OrderForCreatingResponse {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CREW_UNAVAILABLE = 114;
    public static final int CODE_CREW_WITH_ID_NOT_FOUND = 115;
    public static final int CODE_INSUFFICIENT_FUNDS = 122;
    /** Custom validation failed: a route to confirm, or an attribute value to correct. */
    public static final int CODE_VALIDATION = 135;
    public static final int CODE_INSUFFICIENT_DATA = 139;
    public static final int CODE_NEGATIVE_BALANCE = 140;

    @Keep
    public static class Data {
        /**
         * Boxed, so a reply without order_id leaves it null.
         */
        @SerializedName("order_id")
        public Long orderId;
        @SerializedName("message")
        public String message;
        @SerializedName("incorrect_field")
        public String incorrectField;
        /**
         * False when the key is missing.
         */
        @SerializedName("can_create_order")
        public boolean canCreateOrder;
        @SerializedName("route_info")
        public RouteInfo routeInfo;

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
    }

    /** Creating failed; the screen has told the user why. */
    public static class OrderCreateException extends Exception {
        public OrderCreateException() {
        }

        public OrderCreateException(String message) {
            super(message);
        }
    }

    /** The user stopped the creation. */
    public static class OrderCreateAbortException extends OrderCreateException {
    }

    /**
     * This is a subclass of both OrderCreateAbortException and OrderCreateException, so a catch
     * for either one also takes it. The narrower catch must come first.
     */
    public static class CancelException extends OrderCreateAbortException {
    }

    public static class FundsException extends OrderCreateException {
    }

    /** The server suggests another route; the user may confirm it. */
    public static class RouteSuggestException extends OrderCreateException {
        private final Data orderResponse;

        public RouteSuggestException(String message, Data orderResponse) {
            super(message);
            this.orderResponse = orderResponse;
        }

        public Data getOrderResponse() {
            return orderResponse;
        }
    }

    public static class RouteException extends RouteSuggestException {
        /**
         * Carries no data, so getOrderResponse returns null for this form.
         */
        public RouteException(String message) {
            super(message, null);
        }

        public RouteException(String message, Data data) {
            super(message, data);
        }
    }

    public static class ErrorResponseException extends Exception {
    }

    public static class RejectedResponseException extends Exception {
    }

    public static class InvalidResponseException extends Exception {
    }

    @SerializedName("code")
    public int code;
    @SerializedName("data")
    public Data data;

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Only code 0 counts and the data block is not checked, so getOrderId can still be null here.
     */
    public boolean isOrderSuccessfullyCreated() {
        return code == CODE_SUCCESS;
    }

    /**
     * Null both when data is missing and when data has no order_id.
     */
    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }

    public boolean isInsufficientFunds() {
        return code == CODE_INSUFFICIENT_FUNDS;
    }

    public boolean isNegativeBalance() {
        return code == CODE_NEGATIVE_BALANCE;
    }

    public boolean isCrewUnavailable() {
        return code == CODE_CREW_UNAVAILABLE;
    }

    public boolean isCrewWithIdNotFound() {
        return code == CODE_CREW_WITH_ID_NOT_FOUND;
    }

    public boolean isAttemptToCreateWithInsufficientData() {
        return code == CODE_INSUFFICIENT_DATA;
    }

    public boolean isRouteSuggest() {
        return code == CODE_VALIDATION && data != null && data.routeInfo != null;
    }

    /**
     * Every code 135 that is not a route suggestion lands here. For example, code 135 with data
     * null, or with data but route_info null, gives true, while code 135 with route_info set gives
     * false.
     */
    public boolean isIncorrectAttrValue() {
        return code == CODE_VALIDATION && !isRouteSuggest();
    }

    /**
     * Reads data.message whatever the code, so the text only means something after a failing check
     * such as isIncorrectAttrValue.
     */
    public String getIncorrectAttrMessage() {
        return data != null ? data.message : null;
    }
}
