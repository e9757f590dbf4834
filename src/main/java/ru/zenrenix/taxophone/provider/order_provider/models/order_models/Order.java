/*
 * Read interface shared by order objects: ids, state, departure and destination addresses, the
 * assigned crew and its group, and timing text. It also has a setter and getter for a flight
 * number. getType reports whether the order is still uncreated or already created.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.Address;

@Keep
public interface Order {

    /**
     * The value returned by getType, which separates an order still being composed from one that
     * already exists.
     */
    enum OrderCreationState {
        UNCREATED,
        CREATED;
    }

    boolean isPrior();

    long getOrderId();

    int getClientId();

    String getState();

    String getStateDesc();

    Address getDepartureAddress();

    Address getDestinationAddress();

    String getTimeLeftBeforeArrival();

    OrderCreationState getType();

    boolean isCrewAssigned();

    CrewInfo getAssignedCrew();

    int getCrewGroupId();

    String getSourceTimeInPrettyFormat();

    void setFlightNumber(String flightNumber);

    String getFlightNumber();
}
