/*
 * Callback that gets an AddressBeforeCreating; FavoriteAddressScreen.setMapListeners takes one.
 */
package favorite.address;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public interface AddressCreatedListener {
    void onAddressCreated(AddressBeforeCreating address);
}
