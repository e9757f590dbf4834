package ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

/**
 * The body of setCrew (Gson's default names): the crew chosen for an order, 0 for the automatic
 * choice.
 */
@Keep
public class SetCrewRequest {
    public int crewId;
    public int orderId;
    public String authToken;
}
