package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

/**
 * An address picked as a bare point on the map; shown as coordinates.
 */
@Keep
public class AddressBeforeCreatingByCoordinate extends AddressBeforeCreating {
}
