/*
 * Parses createOrder replies with Gson and checks the predicates that callers branch on. Code 0
 * with an order_id means the order was created. Code 135 is either a route to confirm or a bad
 * attribute, depending on what data carries. Each of the other codes tested maps to its own
 * refusal predicate.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** The server's answers to createOrder, as the order screen tells them apart. */
public class OrderForCreatingResponseTest {

    private static OrderForCreatingResponse parse(String json) {
        return new Gson().fromJson(json, OrderForCreatingResponse.class);
    }

    @Test
    public void aCreatedOrderCarriesItsId() {
        OrderForCreatingResponse response = parse("{\"code\":0,\"data\":{\"order_id\":4711}}");
        assertTrue(response.isOrderSuccessfullyCreated());
        // order_id is read as a Long, so an absent one gives null rather than zero, as the last
        // test shows.
        assertEquals(Long.valueOf(4711), response.getOrderId());
        assertFalse(response.isRouteSuggest());
        assertFalse(response.isIncorrectAttrValue());
    }

    @Test
    public void validationFailureIsARouteToConfirmOnlyWithRouteInfo() {
        OrderForCreatingResponse route = parse(
                "{\"code\":135,\"data\":{\"message\":\"Confirm the route\",\"route_info\":{}}}");
        // route_info only has to be present; an empty object is enough to make this a route
        // suggestion.
        assertTrue(route.isRouteSuggest());
        assertFalse(route.isIncorrectAttrValue());

        OrderForCreatingResponse attr = parse(
                "{\"code\":135,\"data\":{\"message\":\"Child seat is not available\",\"incorrect_field\":\"attribute\"}}");
        assertFalse(attr.isRouteSuggest());
        assertTrue(attr.isIncorrectAttrValue());
        // The text shown for a bad attribute is taken from data.message.
        assertEquals("Child seat is not available", attr.getIncorrectAttrMessage());
        assertFalse(attr.isOrderSuccessfullyCreated());
    }

    @Test
    public void refusalsAreToldApartByCode() {
        assertTrue(parse("{\"code\":122}").isInsufficientFunds());
        assertTrue(parse("{\"code\":140}").isNegativeBalance());
        assertTrue(parse("{\"code\":114}").isCrewUnavailable());
        assertTrue(parse("{\"code\":115}").isCrewWithIdNotFound());
        assertTrue(parse("{\"code\":139}").isAttemptToCreateWithInsufficientData());
        OrderForCreatingResponse noData = parse("{\"code\":135}");
        // Code 135 with no data still counts as a bad attribute, because there is no route_info.
        // The message and the order id are then both null, so callers must handle null.
        assertTrue(noData.isIncorrectAttrValue());
        assertNull(noData.getIncorrectAttrMessage());
        assertNull(noData.getOrderId());
    }
}
